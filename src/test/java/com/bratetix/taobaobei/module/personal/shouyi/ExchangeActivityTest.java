/*
 * Tests the conversion of earnings points into balance. Both tests start from the same sign-in
 * steps, open the exchange screen through exchange(), tap one entry of its points list and then
 * read the toast, the points on screen and the balance in App's cached user info. The first test
 * uses a user with 2000 points: it converts 200 and then opens the exchange records to find that
 * one conversion. The second uses a user with 0 points, whose request is refused while the balance
 * stays the same.
 */
package com.bratetix.taobaobei.module.personal.shouyi;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.personal.shouyi.record.DuiHuanRecordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Earnings points are converted into balance, and the conversion is listed in the exchange records. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    /**
     * Starts the exchange screen directly and runs it for 1500 ms, so the points and the list of
     * amounts are loaded before any assertion.
     */
    private static Activity exchange() throws Exception {
        Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ExchangeActivity.class));
        AppHost.run(1500);
        return a;
    }

    @Test
    public void aPickedAmountOfPointsBecomesBalance() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        Activity a = exchange();
        assertEquals("2000", ((TextView) a.findViewById(R.id.tv_point)).getText().toString());

        RecyclerView list = (RecyclerView) a.findViewById(R.id.rv_list);
        // Five amounts are offered; the second child (index 1) is the 200-point entry, and it is
        // laid out, so getChildAt works.
        assertEquals(5, list.getAdapter().getItemCount());
        TextView points = (TextView) list.getChildAt(1).findViewById(R.id.tv_point);
        assertEquals("200", points.getText().toString());
        list.getChildAt(1).performClick();
        AppHost.run(2000);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        // 2000 points minus the 200 converted leaves 1800; the balance is read from App's user
        // info, so the cached user must be updated as well as the screen.
        assertEquals("1800", ((TextView) a.findViewById(R.id.tv_point)).getText().toString());
        assertEquals("5200", App.getApp().getUserInfo().balance);

        a.findViewById(R.id.tv_exchangerecord).performClick();
        // The records screen is only recorded as an intent and is then started by hand.
        Intent next = AppHost.nextStarted(2000);
        assertEquals(DuiHuanRecordActivity.class.getName(), next.getComponent().getClassName());
        Activity records = AppHost.start(next);
        AppHost.run(1500);
        RecyclerView rows = (RecyclerView) records.findViewById(R.id.rv_dynamic);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("200", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_rmb)).getText().toString());
        // The single record shows 200 in both its rmb and shell fields.
        assertEquals("200", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_shell)).getText().toString());
    }

    @Test
    public void withoutEnoughPointsTheExchangeIsRefusedAndTheBalanceKept() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity a = exchange();
        // This user has 0 points, so even the first offered amount is too much.
        assertEquals("0", ((TextView) a.findViewById(R.id.tv_point)).getText().toString());
        ((RecyclerView) a.findViewById(R.id.rv_list)).getChildAt(0).performClick();
        AppHost.run(2000);
        assertEquals("可兑换数量不足", ShadowToast.getTextOfLatestToast());
        // The cached balance stays at 1000 after the refusal.
        assertEquals("1000", App.getApp().getUserInfo().balance);
    }
}
