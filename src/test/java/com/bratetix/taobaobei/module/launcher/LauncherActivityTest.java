/*
 * Checks the start from the launcher intent both with and without AppHost.standIns. With it, the
 * launcher starts the welcome picture and saves the server config in App. The welcome screen then
 * leads to the main screen and on to the claw home, whose list shows the server's machines.
 * Without it, the launcher shows a network toast, finishes and starts nothing.
 */
package com.bratetix.taobaobei.module.launcher;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.entity.AppConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.welcome.WelcomImgActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start from the launcher intent, with the stand-in backend, and without it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void startReachesTheClawHomeWithTheServerConfigSaved() throws Exception {
        AppHost.standIns();
        AppHost.grantAll();
        AppHost.start(AppHost.launcher());
        Intent welcome = AppHost.nextStarted(20000);
        assertEquals(WelcomImgActivity.class.getName(), welcome.getComponent().getClassName());
        // The picture path comes from the server as an http URL.
        assertTrue(welcome.getStringExtra("picpath").startsWith("http"));

        // The config is read back from App, which shows the launcher stored the server's answer.
        AppConfig config = App.getApp().getAppConfig();
        assertEquals("金币", config.balance_name);
        assertEquals("api", config.upload_file_type);
        assertEquals(2, config.zww_express_wwcount);

        // Each screen is started from the intent the previous one produced, following the app's
        // own path to the claw home.
        AppHost.start(welcome);
        Intent main = AppHost.nextStarted(20000);
        assertEquals(Main2Activity.class.getName(), main.getComponent().getClassName());
        AppHost.start(main);
        Intent home = AppHost.nextStarted(20000);
        assertEquals(ZhuaWaWaActivity.class.getName(), home.getComponent().getClassName());
        Activity claw = AppHost.start(home);
        AppHost.run(3000);
        RecyclerView list = (RecyclerView) claw.findViewById(R.id.rv_livelist);
        assertTrue(list.getAdapter().getItemCount() >= 2);
        // Measure specs of 0 are UNSPECIFIED with size 0. The layout at 320 x 2000 px then creates
        // at least the first two rows as children.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        TextView second = (TextView) list.getChildAt(1).findViewById(R.id.tv_name);
        // Child 1 is the first machine, after the category tile.
        assertEquals("皮卡丘", second.getText().toString());
    }

    @Test
    public void withNoServerTheLauncherTriesAgainThenGivesUp() throws Exception {
        // No AppHost.standIns here, so the launcher's network requests fail.
        AppHost.grantAll();
        Activity a = AppHost.start(AppHost.launcher());
        // Five seconds of app time cover the launcher's retries and its final give-up.
        AppHost.run(5000);
        assertEquals("网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // After giving up, the launcher starts no further screen within 1000 ms.
        assertNull(AppHost.nextStarted(1000));
    }
}
