/*
 * Checks buying VIP, pretty numbers and mounts from the shop with the balance, for oneself or for
 * another user. shop opens it from the personal centre, buyScreen switches to a tab and taps the
 * row whose text matches, row scrolls the list position by position to find that row, and call
 * reads the backend directly with the signed-in token. The results are then checked on the
 * server's own data, balance and levels, as well as in the UI. One test buys successfully for
 * another user; the other meets each refusal and confirms nothing was charged or granted.
 */
package com.bratetix.taobaobei.module.shop;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.lianghao.LiangHaoBuyActivity;
import com.bratetix.taobaobei.module.personal.PersonalActivity;
import com.bratetix.taobaobei.module.vip.VipBuyActivity;
import com.bratetix.taobaobei.module.zuojia.ZuoJiaBuyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The shop sells VIP, pretty numbers and mounts for the balance, to me or to another user. */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    /** A backend request as the signed-in user. */
    private static String call(String path) throws Exception {
        // Same host as the app and the token header from the current user info, so the server
        // answers for the signed-in account; the stream closes through try-with-resources.
        HttpURLConnection c = (HttpURLConnection) new URL(NetConfig.HOST + path).openConnection();
        c.setRequestProperty("token", App.getApp().getUserInfo().token);
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The shown row of a list whose text view id shows text. */
    private static View row(Activity a, int list, int id, String text) throws Exception {
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Scrolling to the position and running the host lets the holder for it be bound
            // before findViewHolderForAdapterPosition is asked for it.
            rv.scrollToPosition(i);
            AppHost.run(50);
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            View t = row.findViewById(id);
            if (t instanceof TextView && text.equals(((TextView) t).getText().toString())) {
                return row;
            }
        }
        // fail throws, so the return after it never runs; reaching it means no row's label matched
        // exactly.
        fail("no row " + text);
        return null;
    }

    /** The personal centre's shop tab opens the shop. */
    private static Activity shop() throws Exception {
        Activity centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class));
        AppHost.run(1500);
        centre.findViewById(R.id.shopLL).performClick();
        Intent open = AppHost.nextStarted(2000);
        assertEquals(ShopActivity.class.getName(), open.getComponent().getClassName());
        Activity shop = AppHost.start(open);
        AppHost.run(1500);
        return shop;
    }

    private static Activity buyScreen(Activity shop, int tab, int list, int id, String name, Class<?> screen) throws Exception {
        // The tab's list loads before a row is searched; the row tap must start the named buy
        // screen, which is then started and given time to fill its fields.
        shop.findViewById(tab).performClick();
        AppHost.run(1500);
        row(shop, list, id, name).performClick();
        Intent buy = AppHost.nextStarted(2000);
        assertEquals(screen.getName(), buy.getComponent().getClassName());
        Activity a = AppHost.start(buy);
        AppHost.run(500);
        return a;
    }

    @Test
    public void vipIsBoughtForAnotherUser() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        // R.id.tv_vip serves here both as the tab id in the shop and as the text id looked up
        // inside each row.
        Activity buy = buyScreen(shop(), R.id.tv_vip, R.id.rv_viplist, R.id.tv_vip, "白银VIP 1个月", VipBuyActivity.class);
        assertEquals("300", ((TextView) buy.findViewById(R.id.tv_price)).getText().toString());
        assertEquals("1个月", ((TextView) buy.findViewById(R.id.tv_time)).getText().toString());

        // After the other-user option is chosen, the side label is expected to read as a lookup
        // action; confirming it fills the recipient's nickname from the number typed.
        buy.findViewById(R.id.otherLL).performClick();
        ((EditText) buy.findViewById(R.id.et_usernumber)).setText("10003");
        assertEquals("查询", ((TextView) buy.findViewById(R.id.tv_other)).getText().toString());
        buy.findViewById(R.id.otherokLL).performClick();
        AppHost.run(1500);
        assertEquals("糖糖", ((TextView) buy.findViewById(R.id.tv_nick)).getText().toString());

        buy.findViewById(R.id.tv_submit).performClick();
        AppHost.run(1500);
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        assertTrue(buy.isFinishing());
        // A balance of 4700 is what remains once the 300 price is charged to the buyer, and the
        // recipient, looked up by room number, now has VIP level 1.
        assertTrue(call("w1/users?").contains("\"balance\":\"4700\""));
        String other = call("w1/users/detail/10003?type=roomnumber");
        assertTrue(other, other.contains("\"viplevel\":\"1\""));
    }

    @Test
    public void aPurchaseIsRefusedWhenTheBalanceOrLevelIsShortOrTheRecipientUnknown() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity shop = shop();

        // This account's balance does not cover the number, so the buy is refused with a toast and
        // the screen stays open.
        Activity number = buyScreen(shop, R.id.tv_lianghao, R.id.rv_haoma, R.id.tv_haoma, "88888", LiangHaoBuyActivity.class);
        number.findViewById(R.id.tv_submit).performClick();
        AppHost.run(1500);
        assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast());
        assertFalse(number.isFinishing());

        // An unknown recipient number gives a toast and leaves the nickname field empty.
        number.findViewById(R.id.otherLL).performClick();
        ((EditText) number.findViewById(R.id.et_usernumber)).setText("99999");
        number.findViewById(R.id.otherokLL).performClick();
        AppHost.run(1500);
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) number.findViewById(R.id.tv_nick)).getText().toString());

        // The same shop activity is reused; the mount is refused for level, not balance.
        Activity mount = buyScreen(shop, R.id.tv_zuojia, R.id.rv_zuojia, R.id.tv_name, "跑车", ZuoJiaBuyActivity.class);
        mount.findViewById(R.id.tv_submit).performClick();
        AppHost.run(1500);
        assertEquals("等级不足，不能购买该座驾", ShadowToast.getTextOfLatestToast());

        // The balance is still 1000 and the number list does not contain 88888, so none of the
        // three refusals changed server data.
        assertTrue(call("w1/users?").contains("\"balance\":\"1000\""));
        assertFalse(call("w1/users/haoma?").contains("88888"));
    }
}
