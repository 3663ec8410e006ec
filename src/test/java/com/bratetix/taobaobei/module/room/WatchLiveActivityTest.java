/*
 * Checks which screen WatchLiveActivity hands over to: the full-screen viewer, the rest room, the
 * video room or the password keypad. It also covers the pay dialog, the mute warning and the
 * refusal of a kicked user. Each test signs in through signIn and opens a room through open, which
 * waits for HTTP calls to finish. The test then reads the next started intent, the latest toast or
 * the latest dialog. Anchor is a WebSocket client that logs in over HTTP and joins a room over the
 * socket, so the test can send room actions that change what the app then finds. stop() closes
 * that client, ends AppHost and resets EventBus before and after every test.
 */
package com.bratetix.taobaobei.module.room;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.room.viewer.FullScreenPullActivity;
import com.bratetix.taobaobei.module.room.viewer.RestRoomActivity;
import com.bratetix.taobaobei.module.room.viewer.VideoRoomActivity;
import com.bratetix.taobaobei.pojo.room.RoomInfo;
import com.bratetix.taobaobei.util.HttpUtils;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening a room checks who may enter and how, then hands over to the screen that fits the room. */
@RunWith(RobolectricTestRunner.class)
public class WatchLiveActivityTest {

    /**
     * Only the pay test sets this. It is kept in a field so that stop() can close the socket even
     * when an assertion fails.
     */
    private Anchor anchor;

