/*
 * Runs the launcher once with all permissions granted. Its first started intent leads on to
 * Main2Activity. The test then starts a copy of that intent again and checks that the splash image
 * is shown with a one-digit skip countdown before the main shell opens. Both launches depend on
 * AppHost.run for time to pass, with waits of up to 20000 ms for screens to start.
 */
package com.bratetix.taobaobei.module.welcome;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The splash picture the launcher fetched shows with its countdown, then the main shell opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomImgActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void theCachedSplashCountsDownAndOpensTheMainShell() throws Exception {
        AppHost.standIns();
        AppHost.grantAll();
        AppHost.start(AppHost.launcher());
        // The launcher's first started intent is kept so the same screen can be started a second
        // time later.
        Intent first = AppHost.nextStarted(20000);
        Activity once = AppHost.start(first);
        assertEquals(Main2Activity.class.getName(), AppHost.nextStarted(5000).getComponent().getClassName());
        assertTrue(once.isFinishing());
        // Time is run forward after the first pass before the second start.
        AppHost.run(3000);

        // the second start finds the picture that the first one downloaded
        Activity welcome = AppHost.start(new Intent(first));
        AppHost.run(3000);
        assertNotNull(((ImageView) welcome.findViewById(R.id.iv_welcome)).getDrawable());
        // The skip label must read 跳过 followed by a space and exactly one digit.
        assertTrue(((TextView) welcome.findViewById(R.id.tv_skip)).getText().toString().matches("跳过 \\d"));
        assertEquals(Main2Activity.class.getName(), AppHost.nextStarted(20000).getComponent().getClassName());
    }
}
