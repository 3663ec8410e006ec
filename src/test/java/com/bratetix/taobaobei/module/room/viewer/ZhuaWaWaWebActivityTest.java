package com.bratetix.taobaobei.module.room.viewer;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.personal.sign.SignActivity;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.personal.balance.MyBalance2Activity;
import com.bratetix.taobaobei.module.personal.wawa.MyWaWaActivity;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A machine of the claw home opens its H5 game page; the app takes over the page's own links. */
@RunWith(RobolectricTestRunner.class)
public class ZhuaWaWaWebActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void theGamePageIsPlayedAndItsLinksOpenTheAppScreens() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class));
        assertEquals(SignActivity.class.getName(), AppHost.nextStarted(20000).getComponent().getClassName()); // the daily card first
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.rv_livelist);
        for (int t = 0; t < 20000 && grid.getAdapter().getItemCount() == 0; t += 100) {
            AppHost.run(100);
        }
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 20000);
        grid.getChildAt(1).findViewById(R.id.iv_cover).performClick(); // 皮卡丘

        Intent open = AppHost.nextStarted(1000);
        assertEquals(ZhuaWaWaWebActivity.class.getName(), open.getComponent().getClassName());
        Activity game = AppHost.start(open);
        AppHost.run(500);
        WebView web = (WebView) game.findViewById(R.id.webview);
        String page = shadowOf((android.webkit.WebView) web.getView()).getLastLoadedUrl();
        assertEquals(open.getStringExtra("url"), page);

        // the page the web view shows: the machine, its price and the player's balance
        String html = get(page);
        assertTrue(html, html.contains("皮卡丘") && html.contains("每次 20 币"));
        assertTrue(html, html.contains("<b id=\"bal\">1000</b>"));

        // "开始抓": the page's script asks the server for one try, paid from the balance
        Matcher play = Pattern.compile("fetch\\('([^']+)'").matcher(html);
        assertTrue(play.find());
        String answer = get(URI.create(page).resolve(play.group(1)).toString());
        assertTrue(answer, answer.contains("\"balance\":\"980\""));
        assertTrue(get(page).contains("<b id=\"bal\">980</b>"));

        // the page's "充值" link opens the app's recharge screen, the game stays
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, link(page, html, "充值")));
        assertEquals(MyBalance2Activity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
        assertTrue(!game.isFinishing());

        // the page's "我的娃娃" link opens the app's doll list in place of the game
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, link(page, html, "我的娃娃")));
        assertEquals(MyWaWaActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    /** The address a tap on the page's link named text goes to, as the web view resolves it. */
    private static String link(String page, String html, String text) {
        Matcher m = Pattern.compile("<a href=\"([^\"]+)\">" + text + "</a>").matcher(html);
        assertTrue(text, m.find());
        return URI.create(page).resolve(m.group(1)).toString();
    }

    private static String get(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
