package com.bratetix.taobaobei.module.room.anchor.finish;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.room.StartShowActivity;
import com.bratetix.taobaobei.module.room.anchor.FullScreenPushActivity;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

/** After her show the anchor sees what it brought: points from gifts, new fans, viewers. */
@RunWith(RobolectricTestRunner.class)
public class FinishActivityTest {

    private static ActivityController<FullScreenPushActivity> room;
    private static final List<Viewer> phones = new ArrayList<>();

    @After
    public void end() throws Exception {
        for (Viewer v : phones) {
            v.closeBlocking();
        }
        phones.clear();
        if (room != null && !room.get().isDestroyed()) {
            room.pause().stop().destroy();
        }
        room = null;
        AppHost.end();
        settle();
    }

    /**
     * Runs what the app still posted to the main looper while it was torn down. An event left queued there
     * would be dropped with the test and leave EventBus's main-thread poster waiting for it for good.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theSummaryShowsPointsNewFansAndViewersOfTheShow() throws Exception {
        Activity live = onAir("周末唱歌", false);
        Viewer boss = new Viewer("13800000004", "10001"); // 巡管 comes in, follows her and sends a sports car
        boss.send("clientAction", "action", "add_fav");
        boss.send("sendGift", "giftid", "6", "giftnum", "1", "touserid", "1001");
        TextView viewers = (TextView) live.findViewById(R.id.anchorInfoRL).findViewById(R.id.tv_count);
        for (int i = 0; i < 100 && !("2".equals(viewers.getText().toString())
                && "2500".equals(api("w1/users?token=" + App.getApp().getUserInfo().token).getString("totalpoint"))); i++) {
            AppHost.run(100); // until she sees him come in and the server has the car
        }

        live.findViewById(R.id.iv_exit).performClick();
        Intent next = AppHost.nextStarted(2000);
        assertEquals(FinishActivity.class.getName(), next.getComponent().getClassName());
        room.pause().stop().destroy();
        Activity summary = AppHost.start(next);
        AppHost.run(1500);
        assertEquals("500", ((TextView) summary.findViewById(R.id.tv_point)).getText().toString());
        assertEquals("1", ((TextView) summary.findViewById(R.id.tv_fans)).getText().toString());
        assertEquals("2", ((TextView) summary.findViewById(R.id.tv_viewercount)).getText().toString());
        summary.findViewById(R.id.tv_backhome).performClick();
        assertTrue(summary.isFinishing());
    }

    /** Signs the anchor 小桃 in under the main shell, sets up a show and starts it; returns the live room. */
    private static Activity onAir(String title, boolean pwd) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        AppHost.start(new Intent(app, Main2Activity.class)); // the shell fetches the signed-in user
        for (int i = 0; i < 60 && TextUtils.isEmpty(App.getApp().getUserInfo().usernumber); i++) {
            AppHost.run(100);
        }
        shadowOf(app).clearNextStartedActivities();
        Activity setup = AppHost.start(new Intent(app, StartShowActivity.class));
        ((EditText) setup.findViewById(R.id.et_title)).setText(title);
        if (pwd) {
            setup.findViewById(R.id.tv_pwd).performClick();
        }
        setup.findViewById(R.id.tv_beginlive).performClick();
        AppHost.start(AppHost.nextStarted(3000));
        room = Robolectric.buildActivity(FullScreenPushActivity.class, AppHost.nextStarted(5000)).setup();
        AppHost.run(300);
        room.get().findViewById(R.id.tv_ready).performClick();
        AppHost.run(1000);
        for (int i = 0; i < 100 && !Boolean.getBoolean("app.media.fail") && !title.equals(myRoom().getString("showtitle")); i++) {
            AppHost.run(100); // until the server has started the show
        }
        return room.get();
    }

    /** The anchor's room as the server now has it. */
    private static JSONObject myRoom() throws Exception {
        return api("iumobile/apis/index.php?action=get_room_info&roomnumber=10001&token=" + App.getApp().getUserInfo().token);
    }

    private static JSONObject api(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8080/" + path).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Signs a user in on another phone; returns the token. */
    private static String token(String mobile) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/w1/users_login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + mobile + "&password=123456").getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("token");
        }
    }

    /** Another user's phone in the room: joins it on the room server and sends what the user does there. */
    private static final class Viewer extends WebSocketClient {
        private final String token;
        private final String room;

        Viewer(String mobile, String room) throws Exception {
            super(new URI("ws://127.0.0.1:8081"), new Draft_17());
            this.token = token(mobile);
            this.room = room;
            connectBlocking();
            phones.add(this);
            for (int i = 0; i < 100 && !welcomed; i++) {
                AppHost.run(100); // until the room server has let this phone in
            }
        }

        void send(String action2, String... kv) throws Exception {
            JSONObject p = new JSONObject().put("action2", action2);
            for (int i = 0; i < kv.length; i += 2) {
                p.put(kv[i], kv[i + 1]);
            }
            send(p.toString());
        }

        @Override
        public void onOpen(ServerHandshake h) {
            try {
                send("into", "roomnumber", room, "token", token);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private volatile boolean welcomed;

        @Override
        public void onMessage(String message) {
            welcomed |= message.contains("\"welcome\"");
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
