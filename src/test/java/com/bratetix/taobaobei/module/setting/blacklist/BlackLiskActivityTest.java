/*
 * Checks the blacklist screen: a user blocked from the options dialog on their profile is listed,
 * tapping the row opens that profile, and the status icon unblocks them. blacklist opens the
 * screen from the settings row and waits for its load; list measures and lays out the RecyclerView
 * so rows exist as child views; texts gathers every label under a view for matching. The last step
 * opens a fresh blacklist screen so the emptiness is checked on newly loaded data, not only on the
 * open list.
 */
package com.bratetix.taobaobei.module.setting.blacklist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.setting.SettingActivity;
import com.bratetix.taobaobei.module.user.UserInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The blacklist in the settings lists whom I blocked on their profile, and unblocks them. */
@RunWith(RobolectricTestRunner.class)
public class BlackLiskActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
        // events that worker threads posted for the main thread are handed out now, not lost with the queue
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All the texts shown under a view. */
    private static String texts(View v) {
        // Depth first: a TextView contributes its text plus a space, a ViewGroup the texts of its
        // children in order, and any other view nothing. Matching with contains therefore works on
        // the joined labels of a row.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.rv_users);
        // A RecyclerView creates child views only in layout, and nothing lays it out here, so it
        // is given a fixed 320 by 480 pixel size first; without this getChildAt(0) would return
        // null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 480);
        return rv;
    }

    private static Activity blacklist() throws Exception {
        Activity settings = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        settings.findViewById(R.id.blackLL).performClick();
        Intent in = AppHost.nextStarted(1000);
        assertEquals(BlackLiskActivity.class.getName(), in.getComponent().getClassName());
        Activity black = AppHost.start(in);
        AppHost.run(1500);
        return black;
    }

    @Test
    public void aBlockedUserIsListedOpensTheProfileAndIsUnblocked() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        // The profile is opened by the userid extra, and the same id is expected back later on the
        // intent the blacklist row starts.
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("userid", "1003");
        Activity user = AppHost.start(profile);
        AppHost.run(1500);
        user.findViewById(R.id.iv_more).performClick();
        Dialog op = ShadowDialog.getLatestDialog();
        // The block option is in the dialog the more icon just showed, so it is found on the
        // latest dialog, not the activity.
        op.findViewById(R.id.tv_lahei).performClick();
        AppHost.run(1500);

        Activity black = blacklist();
        RecyclerView rv = list(black);
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.getChildAt(0);
        assertTrue(texts(row), texts(row).contains("糖糖"));
        row.performClick();
        Intent opened = AppHost.nextStarted(500);
        assertEquals(UserInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1003", opened.getStringExtra("userid"));

        row.findViewById(R.id.iv_status).performClick();
        AppHost.run(1500);
        // Laid out again so the child views follow the adapter's new, empty state and show its
        // empty-list text.
        rv = list(black);
        assertTrue(texts(rv), texts(rv).contains("暂无数据"));
        // the server forgot the block too
        rv = list(blacklist());
        assertTrue(texts(rv), texts(rv).contains("暂无数据"));
    }
}
