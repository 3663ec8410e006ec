/*
 * Drives the tag-picking screen as a signed-in user and checks the saved choice in two places. The
 * test opens the screen with a room number, reads the tag views it draws, clicks four of them and
 * confirms. It then reopens the screen and reads the stub backend's user detail over plain HTTP.
 * tags and chosen read the screen, settle waits for the app's HTTP client to go idle, and get asks
 * the backend directly, so the last checks see stored state rather than the app's own view.
 */
package com.bratetix.taobaobei.module.room.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.util.HttpUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Giving the anchor up to three impression tags from the user card's "add tag". */
@RunWith(RobolectricTestRunner.class)
public class AddZhuBoTagActivityTest {

    /**
     * Runs both before and after each test, so whatever app or event bus a test left behind is
     * torn down before the next one starts.
     */
    @Before
    @After
    public void stop() throws Exception {
        AppHost.end();
        Field f = EventBus.class.getDeclaredField("defaultInstance"); // a new app process each test
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void upToThreeChosenTagsAreSavedAndShownOnTheAnchor() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn("13800000002", "123456");
        settle();
        // Empties the record of activities started during sign-in, so anything checked later comes
        // only from what the test itself starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        Activity tags = open();
        Map<String, TextView> shown = tags(tags);
        assertEquals("[颜值高, 声音甜, 幽默, 唱歌好听, 会聊天, 游戏大神]", shown.keySet().toString());
        assertEquals("[]", chosen(shown).toString());
        for (String name : new String[]{"颜值高", "声音甜", "幽默", "唱歌好听"}) {
            shown.get(name).performClick();
        }
        assertEquals("[声音甜, 幽默, 唱歌好听]", chosen(shown).toString()); // the fourth pushes out the first
        tags.findViewById(R.id.tv_ok).performClick();
        assertTrue(tags.isFinishing());
        settle();
        assertEquals("成功", ShadowToast.getTextOfLatestToast());

        // A freshly opened screen drawing the same three as chosen shows the choice outlived the
        // screen that made it.
        assertEquals("[声音甜, 幽默, 唱歌好听]", chosen(tags(open())).toString());
        // Reads the anchor's detail from the backend with the current user's token; the body
        // doubles as the failure message.
        String anchor = get("w1/users/detail/1001?token=" + App.getApp().getUserInfo().token);
        assertTrue(anchor, anchor.contains("声音甜") && !anchor.contains("颜值高"));
    }

    /** As the user card's "add tag" in 小桃's room starts it. */
    private static Activity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddZhuBoTagActivity.class);
        intent.putExtra("roomnumber", "10001");
        Activity a = AppHost.start(intent);
        settle();
        return a;
    }

    /**
     * Walks two levels: each child of tagsLL is cast to a row group, and each TextView in a row
     * becomes an entry keyed by its text. The linked map keeps layout order, and views in a row
     * that are not TextViews are skipped.
     */
    private static Map<String, TextView> tags(Activity a) {
        Map<String, TextView> out = new LinkedHashMap<>();
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.tagsLL);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                View v = row.getChildAt(i);
                if (v instanceof TextView) {
                    out.put(((TextView) v).getText().toString(), (TextView) v);
                }
            }
        }
        return out;
    }

    /** The tags drawn as chosen (white on their colour). */
    private static List<String> chosen(Map<String, TextView> tags) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, TextView> e : tags.entrySet()) {
            if (e.getValue().getCurrentTextColor() == Color.WHITE) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /**
     * Waits until the app's shared OkHttp client has had no running or queued calls for six 50 ms
     * steps in a row, and gives up without failing after 20000 ms. The client is private to
     * HttpUtils, hence the reflection. If the last call ends just before 1000 ms, the quiet count
     * reaches six at about 1300 ms; a new call in between resets it to zero.
     */
    private static void settle() throws Exception {
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    /**
     * Reads the whole body as one token by using the start-of-input pattern as delimiter; the port
     * comes from the stub.http.port property, default 8080.
     */
    private static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + Integer.getInteger("stub.http.port", 8080) + "/" + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
