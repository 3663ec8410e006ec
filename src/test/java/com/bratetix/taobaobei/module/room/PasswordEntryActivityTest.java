/*
 * Tests the code keypad by pressing its number buttons and then checking either the intent the
 * keypad starts or the toast it shows. keypad() signs in through the main shell and opens the
 * keypad in MODE_REQUEST. Each step that needs the server is followed by settle(), which waits
 * until HttpUtils' OkHttp client has had no calls for a while. stop() runs both before and after
 * each test, so every test starts with AppHost ended and no shared EventBus.
 */
package com.bratetix.taobaobei.module.room;

import android.app.Activity;
import android.content.Intent;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.room.viewer.FullScreenPullActivity;
import com.bratetix.taobaobei.util.HttpUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game centre's "enter code" keypad finds a live room by its password and opens it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordEntryActivityTest {

    /**
     * Carrying both annotations makes the cleanup run on each side of every test. A test that
     * failed midway therefore cannot leave its state for the next one.
     */
    @Before
    @After
    public void stop() throws Exception {
        AppHost.end();
        // Setting the private static defaultInstance to null makes the next EventBus.getDefault()
        // build a new bus. Subscribers registered by an earlier test's activities then never
        // receive this test's events.
        Field f = EventBus.class.getDeclaredField("defaultInstance"); // a new app process each test
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void aRoomsCodeOpensThatRoomWithoutAskingAgain() throws Exception {
        Activity keypad = keypad();
        press(keypad, R.id.tv_6, R.id.tv_6, R.id.tv_8, R.id.tv_8, R.id.tv_ok);
        settle();
        // The keypad must hand over to WatchLiveActivity with room number 10003 and the pwdentry
        // flag set, and it must finish itself.
        Intent watch = AppHost.nextStarted(1000);
        assertEquals(WatchLiveActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals("10003", watch.getStringExtra("roomnumber"));
        assertTrue(watch.getBooleanExtra("pwdentry", false));
        assertTrue(keypad.isFinishing());

        // The assertion below checks the very next started intent. If opening the room showed the
        // keypad again, that intent would come first and the check would fail.
        AppHost.start(watch);
        settle();
        assertEquals(FullScreenPullActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
    }

    @Test
    public void aShortOrUnknownCodeIsRefused() throws Exception {
        Activity keypad = keypad();
        press(keypad, R.id.tv_1, R.id.tv_2, R.id.tv_ok);
        // A two-digit code is refused before any request is sent, so the toast can be read without
        // settle().
        assertEquals("请输入完整的房间密码", ShadowToast.getTextOfLatestToast());
        press(keypad, R.id.tv_3, R.id.tv_4, R.id.tv_5, R.id.tv_ok); // the fifth digit finds no slot
        // Unlike the short code, this press reaches the server, so the HTTP calls must finish
        // before the toast is read.
        settle();
        assertEquals("没有找到该房间", ShadowToast.getTextOfLatestToast());
        // Nothing was started and the keypad stays open, so the user can try another code.
        assertNull(AppHost.nextStarted(300));
        assertFalse(keypad.isFinishing());
    }

    /** Signs in from the main shell, then opens the keypad as GameFragment's "enter code" does. */
    private static Activity keypad() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn("13800000002", "123456");
        settle();
        // Clearing the started activities drops what the main shell launched. After this,
        // nextStarted in the tests sees only intents from the keypad onward.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasswordEntryActivity.class);
        intent.putExtra("mode", PasswordEntryActivity.MODE_REQUEST);
        return AppHost.start(intent);
    }

    private static void press(Activity a, int... keys) {
        for (int key : keys) {
            a.findViewById(key).performClick();
        }
    }

    private static void settle() throws Exception {
        // mClient is private, so the HttpUtils singleton's client is read through reflection to
        // reach its dispatcher.
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        // Polls every 50 ms, for 20000 ms at most, and stops once six polls in a row (300 ms) find
        // no calls. For example, if the last call ends between the third and fourth polls, the
        // loop stops at the ninth poll.
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            // Any running or queued call resets the count to zero. A response that starts a
            // further request therefore keeps the wait going.
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }
}
