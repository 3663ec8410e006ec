/*
 * Checks the balance bill end to end. The test signs in a seeded user and tries to buy the first
 * pack with WeChat from the balance screen. It then opens the bill and reads both of its tab
 * pages: the charge page should show that one failed purchase, and the send page should show two
 * sent gifts, where tapping a row opens a user. Every screen is reached through AppHost, and
 * AppHost.end in the @After method closes the session, as JUnit runs it even when the test fails.
 */
package com.bratetix.taobaobei.module.personal.record;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.personal.balance.MyBalance2Activity;
import com.bratetix.taobaobei.module.personal.record.charge.ChargeRecordFragment;
import com.bratetix.taobaobei.module.personal.record.send.SendListFragment;
import com.bratetix.taobaobei.module.user.UserInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** The bill of the recharge screen lists my (unpaid) recharge and the gifts I sent. */
@RunWith(RobolectricTestRunner.class)
public class BalanceRecordActivityTest {

    @After
    public void end() throws Exception {
        AppHost.end();
    }

    /**
     * getChildAt counts the rows now laid out, not adapter positions, so row 0 is the first
     * visible row; a row that is not laid out gives null and the call throws.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void theBillListsMyRechargeAndTheGiftsISent() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity balance = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MyBalance2Activity.class));
        balance.findViewById(R.id.tv_confirm).performClick(); // the first pack, 5 yuan
        // Gives the app 300 ms of app time to show the payment dialog, so getLatestDialog returns
        // the dialog this tap opened.
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_wx).performClick();
        // The WeChat attempt is given 1500 ms; the bill below lists it as failed, with 5 yuan and
        // 0 shell.
        AppHost.run(1500);

        balance.findViewById(R.id.tv_bill).performClick();
        // A started intent is only recorded, so the test checks its target class and then starts
        // the bill itself with AppHost.start.
        Intent open = AppHost.nextStarted(2000);
        assertEquals(BalanceRecordActivity.class.getName(), open.getComponent().getClassName());
        Activity bill = AppHost.start(open);
        AppHost.run(2000);

        // Both tab pages use the id rv_users, so a lookup on the activity would find only one of
        // them; the list is picked by the fragment class.
        RecyclerView charges = list(bill, ChargeRecordFragment.class);
        assertEquals(1, charges.getAdapter().getItemCount());
        assertEquals("5", text(charges, 0, R.id.tv_rmb));
        assertEquals("0", text(charges, 0, R.id.tv_shell));
        assertEquals("充值失败", text(charges, 0, R.id.tv_status));

        // Switches to the send tab and waits 2000 ms for its list to load before reading it.
        bill.findViewById(R.id.tv_send).performClick();
        AppHost.run(2000);
        RecyclerView sent = list(bill, SendListFragment.class);
        assertEquals(2, sent.getAdapter().getItemCount());
        assertEquals("糖糖", text(sent, 0, R.id.tv_who));
        assertEquals("棒棒糖 x5", text(sent, 0, R.id.tv_what));
        assertEquals("小桃", text(sent, 1, R.id.tv_who));
        sent.getChildAt(1).performClick();
        assertEquals(UserInfoActivity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());
    }

    /** The list of the tab page that the given fragment class shows. */
    private static RecyclerView list(Activity bill, Class<?> page) {
        // Returns rv_users from the first attached fragment that is an instance of the given
        // class; getView must already be created, or this throws.
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) bill)
                .getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return (RecyclerView) f.getView().findViewById(R.id.rv_users);
            }
        }
        // No fragment of that class is attached; the caller then fails when it uses the list.
        return null;
    }
}