    @Before
    @After
    public void stop() throws Exception {
        if (anchor != null) {
            anchor.close();
        }
        AppHost.end();
        // Nulling the static default bus makes EventBus.getDefault() build a fresh one.
        // Subscribers left from an earlier test then get no events.
        Field f = EventBus.class.getDeclaredField("defaultInstance"); // a new app process each test
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void aLiveRoomOpensTheFullScreenViewer() throws Exception {
        signIn("13800000002");
        // A mode2 of 0 opens the room without any mode2 extra, as the live lists do.
        Activity watch = open("10001", 0);
        Intent next = AppHost.nextStarted(1000);
        assertEquals(FullScreenPullActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10001", next.getStringExtra("roomnumber"));
        RoomInfo info = (RoomInfo) next.getSerializableExtra("roominfo");
        assertEquals("小桃", info.nickname);
        assertEquals("1", info.isfav);
        assertTrue(watch.isFinishing());
    }

    @Test
    public void aRoomNotLiveOpensTheRestRoomAndAPostVideoTheVideoRoom() throws Exception {
        signIn("13800000002");
        Activity rest = open("10005", 0); // 小新 is not on air
        assertEquals(RestRoomActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
        assertTrue(rest.isFinishing());
        // Same room as above, but the video mode sends it to VideoRoomActivity instead of the rest
        // room.
        open("10005", WatchLiveActivity.MODE2_VIDEO);
        assertEquals(VideoRoomActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
    }

    @Test
    public void aPasswordRoomAsksForItsCodeFirst() throws Exception {
        signIn("13800000002");
        Activity watch = open("10003", 0); // 糖糖's room has a password
        // The for-result record shows the keypad was started with startActivityForResult; its
        // request code is asserted to be 16.
        ShadowActivity.IntentForResult asked = shadowOf(watch).getNextStartedActivityForResult();
        assertEquals(PasswordEntryActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(16, asked.requestCode);
        // The AppHost queue holds that same keypad intent and then nothing more, so no room screen
        // was started next to it.
        assertEquals(asked.intent, AppHost.nextStarted(300)); // the keypad only, no room yet
        assertNull(AppHost.nextStarted(300));

        Activity keypad = AppHost.start(asked.intent);
        // 1234 is a wrong code: a toast is shown and the keypad stays open for another try.
        press(keypad, R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_ok);
        assertEquals("房间密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(keypad.isFinishing());
        // The second try reuses the same keypad. After backRL and 6688 it finishes with RESULT_OK.
        press(keypad, R.id.backRL, R.id.tv_6, R.id.tv_6, R.id.tv_8, R.id.tv_8, R.id.tv_ok);
        assertTrue(keypad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());

        // Robolectric does not pass the keypad's result back by itself, so it is delivered to the
        // room screen by hand, with no data intent.
        shadowOf(watch).receiveResult(asked.intent, Activity.RESULT_OK, null);
        AppHost.run(300);
        assertEquals(FullScreenPullActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());

        // leaving the keypad without the code leaves the room too
        Activity again = open("10003", 0);
        ShadowActivity.IntentForResult second = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(second.intent, AppHost.nextStarted(300));
        // A cancelled keypad makes the room screen finish and start nothing.
        shadowOf(again).receiveResult(second.intent, Activity.RESULT_CANCELED, null);
        assertTrue(again.isFinishing());
        assertNull(AppHost.nextStarted(300));
    }

    @Test
    public void aPayRoomAsksToPayAMutedUserIsWarnedAndAKickedUserIsRefused() throws Exception {
        signIn("13800000002");
        anchor = new Anchor("13800000001", "10001"); // 小桃 on her phone turns on pay per minute
        anchor.send("{\"action2\":\"begin_pay_mode\"}");
        // Gives the server time to apply pay mode before the viewer opens the room.
        AppHost.run(500);

        Activity watch = open("10001", 0);
        Dialog pay = ShadowDialog.getLatestDialog();
        assertEquals("该房间为付费房间，每分钟5金币", ((TextView) pay.findViewById(R.id.tv_tip)).getText().toString());
        // Cancelling the pay dialog closes the room screen without starting the viewer. The
        // confirm path is tried on a second open.
        pay.findViewById(R.id.tv_cancel).performClick();
        assertTrue(watch.isFinishing());
        assertNull(AppHost.nextStarted(300));
        open("10001", 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(FullScreenPullActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());

        // Pay mode is ended first, so the next open meets no pay dialog and only the mute applies;
        // a muted user still gets in.
        anchor.send("{\"action2\":\"end_pay_mode\"}");
        anchor.send("{\"action2\":\"switchChat\",\"userid\":\"1002\"}"); // mutes 阿北
        AppHost.run(500);
        open("10001", 0);
        assertEquals("你已被禁言", ShadowToast.getTextOfLatestToast());
        assertEquals(FullScreenPullActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());

        anchor.send("{\"action2\":\"kickOut\",\"userid\":\"1002\"}"); // and sends him out
        AppHost.run(500);
        // After the kick, the room screen shows a toast, finishes and opens nothing.
        Activity kicked = open("10001", 0);
        assertEquals("你已被踢出该房间", ShadowToast.getTextOfLatestToast());
        assertTrue(kicked.isFinishing());
        assertNull(AppHost.nextStarted(300));
    }

    // ----------------------------------------------------------------------------------------------

    /** Signs in from the main shell, which then loads the signed-in user. */
    private static void signIn(String mobile) throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        // Clears what the main shell started, so the tests' nextStarted checks see only intents
        // from opening a room.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Opens a room as the live lists and profiles do. */
    private static Activity open(String roomnumber, int mode2) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchLiveActivity.class);
        intent.putExtra("roomnumber", roomnumber);
        // The extra is added only when mode2 is not zero, so 0 means the intent carries no mode2
        // at all.
        if (mode2 != 0) {
            intent.putExtra("mode2", mode2);
        }
        Activity a = AppHost.start(intent);
        // Waits for the room lookup to be answered before the caller inspects toasts, dialogs or
        // started intents.
        settle();
        return a;
    }

    private static void press(Activity a, int... keys) {
        for (int key : keys) {
            a.findViewById(key).performClick();
        }
    }

    /** The anchor's phone in her room: signs in to the backend and joins over the room socket. */
    private static final class Anchor extends WebSocketClient {
        Anchor(String mobile, String roomnumber) throws Exception {
            // The port comes from a system property and defaults to 8081. Draft_17 is the
            // java_websocket handshake draft this client uses.
            super(new URI("ws://127.0.0.1:" + Integer.getInteger("stub.room.port", 8081)), new Draft_17());
            // The regex captures the token value from the login response; the test fails right
            // there if no token is found.
            Matcher m = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(get("w1/users_login?username=" + mobile + "&password=123456"));
            assertTrue(m.find());
            // connectBlocking waits for the handshake and returns true once the socket is open, so
            // the send on the next line has a live connection.
            assertTrue(connectBlocking());
            send("{\"action2\":\"into\",\"roomnumber\":\"" + roomnumber + "\",\"token\":\"" + m.group(1) + "\"}");
        }

        /**
         * The callbacks are empty: the anchor only sends actions and ignores whatever the room
         * server returns.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    /**
     * Same wait as in the keypad test: 50 ms polls of the OkHttp dispatcher, stopping after six
     * quiet polls in a row or 20000 ms.
     */
    private static void settle() throws Exception {
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    private static String get(String path) throws Exception {
        // The HTTP port comes from a system property and defaults to 8080. try-with-resources
        // closes the stream after the body is read.
        try (InputStream in = new URL("http://127.0.0.1:" + Integer.getInteger("stub.http.port", 8080) + "/" + path).openStream()) {
            // With the \A delimiter, next() returns the whole body as one token. An empty body
            // makes next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
