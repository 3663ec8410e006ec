/*
 * Follows a signed-in player from the game centre into a password-protected game room. A second
 * user is on air in that room, played by a raw WebSocket client that signs in over HTTP for a
 * token, sends an into message and records the nickname in each welcome the room server sends. The
 * test later waits until that list holds the player's nickname, which shows the app really joined
 * the room. Screens are started by hand from the intents the app queues, and the password screen's
 * result is handed back to the watch screen. The static client is shared with end(), which closes
 * it, ends AppHost and drains the main looper.
 */
package com.bratetix.taobaobei.module.room.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.game.GameActivity;
import com.bratetix.taobaobei.module.main.Main1Activity;
import com.bratetix.taobaobei.module.room.PasswordEntryActivity;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the game centre into a game room: the password is asked, then the live room opens with its web game. */
@RunWith(RobolectricTestRunner.class)
public class WebGameRoomActivityTest {

    /**
     * Static so that end() can close it after a failed test too.
     */
    private static WebSocketClient anchor;

    @After
    public void end() throws Exception {
        if (anchor != null) {
            // closeBlocking waits for the close handshake, so the socket's thread is done before
            // the next test.
            anchor.closeBlocking();
            anchor = null;
        }
        AppHost.end();
        // Drains the main looper after AppHost.end(), so that events posted during teardown run
        // and are not dropped.
        settle();
    }

    @Test
    public void aPlayerEntersTheGameRoomWithItsPasswordAndGetsTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.standIns();
        AppHost.launchedBefore();
        final List<String> seen = new ArrayList<>();
        // The other user is in the room before the player signs in; inRoom returns once welcomed
        // or after about ten seconds of app time.
        anchor = inRoom("13800000003", "10003", seen); // 糖糖 is on air in her game room
        AppHost.signIn("13800000002", "123456");
        AppHost.start(new Intent(app, Main1Activity.class)); // the shell fetches the signed-in user
        // Waits up to 60 steps of 100 ms for the shell to fill in the signed-in user's number.
        for (int i = 0; i < 60 && TextUtils.isEmpty(App.getApp().getUserInfo().usernumber); i++) {
            AppHost.run(100);
        }
        // Drops the screens started so far, so that nextStarted below only sees what the game list
        // starts.
        shadowOf(app).clearNextStartedActivities();
        Activity games = AppHost.start(new Intent(app, GameActivity.class));
        AppHost.run(1500);
        RecyclerView list = (RecyclerView) games.findViewById(R.id.rv_games);
        // The view holder exists only for a row that is laid out, which the run above allows.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_play).performClick();
        // The watch screen is started from the intent the play button queued; it then starts the
        // password screen.
        Activity watch = AppHost.start(AppHost.nextStarted(1000));

        // the room has a password: it is asked first, and a wrong one is refused
        Intent ask = AppHost.nextStarted(3000);
        assertEquals(PasswordEntryActivity.class.getName(), ask.getComponent().getClassName());
        Activity pwd = AppHost.start(ask);
        // Keys 6, 6, 8, 9 make a wrong code; the screen shows a toast and stays open.
        for (int key : new int[]{R.id.tv_6, R.id.tv_6, R.id.tv_8, R.id.tv_9}) {
            pwd.findViewById(key).performClick();
        }
        pwd.findViewById(R.id.tv_ok).performClick();
        assertEquals("房间密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(!pwd.isFinishing());
        pwd.findViewById(R.id.backRL).performClick(); // clears the entry
        for (int key : new int[]{R.id.tv_6, R.id.tv_6, R.id.tv_8, R.id.tv_8}) {
            pwd.findViewById(key).performClick();
        }
        // 6688 is accepted and the screen finishes.
        pwd.findViewById(R.id.tv_ok).performClick();
        assertTrue(pwd.isFinishing());
        // Robolectric does not deliver activity results by itself, so the password screen's result
        // code is handed to the watch screen as the answer to the intent that asked.
        shadowOf(watch).receiveResult(ask, shadowOf(pwd).getResultCode(), null);

        Intent open = AppHost.nextStarted(2000);
        assertEquals(WebGameRoomActivity.class.getName(), open.getComponent().getClassName());
        Activity room = AppHost.start(open);
        // Waits up to 100 steps for the other phone to be told the player came in; the list is
        // read under its lock because the socket thread writes to it.
        for (int i = 0; i < 100; i++) {
            synchronized (seen) {
                if (seen.contains("阿北")) {
                    break; // the anchor's phone has seen the player come in
                }
            }
            AppHost.run(100);
        }
        assertEquals("10003", ((TextView) room.findViewById(R.id.tv_roomnumber)).getText().toString());
        synchronized (seen) {
            assertTrue(seen.toString(), seen.contains("阿北"));
        }
        com.tencent.smtt.sdk.WebView game = (com.tencent.smtt.sdk.WebView) room.findViewById(R.id.wv_game);
        assertEquals(View.VISIBLE, game.getVisibility());
        // The Tencent WebView wraps a platform WebView, whose shadow records the last URL loaded.
        String url = shadowOf((WebView) game.getView()).getLastLoadedUrl();
        assertTrue(url, url.contains("v2/goto_game_page?gameid=1") && url.contains("roomnumber=10003"));
    }

    /** Another phone: the user signs in there and joins the room; the nicknames welcomed in it are kept. */
    private static WebSocketClient inRoom(String mobile, final String room, final List<String> welcomed) throws Exception {
        // Signs the other user in against the local server with the shared test password, then
        // reads the token from the JSON reply.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/w1/users_login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + mobile + "&password=123456").getBytes("UTF-8"));
        }
        final String token;
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes the Scanner return the whole body as one token.
            token = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("token");
        }
        // A one-element array lets the anonymous client set the flag that the wait loop below
        // reads.
        final boolean[] in = {false};
        WebSocketClient ws = new WebSocketClient(new URI("ws://127.0.0.1:8081"), new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake h) {
                // Joins the room as soon as the socket opens, using the token from the login.
                send("{\"action2\":\"into\",\"roomnumber\":\"" + room + "\",\"token\":\"" + token + "\"}");
            }

            @Override
            public void onMessage(String message) {
                try {
                    JSONObject p = new JSONObject(message);
                    // Only welcome messages set the flag and add a nickname; other messages are
                    // parsed and ignored.
                    if ("welcome".equals(p.optString("action2"))) {
                        in[0] = true;
                        synchronized (welcomed) {
                            welcomed.add(p.optString("nickname"));
                        }
                    }
                } catch (Exception e) {
                    // A message that is not JSON is rethrown on the socket's thread.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // connectBlocking returns once the handshake has completed or failed.
        ws.connectBlocking();
        // Gives up after 100 steps of 100 ms; ws is returned even if it was never welcomed, and
        // the test's later checks fail instead.
        for (int i = 0; i < 100 && !in[0]; i++) {
            AppHost.run(100); // until the room server has let this phone in
        }
        return ws;
    }

    /**
     * Runs what the app still posted to the main looper while it was torn down. An event left queued there
     * would be dropped with the test and leave EventBus's main-thread poster waiting for it for good.
     */
    private static void settle() throws InterruptedException {
        // Five rounds of a 50 ms sleep followed by idle give worker threads time to post, and then
        // run what they posted.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
