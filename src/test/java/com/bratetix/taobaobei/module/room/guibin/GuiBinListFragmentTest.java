/*
 * Enters a room as one user while a peer holding a noble rank is present, then checks the noble
 * strip's count, the noble list and the rank screen that the list leads to. Rank prices are read
 * from the screen after rank tabs are tapped. The pay dialog's channel button starts a
 * WebActivity, and the query of its url is checked. The first test also fetches that pay page
 * itself and, through the server's user endpoint, confirms that the balance and rank did not
 * change. read returns a URL's body as text for that step.
 */
package com.bratetix.taobaobei.module.room.guibin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.host.RoomHost.Peer;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import static com.bratetix.taobaobei.host.RoomHost.enterRoom;
import static com.bratetix.taobaobei.host.RoomHost.fragment;
import static com.bratetix.taobaobei.host.RoomHost.http;
import static com.bratetix.taobaobei.host.RoomHost.texts;
import static com.bratetix.taobaobei.host.RoomHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The room's noble list shows the nobles present and leads to the six noble ranks, paid by H5 pay (which answers unpaid here). */
@RunWith(RobolectricTestRunner.class)
public class GuiBinListFragmentTest {

    /**
     * As a new app process: the EventBus of the last test may hold a main-thread event that its ended looper never
     * ran, and would then deliver none from other threads again.
     */
    @Before
    public void newProcess() throws Exception {
        // Setting the static field to null makes the next EventBus.getDefault() call build a new
        // bus instead of reusing the previous test's bus.
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void end() throws Exception {
        // JUnit calls this after every test, whether it passed or failed.
        AppHost.end();
    }

    @Test
    public void theNoblesPresentAreListedAndARankIsPaidByH5() throws Exception {
        AppHost.standIns();
        Peer king = new Peer("13800000004", "10001"); // 巡管 holds the top rank
        Activity room = enterRoom("13800000002", "10001");
        View strip = room.findViewById(R.id.roomUserListRL);
        // The count reads 1 with only the peer present as a noble; the signed-in user is not
        // counted and is not shown in the list below.
        assertEquals("1", ((TextView) strip.findViewById(R.id.guibinLL).findViewById(R.id.tv_count)).getText().toString());

        strip.findViewById(R.id.guibinLL).performClick();
        AppHost.run(1500);
        GuiBinListFragment nobles = fragment(room, GuiBinListFragment.class);
        List<String> shown = texts(nobles.getView());
        assertTrue(shown.toString(), shown.contains("巡管") && !shown.contains("阿北"));

        nobles.getView().findViewById(R.id.tv_kaitong).performClick();
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from that record and started by hand.
        Intent open = AppHost.nextStarted(3000);
        assertEquals(KaiGuiZuActivity.class.getName(), open.getComponent().getClassName());
        Activity ranks = AppHost.start(open);
        AppHost.run(1500);
        // tv_shouyue shows 1000 for the first rank. Tapping tv_2 changes it to 8000, and the
        // button offers opening.
        assertEquals("1000", ((TextView) ranks.findViewById(R.id.tv_shouyue)).getText().toString());
        ranks.findViewById(R.id.tv_2).performClick();
        AppHost.run(500);
        assertEquals("8000", ((TextView) ranks.findViewById(R.id.tv_shouyue)).getText().toString());
        assertEquals("立即开通", ((TextView) ranks.findViewById(R.id.tv_kaitong)).getText().toString());

        ranks.findViewById(R.id.tv_kaitong).performClick();
        AppHost.run(300);
        Dialog pay = ShadowDialog.getLatestDialog();
        // The WeChat button sets type to weixin; the Alipay button tv_ali, used in the second
        // test, sets it to alipay.
        pay.findViewById(R.id.tv_wx).performClick();
        Intent web = AppHost.nextStarted(2000);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        Uri url = Uri.parse(web.getStringExtra("url"));
        assertTrue(url.getPath(), url.getPath().endsWith("/w1/goto/h5pay"));
        assertEquals("weixin", url.getQueryParameter("type"));
        // amount carries the price shown on screen, 8000, and paytype is expected to be 3.
        assertEquals("8000", url.getQueryParameter("amount"));
        assertEquals("3", url.getQueryParameter("paytype"));

        // The pay page the WebView opens answers unpaid: no rank and no coins change hands.
        String page = read(url.toString());
        assertTrue(page, page.contains("支付未完成"));
        // The balance stays at 1000 and guizhu at 0, because the page answered unpaid.
        JsonObject me = http("w1/users?token=" + token("13800000002"));
        assertEquals("1000", me.get("balance").getAsString());
        assertEquals("0", me.get("guizhu").getAsString());
        king.close();
    }

    @Test
    public void aNobleRenewsTheirRankAtTheRenewalPrice() throws Exception {
        AppHost.standIns();
        // This time the signed-in user is the rank holder who was the peer in the first test.
        Activity room = enterRoom("13800000004", "10001");
        room.findViewById(R.id.roomUserListRL).findViewById(R.id.guibinLL).performClick();
        AppHost.run(1500);
        fragment(room, GuiBinListFragment.class).getView().findViewById(R.id.tv_kaitong).performClick();
        Activity ranks = AppHost.start(AppHost.nextStarted(3000));
        AppHost.run(1500);
        ranks.findViewById(R.id.tv_4).performClick();
        AppHost.run(500);
        assertEquals("立即开通", ((TextView) ranks.findViewById(R.id.tv_kaitong)).getText().toString());
        ranks.findViewById(R.id.tv_5).performClick();
        AppHost.run(500);
        // tv_4 still offers opening, but tv_5 offers renewal and shows 80000 in tv_xufei. That
        // renewal price, not a price to open the rank, becomes the amount in the pay URL.
        assertEquals("立即续费", ((TextView) ranks.findViewById(R.id.tv_kaitong)).getText().toString());
        assertEquals("80000", ((TextView) ranks.findViewById(R.id.tv_xufei)).getText().toString());

        ranks.findViewById(R.id.tv_kaitong).performClick();
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ali).performClick();
        Uri url = Uri.parse(AppHost.nextStarted(2000).getStringExtra("url"));
        assertEquals("alipay", url.getQueryParameter("type"));
        assertEquals("80000", url.getQueryParameter("amount"));
        // The extra parameter is checked exactly as the server is expected to receive it.
        assertEquals("10004_80000", url.getQueryParameter("extra"));
    }

    private static String read(String url) throws Exception {
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // body as one token. An empty body has no token, so hasNext is false and "" is returned.
        // Closing the Scanner through try-with-resources also closes the stream.
        try (java.util.Scanner in = new java.util.Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }
}
