/*
 * Tests the scout earnings history for user 13800000001. The first list holds one recruit, whose
 * row shows a nick and a user number, and tapping it starts UserInfoActivity with a userid extra.
 * Tapping tv_fav switches to the commission list, whose one row names the same recruit with a
 * commission of 0.
 */
package com.bratetix.taobaobei.module.personal.shouyi.record.xingtan;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.user.UserInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The scout earnings history lists the users I recruited (a row opens the user) and the commission on each. */
@RunWith(RobolectricTestRunner.class)
public class XingTanShouyiRecordActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void myRecruitsAndTheCommissionOnThemAreListed() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), XingTanShouyiRecordActivity.class));
        // 1500 ms lets the recruit list load before it is read.
        AppHost.run(1500);

        RecyclerView users = (RecyclerView) a.findViewById(R.id.rv_users);
        assertEquals(1, users.getAdapter().getItemCount());
        View row = users.getChildAt(0);
        assertEquals("小新", ((TextView) row.findViewById(R.id.tv_nick)).getText().toString());
        // The row shows 10005 as the user number, but the intent below carries the userid 1005, so
        // the two values differ.
        assertEquals("10005", ((TextView) row.findViewById(R.id.tv_usernumber)).getText().toString());
        row.performClick();
        Intent user = AppHost.nextStarted(2000);
        assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("1005", user.getStringExtra("userid"));

        // The tap switches to the commission list and waits 1500 ms for it to load.
        a.findViewById(R.id.tv_fav).performClick();
        AppHost.run(1500);
        RecyclerView records = (RecyclerView) a.findViewById(R.id.rv_record);
        assertEquals(1, records.getAdapter().getItemCount());
        assertEquals("小新", ((TextView) records.getChildAt(0).findViewById(R.id.tv_nick)).getText().toString());
        // The commission on this recruit is 0.
        assertEquals("0", ((TextView) records.getChildAt(0).findViewById(R.id.tv_num)).getText().toString());
    }
}
