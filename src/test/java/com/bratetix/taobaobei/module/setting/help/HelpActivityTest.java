/*
 * Checks that the personal centre's help and feedback rows each go through a screen that hands
 * over to WebActivity at once. row lays out the function list, taps the child at an index, expects
 * the named screen to finish as soon as it starts, then starts the web intent it left and returns
 * it. get fetches the page named by the url extra, so the test checks content the backend serves
 * as well as the intent. The feedback url must carry the signed-in user's token.
 */
package com.bratetix.taobaobei.module.setting.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.personal.Personal2Activity;
import com.bratetix.taobaobei.widget.activity.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help and feedback, from the personal centre's rows: both hand over to their web pages. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
        // events that worker threads posted for the main thread are handed out now, not lost with the queue
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whole body as one UTF-8 string: the \A delimiter makes next() return everything, and the
     * stream is closed in finally.
     */
    private static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    /** Taps the personal centre's row at index, follows the screen it opens to the web page it hands over to. */
    private static Intent row(Activity me, int index, Class<?> screen) throws Exception {
        RecyclerView rows = (RecyclerView) me.findViewById(R.id.rv_function);
        // The width is exact and the height only capped at 600, so the rows are laid out as child
        // views; the index passed in is then a child position among those laid-out rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 320, 600);
        rows.getChildAt(index).performClick();
        Intent in = AppHost.nextStarted(1000);
        assertEquals(screen.getName(), in.getComponent().getClassName());
        Activity handover = AppHost.start(in);
        // The intermediate screen is expected to finish as soon as it starts, then its next
        // started intent must target WebActivity.
        assertTrue(handover.isFinishing());
        Intent web = AppHost.nextStarted(1000);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        AppHost.start(web);
        return web;
    }

    @Test
    public void helpAndFeedbackOpenTheirPagesForTheSignedInUser() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity me = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Personal2Activity.class));
        AppHost.run(1500);

        // Index 2 is the help row and index 1 the feedback row in this list's order; the help page
        // is recognised by its heading and a details element.
        Intent help = row(me, 2, HelpActivity.class);
        String page = get(help.getStringExtra("url"));
        assertTrue(page, page.contains("帮助中心") && page.contains("<details>"));

        Intent feedback = row(me, 1, FeedBackActivity.class);
        String token = App.getApp().getUserInfo().token;
        // The token is appended as the url's last parameter, and the served page is expected to
        // echo it.
        assertTrue(feedback.getStringExtra("url").endsWith("token=" + token));
        page = get(feedback.getStringExtra("url"));
        assertTrue(page, page.contains("意见反馈") && page.contains(token));
    }
}
