/*
 * Tests the platform rank screen, with its receivers and senders pages, against the backend. The
 * home shell starts first and is polled until the app's user info has a userid. The
 * started-activity queue is then cleared before the rank screen opens. Rows are read by walking
 * the view tree, and follow taps are checked by toast, by the icon's bitmap and by asking the
 * server. After each test the host ends and the main looper is drained.
 */
package com.bratetix.taobaobei.module.rank;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.rank.receive.ReceiveRankFragment;
import com.bratetix.taobaobei.module.rank.send.SendRankFragment;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.widget.view.InfoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import com.bratetix.taobaobei.util.ResBitmapCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The platform boards of receivers and senders, with follow toggles and rows that open the profile. */
@RunWith(RobolectricTestRunner.class)
public class Rank1ActivityTest {

    @After
    public void end() throws Exception {
        AppHost.end();
        // settle runs after end so that messages posted during teardown get run.
        settle();
    }

    /**
     * Runs what the app still posted to the main looper while it was torn down. An event left queued there
     * would be dropped with the test and leave EventBus's main-thread poster waiting for it for good.
     */
    private static void settle() throws InterruptedException {
        // Five rounds of a 50 ms sleep followed by idle, about 250 ms in all, let work from other
        // threads reach the looper and run.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theBoardsRankReceiversAndSendersAndRowsFollowAndOpenProfiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        AppHost.start(new Intent(app, Main2Activity.class)); // the shell fetches the signed-in user
        // The loop polls at most 60 times, 100 ms each, for 6000 ms of app time.
        for (int i = 0; i < 60 && TextUtils.isEmpty(App.getApp().getUserInfo().userid); i++) {
            AppHost.run(100);
        }
        // Intents the shell started are dropped so they cannot be taken for the one a later tap
        // starts.
        shadowOf(app).clearNextStartedActivities();
        Activity rank = AppHost.start(new Intent(app, Rank1Activity.class));
        AppHost.run(1500);

        // receivers, all time: 小桃 got 600, 糖糖 25
        View receive = page(rank, ReceiveRankFragment.class);
        // tv_total switches the page to the all-time board.
        receive.findViewById(R.id.tv_total).performClick();
        AppHost.run(1500);
        RecyclerView rows = (RecyclerView) receive.findViewById(R.id.rv_users);
        // texts walks the rows in view order and yields amount, nick and kind for each row.
        assertEquals("[600, 小桃, 收到, 25, 糖糖, 收到]", texts(rows).toString());

        // following oneself is refused on the phone; following 糖糖 is kept by the server
        row(rows, 0).findViewById(R.id.iv_status).performClick();
        AppHost.run(300);
        assertEquals("不能关注自己", ShadowToast.getTextOfLatestToast());
        row(rows, 1).findViewById(R.id.iv_status).performClick();
        AppHost.run(1500);
        // assertSame compares Bitmap identity, so the icon must be the exact bitmap ResBitmapCache
        // holds for follow_on.
        assertSame(ResBitmapCache.get(R.drawable.follow_on),
                ((BitmapDrawable) ((ImageView) row(rows, 1).findViewById(R.id.iv_status)).getDrawable()).getBitmap());
        // is_follow "1" from the server shows the follow was saved and not only drawn.
        assertEquals("1", detail("1003").getString("is_follow"));

        row(rows, 1).performClick();
        Intent profile = AppHost.nextStarted(2000);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());

        // senders, all time: 巡管 sent 500, 阿北 125
        rank.findViewById(R.id.sendRL).performClick();
        AppHost.run(1500);
        View send = page(rank, SendRankFragment.class);
        send.findViewById(R.id.tv_total).performClick();
        AppHost.run(1500);
        assertEquals("[500, 巡管, 送出, 125, 阿北, 送出]", texts(send.findViewById(R.id.rv_users)).toString());
    }

    private static JSONObject detail(String userid) throws Exception {
        // The token is passed in the query string of the detail request.
        String url = "http://127.0.0.1:8080/w1/users/detail/" + userid + "?token=" + App.getApp().getUserInfo().token;
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static View page(Activity a, Class<? extends Fragment> cls) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static View row(RecyclerView rows, int position) {
        // The holder is null if the position is not laid out, and reading itemView would then
        // throw.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The amount, nick and kind of each row shown, in the row's order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // An InfoView adds its first child's text. The loop below still walks its children, but
        // only tv_type or tv_num views add anything, giving rows like 600, 小桃, 收到.
        if (v instanceof InfoView) {
            out.add(((TextView) ((InfoView) v).getChildAt(0)).getText().toString()); // the nick
        } else if (v.getId() == R.id.tv_type || v.getId() == R.id.tv_num) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
