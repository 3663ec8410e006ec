/*
 * Signs in, opens the claw home and taps its personal tab, then starts whatever Personal2Activity
 * intent that tap recorded. It checks the name, number, balance and count fields and the four-row
 * function list on the centre. It then checks that the first row starts MyBalance2Activity and the
 * edit icon starts EditInfoActivity. The helper started reads the host's queue of started intents
 * and skips those of other classes, so an extra start in between does not break the order of the
 * checks.
 */
package com.bratetix.taobaobei.module.personal;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.personal.balance.MyBalance2Activity;
import com.bratetix.taobaobei.module.personal.edit.EditInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The "me" tab of the claw home shows the signed-in user's centre and opens its rows. */
@RunWith(RobolectricTestRunner.class)
public class Personal2ActivityTest {

    @After
    public void end() throws Exception {
        // Called after every test so that each test runs on AppHost state it set up itself.
        AppHost.end();
    }

    /** The next activity of the given class that the app starts, skipping others (e.g. the sign-in card). */
    private static Intent started(Class<?> cls) throws Exception {
        // Reads at most ten queued starts, each waited for up to 5000 ms, and returns null if none
        // of them has the wanted class.
        for (int i = 0; i < 10; i++) {
            Intent next = AppHost.nextStarted(5000);
            // A null from nextStarted ends the search at once, so the caller's assertNotNull
            // reports the timeout instead of the loop reading further.
            if (next == null || cls.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void theMeTabShowsMyCentreAndOpensRechargeAndEdit() throws Exception {
        // The host setup and sign-in come before the first activity is started.
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class));
        home.findViewById(R.id.personalLL).performClick();
        Intent me = started(Personal2Activity.class);
        assertNotNull(me);
        Activity centre = AppHost.start(me);
        // Lets the centre load the user's data before its fields are read.
        AppHost.run(1500);

        assertEquals("阿北", ((TextView) centre.findViewById(R.id.infoView)).getText().toString());
        assertEquals("10002", ((TextView) centre.findViewById(R.id.tv_number)).getText().toString());
        assertEquals("1000", ((TextView) centre.findViewById(R.id.tv_balance)).getText().toString());
        assertEquals("1", ((TextView) centre.findViewById(R.id.tv_wawa)).getText().toString());

        RecyclerView rows = (RecyclerView) centre.findViewById(R.id.rv_function);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("我的余额", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // Only attached children can be read, so the list is scrolled to its last position and the
        // last child is checked for the last row; scrolling back to 0 makes getChildAt(0) the
        // first row again for the click below.
        rows.scrollToPosition(3);
        AppHost.run(100);
        assertEquals("收货地址", ((TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.tv_name)).getText().toString());
        rows.scrollToPosition(0);
        AppHost.run(100);

        rows.getChildAt(0).performClick();
        // The result of nextStarted is dereferenced directly, so a missing start fails with
        // NullPointerException rather than with an assertion message.
        assertEquals(MyBalance2Activity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());
        centre.findViewById(R.id.iv_edit).performClick();
        assertEquals(EditInfoActivity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());
    }
}
