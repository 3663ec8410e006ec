/*
 * Tests the earnings screen and the checks a withdrawal runs into. The first test reaches the
 * screen from the personal centre grid, reads the live points and their yuan value, and finds that
 * a withdrawal asks for WeChat binding while the points stay the same. The second test shows the
 * tip dialog for a user with 0 points. It then ends the session, points the stub.seed property at
 * a changed copy of the seed made by seedWith, and signs in again to be sent to verification. The
 * @After method ends the session and then clears stub.seed, so later tests do not get the changed
 * seed.
 */
package com.bratetix.taobaobei.module.personal.shouyi;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.identity.IdentityActivity;
import com.bratetix.taobaobei.module.personal.PersonalActivity;
import com.bratetix.taobaobei.module.personal.shouyi.live.LivePointFragment;
import com.bratetix.taobaobei.module.setting.bindwx.BindWxActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** My live earnings and the withdrawal, which the stand-in refuses along its chain of conditions. */
@RunWith(RobolectricTestRunner.class)
public class MyShouYiActivityTest {

    @After
    public void end() throws Exception {
        AppHost.end();
        // Cleared after AppHost.end, so it also runs when the test failed after the property was
        // set.
        System.clearProperty("stub.seed");
    }

    /** The grid entry showing the name, scrolled into view as the user would. */
    private static View row(RecyclerView list, String name) throws Exception {
        // A grid entry has a view only while it is on screen, so each adapter position is scrolled
        // into view in turn and the laid-out children are searched; the first child whose tv_name
        // matches is returned, and children without tv_name are skipped.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            // 50 ms of app time lets the list lay out after the scroll.
            AppHost.run(50);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_name);
                if (t != null && name.equals(t.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        // No entry has that name; the caller checks for this with assertNotNull.
        return null;
    }

    /**
     * Returns the view of the first attached LivePointFragment, or null when none is attached.
     */
    private static View livePage(Activity a) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof LivePointFragment) {
                return f.getView();
            }
        }
        return null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Repeats the sign-in steps and starts the earnings screen directly, skipping the personal
     * centre, then runs it for 2000 ms.
     */
    private static Activity earnings(String mobile) throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn(mobile, "123456");
        Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MyShouYiActivity.class));
        AppHost.run(2000);
        return a;
    }

    @Test
    public void myPointsShowAndAWithdrawalAsksForWeChat() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        Activity centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class));
        AppHost.run(1500);
        View entry = row((RecyclerView) centre.findViewById(R.id.rv_function), "我的收益");
        assertNotNull(entry);
        entry.performClick();
        Intent open = AppHost.nextStarted(2000);
        assertEquals(MyShouYiActivity.class.getName(), open.getComponent().getClassName());
        Activity a = AppHost.start(open);
        AppHost.run(2000);

        View live = livePage(a);
        assertEquals("2000", text(live, R.id.tv_point));
        assertEquals("20", text(live, R.id.tv_rmb)); // 100 points a yuan
        live.findViewById(R.id.tv_lqhb).performClick();
        AppHost.run(1500);
        // The toast is followed by a started BindWxActivity, and the points are still 2000, so the
        // refused withdrawal took nothing.
        assertEquals("请先绑定微信", ShadowToast.getTextOfLatestToast());
        assertEquals(BindWxActivity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());
        assertEquals("2000", text(live, R.id.tv_point));
    }

    @Test
    public void tooFewPointsGetATipAndAnUnverifiedEarnerIsSentToVerification() throws Exception {
        Activity a = earnings("13800000002");
        livePage(a).findViewById(R.id.tv_lqhb).performClick();
        AppHost.run(1500);
        android.app.Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("可提现金额不足", ((TextView) tip.findViewById(R.id.tv_tip)).getText().toString());
        // Null means no screen was started within 300 ms after the tip.
        assertEquals(null, AppHost.nextStarted(300));
        // Ends this session here so that a second one can start with the changed seed; the @After
        // method then ends that second session.
        AppHost.end();

        // The same user once gifts have earned her points, still without real-name verification.
        System.setProperty("stub.seed", seedWith("1002", "ticket", "500").getAbsolutePath());
        // stub.seed is set before earnings calls AppHost.standIns again for the new session.
        a = earnings("13800000002");
        // The ticket field of user 1002 was set to 500 in the copied seed, and the screen shows
        // 500 points.
        assertEquals("500", text(livePage(a), R.id.tv_point));
        livePage(a).findViewById(R.id.tv_lqhb).performClick();
        AppHost.run(1500);
        assertEquals("请先完成实名认证", ShadowToast.getTextOfLatestToast());
        assertEquals(IdentityActivity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());
    }

    /** A copy of the stand-in's seed with one field of one user changed. */
    private static File seedWith(String userid, String field, String value) throws Exception {
        // The path is relative to the working directory. Every user entry whose userid equals the
        // argument gets the field set as a string property, and the result is written to a new
        // file, so seed.json itself stays the same. For example, seedWith("1002", "ticket", "500")
        // writes target/seed-1002-ticket.json and overwrites any earlier copy with that name; when
        // no userid matches, the copy is the seed unchanged.
        File seed = new File("stubs/server/seed.json");
        JsonObject all = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement u : all.getAsJsonArray("users")) {
            if (userid.equals(u.getAsJsonObject().get("userid").getAsString())) {
                u.getAsJsonObject().addProperty(field, value);
            }
        }
        File copy = new File("target/seed-" + userid + "-" + field + ".json");
        Files.write(copy.toPath(), all.toString().getBytes(StandardCharsets.UTF_8));
        return copy;
    }
}
