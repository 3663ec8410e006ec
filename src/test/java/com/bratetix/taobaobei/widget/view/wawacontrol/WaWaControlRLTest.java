package com.bratetix.taobaobei.widget.view.wawacontrol;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.widget.activity.largepic.LargePicActivity;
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

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J44: the claw-machine panel of a pulled room: the doll's pictures and the record strip of the room's users, and
 * the start / grab controls, which only run a local 60-second countdown (no server call in the tree).
 */
@RunWith(RobolectricTestRunner.class)
public class WaWaControlRLTest {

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
    public void theDetailRecordsAndCountdownWork() throws Exception {
        AppHost.standIns();
        Peer tang = new Peer("13800000003", "10001");
        Activity room = enterRoom("13800000002", "10001");
        View panel = room.findViewById(R.id.wawaRoomBottomRL);
        RecyclerView pictures = (RecyclerView) panel.findViewById(R.id.rv_detail);
        assertEquals(2, pictures.getChildCount()); // 皮卡丘公仔's two pictures
        pictures.getChildAt(0).performClick();
        Intent big = AppHost.nextStarted(2000);
        assertEquals(LargePicActivity.class.getName(), big.getComponent().getClassName());

        panel.findViewById(R.id.tv_success).performClick();
        AppHost.run(300);
        View records = panel.findViewById(R.id.roomRecordListRL);
        assertEquals(View.VISIBLE, records.getVisibility());
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.wawaRoomDetailRL).getVisibility());
        assertTrue(panel.findViewById(R.id.underline).getTranslationX() > 0); // moving right, under 抓中记录
        RecyclerView strip = (RecyclerView) records.findViewById(R.id.rv_users);
        for (int t = 0; t < 5000 && strip.getAdapter().getItemCount() == 0; t += 100) {
            AppHost.run(100); // the strip's list may answer after the switch
        }
        int present = strip.getAdapter().getItemCount();
        assertTrue("strip " + present, present == 1 || present == 2); // 糖糖, and 阿北 if the list came after the join

        WaWaControlRL control = (WaWaControlRL) room.findViewById(R.id.wawaControlRL);
        assertEquals("20金币/次", ((TextView) control.findViewById(R.id.tv_price)).getText().toString());
        control.findViewById(R.id.redayRL).performClick();
        AppHost.run(300);
        assertEquals(View.VISIBLE, control.findViewById(R.id.ingRL).getVisibility());
        assertEquals(View.INVISIBLE, control.findViewById(R.id.prepareRL).getVisibility());
        TextView time = (TextView) control.findViewById(R.id.tv_time);
        assertEquals("60\"", time.getText().toString());
        AppHost.run(3000);
        int left = Integer.parseInt(time.getText().toString().replace("\"", ""));
        assertTrue("left " + left, left < 60 && left > 50);

        control.findViewById(R.id.iv_zhua).performClick();
        AppHost.run(300);
        assertEquals(View.VISIBLE, control.findViewById(R.id.prepareRL).getVisibility());
        assertEquals(View.INVISIBLE, control.findViewById(R.id.ingRL).getVisibility());
        tang.close();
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
