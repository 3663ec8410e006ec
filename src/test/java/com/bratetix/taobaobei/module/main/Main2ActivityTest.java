/*
 * One Robolectric test starts the main shell after AppHost.standIns. It checks that the home tab's
 * label uses the on colour while the personal tab's does not, and that the shell launches
 * ZhuaWaWaActivity within 5000 ms. stop ends AppHost after each test.
 */
package com.bratetix.taobaobei.module.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The main shell shows its bottom tabs with home on, and opens the claw home. */
@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void theShellShowsItsTabsAndOpensTheHomeTab() throws Exception {
        AppHost.standIns();
        Activity shell = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        // The on colour is read from the app's resources, so the comparison follows the colour
        // resource rather than a fixed value.
        int on = shell.getResources().getColor(R.color.main_bottom_txt_on);
        TextView home = (TextView) shell.findViewById(R.id.tv_home);
        assertEquals(on, home.getCurrentTextColor());
        assertNotEquals(on, ((TextView) shell.findViewById(R.id.tv_personal)).getCurrentTextColor());
        assertEquals(ZhuaWaWaActivity.class.getName(), AppHost.nextStarted(5000).getComponent().getClassName());
    }
}
