/*
 * Checks that the user saved through App outlives the instance, so that a fresh App over the same
 * base context reads it back, and that cancelAccount clears it both now and for later instances.
 */
package com.bratetix.taobaobei.application.base;

import android.content.Context;
import android.content.ContextWrapper;

import com.bratetix.taobaobei.entity.UserInfo;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The signed-in user that App keeps across a restart of the app. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** A new App over the same files, as after the process was restarted. */
    private static App restart() {
        App app = new App();
        // A new App has no base context, so the Robolectric application's one is attached through
        // ContextWrapper's protected attachBaseContext, and onCreate then runs as the system
        // would.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        // Unregistering keeps each throwaway instance off the default EventBus.
        EventBus.getDefault().unregister(app);
        return app;
    }

    @Test
    public void theUserIsKeptAcrossARestartUntilCancelAccount() {
        assertNull(restart().getUserInfo());

        UserInfo user = new UserInfo();
        user.userid = "10086";
        user.nickname = "小明";
        user.token = "tk-3";
        // Saving goes through the running App, not the one read back, so the check covers stored
        // data rather than memory.
        App.getApp().saveUserInfo(user);

        App restarted = restart();
        assertEquals("10086", restarted.getUserInfo().userid);
        assertEquals("小明", restarted.getUserInfo().nickname);
        assertEquals("tk-3", restarted.getUserInfo().token);

        restarted.cancelAccount();
        assertNull(restarted.getUserInfo());
        assertNull(restart().getUserInfo());
    }
}
