package com.bratetix.taobaobei.module.game;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main1Activity;
import com.bratetix.taobaobei.module.personal.balance.MyBalance2Activity;
import com.bratetix.taobaobei.module.room.PasswordEntryActivity;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.util.HttpUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The game centre of the Main1 shell: the player's coins, the game rooms with their players, and its ways on. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @After
    public void end() throws Exception {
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
    public void theGameCentreShowsCoinsAndGameRoomsAndOpensARoom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.standIns();
        AppHost.launchedBefore();
        WebSocketClient tang = inRoom("13800000003", "10003"); // the game room's anchor is in
        AppHost.signIn("13800000002", "123456");
        AppHost.start(new Intent(app, Main1Activity.class)); // the shell fetches the signed-in user
        for (int i = 0; i < 60 && TextUtils.isEmpty(App.getApp().getUserInfo().balance); i++) {
            AppHost.run(100);
        }
        shadowOf(app).clearNextStartedActivities();

        Activity games = AppHost.start(new Intent(app, GameActivity.class));
        AppHost.run(1500);
        assertEquals("1000", ((TextView) games.findViewById(R.id.tv_youxibi)).getText().toString());
        RecyclerView list = (RecyclerView) games.findViewById(R.id.rv_games);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder game = list.findViewHolderForAdapterPosition(0);
        assertEquals("1", ((TextView) game.itemView.findViewById(R.id.tv_num)).getText().toString());

        game.itemView.findViewById(R.id.tv_play).performClick();
        Intent watch = AppHost.nextStarted(1000);
        assertEquals(WatchLiveActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals("10003", watch.getStringExtra("roomnumber"));
        assertEquals(1, watch.getIntExtra("mode2", 0));

        games.findViewById(R.id.iv_plus).performClick();
        assertEquals(MyBalance2Activity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
        games.findViewById(R.id.iv_entermima).performClick();
        assertEquals(PasswordEntryActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());

        // the game moved to another room: after a pull to refresh, play opens the new room
        intercept(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response r = chain.proceed(chain.request());
                if (!chain.request().url().encodedPath().contains("game/list")) {
                    return r;
                }
                String body = r.body().string().replace("\"10003\"", "\"10009\"");
                return r.newBuilder().body(ResponseBody.create(r.body().contentType(), body)).build();
            }
        });
        AppHost.pullDown(games.findViewById(R.id.pullView));
        AppHost.run(3000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_play).performClick();
        assertEquals("10009", AppHost.nextStarted(1000).getStringExtra("roomnumber"));

        // a pull to refresh that can't reach the server still ends, and the games stay
        intercept(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                throw new IOException("no network");
            }
        });
        AppHost.pullDown(games.findViewById(R.id.pullView));
        AppHost.run(3000);
        assertEquals(0f, ((View) games.findViewById(R.id.appbar).getParent()).getTranslationY(), 0f); // the content is back
        assertEquals(1, list.getAdapter().getItemCount());
        tang.closeBlocking();
    }

    /** The app's HTTP calls pass through interceptor from here on. */
    private static void intercept(Interceptor interceptor) throws Exception {
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        OkHttpClient client = (OkHttpClient) f.get(HttpUtils.getInstance());
        f.set(HttpUtils.getInstance(), client.newBuilder().addInterceptor(interceptor).build());
    }

    /** Another phone: the user signs in there and joins the room on the room server. */
    private static WebSocketClient inRoom(String mobile, final String room) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/w1/users_login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + mobile + "&password=123456").getBytes("UTF-8"));
        }
        final String token;
        try (InputStream in = c.getInputStream()) {
            token = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("token");
        }
        final boolean[] in = {false};
        WebSocketClient ws = new WebSocketClient(new URI("ws://127.0.0.1:8081"), new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake h) {
                send("{\"action2\":\"into\",\"roomnumber\":\"" + room + "\",\"token\":\"" + token + "\"}");
            }

            @Override
            public void onMessage(String message) {
                in[0] |= message.contains("\"welcome\"");
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        ws.connectBlocking();
        for (int i = 0; i < 100 && !in[0]; i++) {
            AppHost.run(100); // until the room server has let this phone in
        }
        return ws;
    }
}
