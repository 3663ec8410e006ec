package com.bratetix.taobaobei.module.room.extra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J41: the anchor asks a viewer to co-stream; the viewer agrees, goes on the mic in a small window, and closes it.
 * The anchor's side is in FullScreenPushActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class LianMaiRequestDialogTest {

    /**
     * As a new app process: the EventBus of the last test may hold a main-thread event that its ended looper never
     * ran, and would then deliver none from other threads again.
     */
    @Before
    public void newProcess() throws Exception {
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void end() throws Exception {
        AppHost.end();
    }

    @Test
    public void aViewerAgreesToCoStreamAndEndsIt() throws Exception {
        AppHost.standIns();
        Peer anchor = new Peer("13800000001", "10001");
        Activity room = enterRoom("13800000002", "10001");
        anchor.send("{\"action2\":\"micOpt\",\"action\":\"lianmai_apply\",\"usernumber\":\"10002\"}");
        AppHost.run(1000);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(ask), ask instanceof LianMaiRequestDialog && ask.isShowing());
        assertTrue(texts(ask.getWindow().getDecorView()).toString(), texts(ask.getWindow().getDecorView()).toString().contains("小桃"));

        ask.findViewById(R.id.tv_confirm).performClick();
        // the success reaches the viewer's app, which goes on the mic; the anchor's app is told who is on
        JsonObject on = anchor.await("userInfoUpdate");
        assertEquals("lianmai_user", on.get("action").getAsString());
        assertTrue(on.get("data").getAsString(), on.get("data").getAsString().startsWith("10002,|"));
        AppHost.run(2000);
        View close = room.findViewById(R.id.tv_lianmai_close);
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        JsonObject off = anchor.await("userInfoUpdate");
        assertEquals("lianmai_user", off.get("action").getAsString());
        assertEquals("", off.get("data").getAsString());
        AppHost.run(1000);
        assertNull(room.findViewById(R.id.tv_lianmai_close));
        anchor.close();
    }

    @Test
    public void aViewerWhoDeclinesStaysOffTheMic() throws Exception {
        AppHost.standIns();
        Peer anchor = new Peer("13800000001", "10001");
        Activity room = enterRoom("13800000002", "10001");
        anchor.send("{\"action2\":\"micOpt\",\"action\":\"lianmai_apply\",\"usernumber\":\"10002\"}");
        AppHost.run(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals("阿北 拒绝了连麦", anchor.await("infoAlert").get("msg").getAsString());
        AppHost.run(500);
        assertNull(room.findViewById(R.id.tv_lianmai_close));
        anchor.close();
    }

    private static Activity enterRoom(String mobile, String roomnumber) throws Exception {
        AppHost.launchedBefore();
        AppHost.signIn(mobile, "123456");
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), WatchLiveActivity.class).putExtra("roomnumber", roomnumber));
        Activity room = AppHost.start(AppHost.nextStarted(5000));
        AppHost.run(1500);
        return room;
    }

    private static <T extends Fragment> T fragment(Activity a, Class<T> type) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static JsonObject http(String path) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new URL(NetConfig.HOST + path).openStream(), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static String token(String mobile) throws Exception {
        return http("w1/users_login?username=" + mobile + "&password=123456").get("token").getAsString();
    }

    /** Another user joined to the room on the room server's protocol, as that user's app would be; keeps what it receives. */
    private static final class Peer extends WebSocketClient {
        final List<JsonObject> got = new CopyOnWriteArrayList<>();

        Peer(String mobile, String roomnumber) throws Exception {
            super(new URI(NetConfig.ROOM_SERVER));
            connectBlocking();
            send("{\"action2\":\"into\",\"roomnumber\":\"" + roomnumber + "\",\"token\":\"" + token(mobile) + "\"}");
            await("welcome");
        }

        JsonObject await(String action2) throws Exception {
            for (int i = 0; i < 60; i++) {
                for (JsonObject p : got) {
                    if (action2.equals(p.get("action2").getAsString())) {
                        got.remove(p);
                        return p;
                    }
                }
                AppHost.run(100);
            }
            throw new AssertionError("no " + action2 + " came, only " + got);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            got.add(JsonParser.parseString(message).getAsJsonObject());
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
