package com.bratetix.taobaobei.module.setting.bindwx;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.setting.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Binding WeChat from the settings; WeChat authorisation is not to be had here, so nothing is bound. */
@RunWith(RobolectricTestRunner.class)
public class BindWxActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
        // events that worker threads posted for the main thread are handed out now, not lost with the queue
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theWeChatRowTellsTheAuthorisationFailedAndBindsNothing() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity set = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        set.findViewById(R.id.wxLL).performClick();
        Intent in = AppHost.nextStarted(1000);
        assertEquals(BindWxActivity.class.getName(), in.getComponent().getClassName());
        Activity wx = AppHost.start(in);
        AppHost.run(1000);
        assertEquals("授权失败", ((TextView) wx.findViewById(R.id.tv_tip)).getText().toString());
        assertNull(App.getApp().getUserInfo().wxOAuth);
        assertEquals("", ((TextView) set.findViewById(R.id.tv_wx)).getText().toString());
    }
}
