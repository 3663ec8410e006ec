/*
 * Signs in, opens PersonalActivity, finds the level entry of its function grid by label and taps
 * it. It then checks that MyLevelActivity shows the level, the level name and the exp within the
 * level. The helper row scrolls to each position and searches the attached children, since only
 * laid-out children can be read.
 */
package com.bratetix.taobaobei.module.personal.level;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.personal.PersonalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The level entry of the personal grid shows my level, its name and my exp inside it. */
@RunWith(RobolectricTestRunner.class)
public class MyLevelActivityTest {

    @After
    public void end() throws Exception {
        AppHost.end();
    }

    /** The grid entry showing the name, scrolled into view as the user would. */
    private static View row(RecyclerView list, String name) throws Exception {
        // Scrolls to each position and allows 50 ms for layout, then checks every attached child;
        // children without tv_name are skipped, and null means no label matched.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            AppHost.run(50);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_name);
                if (t != null && name.equals(t.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    @Test
    public void myLevelShowsBadgeNameAndExp() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        Activity centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class));
        AppHost.run(1500);
        View level = row((RecyclerView) centre.findViewById(R.id.rv_function), "我的等级");
        assertNotNull(level);
        level.performClick();
        Intent open = AppHost.nextStarted(2000);
        assertEquals(MyLevelActivity.class.getName(), open.getComponent().getClassName());

        // No AppHost.run follows the start, so the checked fields must already be set when the
        // screen is created.
        Activity a = AppHost.start(open);
        // The expected exp text follows from the numbers below: 6000 - 5000 = 1000 earned inside
        // the level, against a span of 19999 - 5000 = 14999.
        assertEquals("LV 3", ((TextView) a.findViewById(R.id.tv_level)).getText().toString());
        assertEquals("白银", ((TextView) a.findViewById(R.id.tv_levelname)).getText().toString());
        // exp 6000 inside level 3 (5000..19999)
        assertEquals("1000/14999", ((TextView) a.findViewById(R.id.tv_exp)).getText().toString());
    }
}
