/*
 * Tests the claw leaderboard reached from the home screen's tab bar and from
 * Rank2Activity.startFrom. The first test checks that the week page is selected on open and reads
 * its top three names and counts. It then switches to the day page and compares it with the day
 * list the server returns. The second test passes index 0 and checks that the day tab is
 * highlighted. Each test ends the host and drains the main looper.
 */
package com.bratetix.taobaobei.module.rank;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.rank.rank2.day.DayRankFragment;
import com.bratetix.taobaobei.module.rank.rank2.week.WeekRankFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The claw leaderboard, opened from the home tab bar, on its week page and then the day page. */
@RunWith(RobolectricTestRunner.class)
public class Rank2ActivityTest {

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
        // Five rounds of a 50 ms sleep followed by idle, about 250 ms in all, let queued work
        // reach the main looper and run.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theTabBarOpensTheWeekBoardAndTheDayTabShowsToday() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class));
        home.findViewById(R.id.shopLL).performClick();
        // The tab tap has up to 3000 ms to start the next screen.
        Intent next = AppHost.nextStarted(3000);
        assertEquals(Rank2Activity.class.getName(), next.getComponent().getClassName());
        Activity rank = AppHost.start(next);
        AppHost.run(2000);

        // opens on the week page: 阿北 won two dolls this week, 小桃 one
        int on = rank.getResources().getColor(R.color.rank_top_txt_on);
        assertEquals(on, ((TextView) rank.findViewById(R.id.tv_week)).getCurrentTextColor());
        View week = page(rank, WeekRankFragment.class);
        assertEquals("阿北", text(week, R.id.tv_top1name));
        assertEquals("抓中2次", text(week, R.id.tv_top1count));
        assertEquals("小桃", text(week, R.id.tv_top2name));
        assertEquals("抓中1次", text(week, R.id.tv_top2count));
        // Only two players won this week, so the third place shows the placeholder --.
        assertEquals("--", text(week, R.id.tv_top3name));

        // the day page shows the winners of today, as the server counts them
        rank.findViewById(R.id.dayRL).performClick();
        AppHost.run(2000);
        assertEquals(on, ((TextView) rank.findViewById(R.id.tv_day)).getCurrentTextColor());
        JSONArray today;
        // The day list is read from the server when the test runs instead of being fixed, so the
        // check holds on any day.
        try (InputStream in = new URL("http://127.0.0.1:8080/w1/get_top").openStream()) {
            today = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("day");
        }
        View day = page(rank, DayRankFragment.class);
        int[] names = {R.id.tv_top1name, R.id.tv_top2name, R.id.tv_top3name};
        for (int i = 0; i < 3; i++) {
            // Positions past the server's list expect --. With one winner, for example, places 2
            // and 3 expect --.
            assertEquals(i < today.length() ? today.getJSONObject(i).getString("nickname") : "--", text(day, names[i]));
        }
    }

    @Test
    public void aGivenIndexOpensThatPage() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class));
        // Index 0 must open the day page, which the assertion below checks through the day tab's
        // colour.
        Rank2Activity.startFrom(home, 0);
        // The Intent that startFrom started is taken from the queue and started as an activity.
        Activity rank = AppHost.start(AppHost.nextStarted(3000));
        AppHost.run(1000);
        assertEquals(rank.getResources().getColor(R.color.rank_top_txt_on), ((TextView) rank.findViewById(R.id.tv_day)).getCurrentTextColor());
    }

    private static View page(Activity a, Class<? extends Fragment> cls) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            // The first fragment of the class is used. Its getView is null if its view was not
            // created, and text would then throw.
            if (cls.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
