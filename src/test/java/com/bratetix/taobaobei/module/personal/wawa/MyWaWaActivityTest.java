/*
 * Checks the won-dolls screen against the backend. Two pages list held and shipped dolls, and the
 * submit button opens the shipping form with the fee the screen works out. The free-shipping test
 * first wins a doll through the claw game's request so the user holds two, ships both to the
 * address the server fills in, then reopens the list to see them move. The fee test keeps its
 * single held doll, goes through the count warning and the payment dialog, then reads the backend
 * directly to show nothing changed. Helpers poll in 100 ms steps for up to 20000 ms of app time.
 */
package com.bratetix.taobaobei.module.personal.wawa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.widget.dialog.PayTypeDialog;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** My won dolls, held and shipped; shipping them to my address. */
@RunWith(RobolectricTestRunner.class)
public class MyWaWaActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void enoughHeldDollsShipFreeToTheSavedAddress() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        // The doll is won before the screen opens, so the held list already counts it. With only
        // one held doll this test would take the fee path instead.
        winADoll(App.getApp().getUserInfo().token);

        Activity dolls = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MyWaWaActivity.class));
        AppHost.run(1500);
        assertEquals(Arrays.asList("小黄鸭", "小熊公仔"), names(list(dolls, JiCunListFragment.class))); // newest first
        TextView held = (TextView) dolls.findViewById(R.id.tv_fan); // the tab that turns to the held page
        assertEquals("寄存中", held.getText().toString());
        // Matching the on colour shows that the held tab is the one selected when the screen
        // opens.
        assertEquals(dolls.getResources().getColor(R.color.friend_top_txt_on), held.getCurrentTextColor());
        assertEquals("已发货", ((TextView) dolls.findViewById(R.id.tv_fav)).getText().toString());
        // The tip states the rule both tests depend on: two or more dolls ship free, and fewer pay
        // 10.
        assertEquals("满2个娃娃包邮，不足2个需付邮费10元", ((TextView) dolls.findViewById(R.id.tv_tip)).getText().toString());
        dolls.findViewById(R.id.tv_fav).performClick();
        // Tapping the shipped tab brings up the shipped page, so its fragment can now be found by
        // class.
        assertEquals(Arrays.asList("小黄鸭"), names(list(dolls, FaHuoListFragment.class)));

        dolls.findViewById(R.id.tv_submit).performClick();
        Intent ship = AppHost.nextStarted(1000);
        assertEquals(FaHuoActivity.class.getName(), ship.getComponent().getClassName());
        // Two held dolls meet the count, so the fee handed to the form is "0"; the fee test
        // expects "10" here.
        assertEquals("0", ship.getStringExtra("money"));
        Activity form = AppHost.start(ship);
        // The loop waits until the name field fills, giving up after 20000 ms. If the address
        // never arrives, the asserts below fail on an empty field.
        for (int t = 0; t < 20000 && text(form, R.id.et_name).isEmpty(); t += 100) {
            AppHost.run(100); // the saved address comes from the server
        }
        assertEquals("阿北", text(form, R.id.et_name));
        assertEquals("广东省", text(form, R.id.tv_province));
        assertEquals("南山区", text(form, R.id.tv_district));
        assertEquals("科技园1号", text(form, R.id.et_detail));
        form.findViewById(R.id.tv_submit).performClick();
        // Submitting finishes the form once the server accepts. The loop stops as soon as
        // isFinishing turns true.
        for (int t = 0; t < 20000 && !form.isFinishing(); t += 100) {
            AppHost.run(100);
        }
        assertTrue(form.isFinishing());

        // back on the list: nothing is held, all three dolls are on their way
        Activity again = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MyWaWaActivity.class));
        AppHost.run(1500);
        // names returns an empty list instead of failing when its wait times out with no rows, so
        // this checks that the held page stays empty.
        assertEquals(new ArrayList<String>(), names(list(again, JiCunListFragment.class)));
        again.findViewById(R.id.tv_fav).performClick();
        // This expects 3: the one doll shipped before plus the two just sent.
        assertEquals(3, names(list(again, FaHuoListFragment.class)).size());
    }

    @Test
    public void underTheFreeCountShippingAsksForTheFeeWhichStaysUnpaid() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        String token = App.getApp().getUserInfo().token;
        Activity dolls = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MyWaWaActivity.class));
        AppHost.run(1500);
        assertEquals(Arrays.asList("小熊公仔"), names(list(dolls, JiCunListFragment.class)));

        // one doll, two ship free: the app warns first; cancel keeps the user here
        dolls.findViewById(R.id.tv_submit).performClick();
        // getLatestDialog gives the most recently shown dialog, which here must be the count
        // warning.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof WaWaCountTip);
        assertEquals("满2个娃娃才能申请发货", ((TextView) tip.findViewById(R.id.tv_tip)).getText().toString());
        tip.findViewById(R.id.tv_cancel).performClick();
        assertFalse(tip.isShowing());
        // A null result means cancel started no screen within 500 ms.
        assertEquals(null, AppHost.nextStarted(500));

        // confirm: the form asks for the shipping fee
        dolls.findViewById(R.id.tv_submit).performClick();
        // The second tap shows the warning again, and confirm goes on to the form.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        Intent ship = AppHost.nextStarted(1000);
        // One held doll is under the count of two, so the form receives the fee of 10 named in the
        // tip.
        assertEquals("10", ship.getStringExtra("money"));
        Activity form = AppHost.start(ship);
        for (int t = 0; t < 20000 && text(form, R.id.et_name).isEmpty(); t += 100) {
            AppHost.run(100); // the saved address comes from the server
        }
        assertEquals("10", text(form, R.id.tv_money));
        form.findViewById(R.id.tv_submit).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof PayTypeDialog);
        pay.findViewById(R.id.tv_wx).performClick();
        // The loop waits for any toast, at most 20000 ms, and the toast's text is checked next.
        for (int t = 0; t < 20000 && ShadowToast.shownToastCount() == 0; t += 100) {
            AppHost.run(100);
        }

        // no payment provider answers: the order stays unpaid, nothing ships, nothing is charged
        assertEquals("支付未完成：支付渠道未开通，订单未支付", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // The backend is asked directly, with the token in the query. One doll must still be held,
        // and the balance read must be 1000.
        String mine = get(NetConfig.HOST + "w1/mydolls?token=" + token);
        assertEquals(1, JsonParser.parseString(mine).getAsJsonObject().getAsJsonArray("data_hold").size());
        String me = get(NetConfig.HOST + "w1/users?token=" + token);
        assertEquals(1000, JsonParser.parseString(me).getAsJsonObject().get("balance").getAsLong());
    }

    /** Plays the claw game page's cheapest machine (the page's own request) until a doll is won. */
    private static void winADoll(String token) throws Exception {
        // The loop makes up to 150 plays. A body containing "won":1 ends it early, and otherwise
        // the test fails.
        for (int i = 0; i < 150; i++) {
            if (get(NetConfig.HOST + "zww/play.php?id=4&token=" + token).contains("\"won\":1")) {
                return;
            }
        }
        fail("no doll won");
    }

    private static RecyclerView list(Activity a, Class<? extends Fragment> page) {
        // This returns the list of the first attached fragment of the given class. Both pages use
        // rv_users, so only the class tells them apart.
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return (RecyclerView) f.getView().findViewById(R.id.rv_users);
            }
        }
        throw new AssertionError(page.getSimpleName() + " not shown");
    }

    /** The names in the list once the server's answer is in (at most 20 s of app time). */
    private static List<String> names(RecyclerView list) throws InterruptedException {
        for (int t = 0; t < 20000 && list.getAdapter().getItemCount() == 0; t += 100) {
            AppHost.run(100);
        }
        // Measuring and laying out at 1080 by 20000 px makes the RecyclerView create child views
        // for its rows, so they can be read as children. The tall height lets every row fit at
        // once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_name);
            // Children without a tv_name view are skipped.
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String get(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // read returns -1 at end of stream. For a non-empty buffer it returns at least 1
            // otherwise, so the loop ends only at end of stream.
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            // Decoding as UTF-8 keeps the Chinese names intact for comparison.
            return out.toString("UTF-8");
        }
    }
}
