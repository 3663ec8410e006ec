/*
 * Checks that the contributors screen still works after the system recreates it.
 * ContributionActivity is built for user id 1001 under a signed-in account and recreated. The test
 * then taps the total tab, finds the TotalRankFragment and checks that its list holds both
 * expected texts.
 */
package com.bratetix.taobaobei.module.rank.contribu;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.rank.contribu.totallist.TotalRankFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.bratetix.taobaobei.host.RoomHost.texts;
import static org.junit.Assert.assertTrue;

/** A user's contributors from the profile, by day, month and total. */
@RunWith(RobolectricTestRunner.class)
public class ContributionActivityTest {

    @After
    public void end() throws Exception {
        // Runs after every test, whether it passed or failed, so that whatever the test set up
        // through AppHost is ended before the next test.
        AppHost.end();
    }

    @Test
    public void aScreenTheSystemRecreatesStillShowsThatUsersBoards() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456"); // 阿北 opens 小桃's contributors
        // setup() drives the activity through create, start and resume. Keeping the controller is
        // what lets the test call recreate on this same activity later.
        ActivityController<ContributionActivity> c = Robolectric.buildActivity(ContributionActivity.class,
                new Intent(app, ContributionActivity.class).putExtra("userid", "1001")).setup();
        AppHost.run(1000);
        // recreate() destroys the activity and builds a new one, so c.get() after this returns the
        // new instance. Every lookup below goes through c.get() for that reason; a reference saved
        // earlier would point at the destroyed screen.
        c.recreate();
        AppHost.run(500);
        c.get().findViewById(R.id.tv_total).performClick();
        AppHost.run(2000);
        // The board is found by its type among the fragments that exist after the tab click. If
        // none matches, the loop ends and the AssertionError below fails the test.
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof TotalRankFragment) {
                List<String> total = texts(f.getView().findViewById(R.id.rv_users));
                // The list's text is passed as the message, so a failure shows what the board
                // actually held.
                assertTrue(total.toString(), total.contains("巡管") && total.contains("500"));
                return;
            }
        }
        throw new AssertionError("no total board");
    }
}
