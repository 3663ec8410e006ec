/*
 * Opens the balance screen from the centre's balance row and checks the loaded balance, the
 * four-pack list and the week card. It then buys a pack with one pay way and the monthly card with
 * the other. For each purchase, pay waits for the sheet, taps the way and waits for the answer,
 * and the answer must be the unpaid toast; a fresh visit then shows the same balance. The second
 * test enters a ten-digit amount on two other recharge screens and expects the amount-limit toast
 * from each.
 */
package com.bratetix.taobaobei.module.personal.balance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.personal.Personal2Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Recharging opens the pay choice; the stand-in's payment answers unpaid and the balance stays. */
@RunWith(RobolectricTestRunner.class)
public class MyBalance2ActivityTest {

    /**
     * The exact toast text that both payment attempts must end with.
     */
    private static final String UNPAID = "支付未完成：支付渠道未开通，订单未支付";

    @After
    public void end() throws Exception {
        AppHost.end();
    }

    /** Picks a way to pay on the pay-type sheet that the tap opened, and waits for the server's answer. */
    private static void pay(int way) throws Exception {
        // The 300 ms run lets the sheet the tap asked for become the latest dialog before it is
        // read, and the 2000 ms run after the choice gives the payment request time to answer
        // before the toast is read.
        AppHost.run(300);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(way).performClick();
        AppHost.run(2000);
    }

    @Test
    public void aPackAndACardAreAnsweredUnpaidAndTheBalanceStays() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Personal2Activity.class));
        centre.findViewById(R.id.balanceLL).performClick();
        // The balance row must start MyBalance2Activity; the recorded intent is then started
        // through the host so the screen actually runs.
        Intent open = AppHost.nextStarted(2000);
        assertEquals(MyBalance2Activity.class.getName(), open.getComponent().getClassName());
        Activity a = AppHost.start(open);
        AppHost.run(1000);
        assertEquals("1000", ((TextView) a.findViewById(R.id.tv_balance)).getText().toString());

        RecyclerView packs = (RecyclerView) a.findViewById(R.id.rv_list);
        assertEquals(4, packs.getAdapter().getItemCount());
        // getChildAt(1) is the second laid-out row, which matches adapter position 1 only while
        // the list is unscrolled.
        assertEquals("¥10", ((TextView) packs.getChildAt(1).findViewById(R.id.tv_rmb)).getText().toString());
        assertEquals("100", ((TextView) packs.getChildAt(1).findViewById(R.id.tv_shell)).getText().toString());
        assertEquals("周卡", ((TextView) a.findViewById(R.id.tv_weekname)).getText().toString());

        // Selects the second pack first, so the confirm tap acts on that pack.
        packs.getChildAt(1).performClick();
        a.findViewById(R.id.tv_confirm).performClick();
        pay(R.id.tv_wx);
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());

        // The monthly card row leads straight to the pay sheet, with no confirm tap before it.
        a.findViewById(R.id.monthvipLL).performClick();
        pay(R.id.tv_ali);
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());

        // The balance read back from the server on a new visit is unchanged.
        Activity again = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MyBalance2Activity.class));
        AppHost.run(1500);
        assertEquals("1000", ((TextView) again.findViewById(R.id.tv_balance)).getText().toString());
    }

    /** On the other two recharge screens a typed amount of ten digits is refused by the limit, not a crash. */
    @Test
    public void aLongTypedAmountIsRefusedByTheLimit() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        // Each screen is started fresh and its amount field is given ten nines (9,999,999,999),
        // far above the 500000 named in the expected toast; then confirm is tapped.
        for (Class<?> screen : new Class<?>[]{MyBalanceActivity.class, MyBalance1Activity.class}) {
            Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), screen));
            AppHost.run(1000);
            ((EditText) a.findViewById(R.id.et_rmb)).setText("9999999999");
            a.findViewById(R.id.tv_confirm).performClick();
            // The screen's simple name is the assertion message, so a failure shows which of the
            // two screens let the amount through.
            assertEquals(screen.getSimpleName(), "单次充值金额不能超过500000元", ShadowToast.getTextOfLatestToast());
        }
    }
}
