/*
 * Checks the settings screen that a signed-in user reaches from the personal centre. It covers the
 * bound phone and cache size, the push switch whose state the server keeps, the rows that open
 * sub-screens, the admin chat notices that the switch filters, a switch turned back when the
 * server refuses, and log out. Screens are started by hand from the intents the app queues. next()
 * skips unrelated intents, and personal() and settingsOf() give each screen time to load. After
 * each test AppHost ends and the main looper is drained.
 */
package com.bratetix.taobaobei.module.setting;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.personal.Personal2Activity;
import com.bratetix.taobaobei.module.setting.about.AboutActivity;
import com.bratetix.taobaobei.module.setting.bindmobile.BindMobileActivity;
import com.bratetix.taobaobei.module.setting.bindwx.BindWxActivity;
import com.bratetix.taobaobei.module.setting.blacklist.BlackLiskActivity;
import com.bratetix.taobaobei.module.setting.cache.ClearCacheActivity;
import com.bratetix.taobaobei.module.setting.help.HelpActivity;
import com.kyleduo.switchbutton.SwitchButton;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings hub and its push switch (admin notices over the chat stand-in), and log out, reached from the personal centre. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
        // events that worker threads posted for the main thread are handed out now, not lost with the queue
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen of this class that the app starts, skipping others. */
    private static Intent next(Class<?> cls) throws Exception {
        // Tries up to ten queued intents, each waited for up to three seconds, and returns the
        // first one for cls; it returns null when none comes in time or ten other intents come
        // first.
        for (int i = 0; i < 10; i++) {
            Intent in = AppHost.nextStarted(3000);
            // A null intent is returned at once, so callers check it with assertNotNull.
            if (in == null || in.getComponent().getClassName().equals(cls.getName())) {
                return in;
            }
        }
        return null;
    }

    private static Activity personal() throws Exception {
        Activity me = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Personal2Activity.class));
        // Gives the personal centre two seconds to load the user before its gear icon is used.
        AppHost.run(2000);
        return me;
    }

    private static Activity settingsOf(Activity me) throws Exception {
        // Settings are reached through the gear icon; the screen is then started from the intent
        // it queued.
        me.findViewById(R.id.iv_setting).performClick();
        Intent in = next(SettingActivity.class);
        assertNotNull(in);
        Activity set = AppHost.start(in);
        AppHost.run(1500);
        return set;
    }

    @Test
    public void settingsShowTheBoundPhoneAndKeepThePushSwitchOnTheServer() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity set = settingsOf(personal());
        // The bound phone shown is the mobile number the user signed in with.
        assertEquals("13800000002", ((TextView) set.findViewById(R.id.tv_mobile)).getText().toString());
        TextView cache = (TextView) set.findViewById(R.id.tv_cache);
        // the size is summed on a worker thread
        for (int i = 0; i < 100 && !cache.getText().toString().matches("\\d+(\\.\\d+)?[KMG]"); i++) {
            AppHost.run(100);
        }
        // The pattern takes a number, optionally with decimals, followed by K, M or G, such as
        // 12.5K; the loop above polls up to 100 times for it.
        assertTrue(cache.getText().toString(), cache.getText().toString().matches("\\d+(\\.\\d+)?[KMG]"));
        SwitchButton push = (SwitchButton) set.findViewById(R.id.sb_push);
        // Push starts on for this user.
        assertTrue(push.isChecked());
        push.performClick();
        AppHost.run(2000);
        // After the click is sent to the server, the switch reads off.
        assertFalse(push.isChecked());

        // the server keeps it: the user record fetched anew turns the switch off on a new settings screen
        App.getApp().getUserInfo().ispushon = true;
        Activity again = settingsOf(personal());
        assertFalse(((SwitchButton) again.findViewById(R.id.sb_push)).isChecked());

        // Each row in rows opens the screen at the same index in screens, so the two arrays must
        // stay in step.
        int[] rows = {R.id.wxLL, R.id.bindLL, R.id.blackLL, R.id.clearcacheLL, R.id.helpLL, R.id.aboutLL};
        Class<?>[] screens = {BindWxActivity.class, BindMobileActivity.class, BlackLiskActivity.class,
                ClearCacheActivity.class, HelpActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            again.findViewById(rows[i]).performClick();
            // Each screen must be queued within 500 ms of its row's click.
            assertEquals(screens[i].getName(), AppHost.nextStarted(500).getComponent().getClassName());
        }
    }

    @Test
    public void adminNoticesAreNotifiedOnlyWhileThePushSwitchIsOn() throws Exception {
        AppHost.standIns();
        // The chat server is started before the user's chat sign-in and before the admin's chat
        // user is made.
        AppHost.chatServer();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        AppHost.chatSignedIn();
        // The admin writes to user 1002 at the configured chat server domain.
        Chat admin = ChatManager.getInstanceFor(AppHost.chatUser("admin", AppHost.CHAT_ADMIN_PASSWORD))
                .createChat("1002@" + NetConfig.CHAT_SERVER);
        Activity set = settingsOf(personal());
        SwitchButton push = (SwitchButton) set.findViewById(R.id.sb_push);
        // Each round sends a notice for one room and then flips the switch: 10001 arrives with
        // push on, the switch goes off, 10002 arrives while off, the switch goes on again, and
        // 10003 arrives while on.
        for (String room : new String[]{"10001", "10002", "10003"}) {
            admin.sendMessage("{\"title\":\"开播提醒\",\"content\":\"" + room + "开播了\",\"type\":\"1\",\"roomnumber\":\"" + room + "\"}");
            AppHost.run(2000);
            push.performClick(); // off after the first, on again after the second
            AppHost.run(2000);
        }
        ShadowNotificationManager notices = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        // Only the notices sent while push was on are shown, two of them, each under its room
        // number as the notification id.
        assertEquals(2, notices.size());
        assertEquals("10001开播了", notices.getNotification(10001).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("开播提醒", notices.getNotification(10003).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aRefusedPushSwitchTurnsBack() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity set = settingsOf(personal());
        // the session has ended on the server side
        App.getApp().getUserInfo().token = "ended";
        SwitchButton push = (SwitchButton) set.findViewById(R.id.sb_push);
        push.performClick();
        AppHost.run(2000);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // The refused click is undone, so the switch reads on again, after a toast asking the user
        // to sign in again.
        assertTrue(push.isChecked());
    }

    @Test
    public void logOutReturnsToTheHomeWhoseMeTabAsksForALogin() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity me = personal();
        Activity set = settingsOf(me);
        // Log out finishes both the settings and personal screens and clears the user record.
        set.findViewById(R.id.tv_loginout).performClick();
        AppHost.run(500);
        assertTrue(set.isFinishing());
        assertNull(App.getApp().getUserInfo());
        assertTrue(me.isFinishing());
        // The home screen is queued; because no user is signed in, its personal tab then starts
        // the login screen.
        Intent home = next(ZhuaWaWaActivity.class);
        assertNotNull(home);

        Activity claw = AppHost.start(home);
        claw.findViewById(R.id.personalLL).performClick();
        assertNotNull(next(LoginActivity.class));
    }
}
