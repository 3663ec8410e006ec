/*
 * Helpers for room tests, built on AppHost. enterRoom signs a viewer in and returns the screen the
 * room activity goes on to start, and fragment and texts read what that screen shows. http and
 * token ask the backend directly. Peer uses a token to join the same room over a WebSocket and
 * queues what it receives, so await can take messages out by their action2 value.
 */
package com.bratetix.taobaobei.host;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the room tests share: entering a live room as a signed-in viewer, finding its shown fragments and
 * texts, the backend's answers, and other people in the room played over the room server's protocol.
 */
public final class RoomHost {

    private RoomHost() {
    }

    /**
     * The returned activity is the one started from the intent WatchLiveActivity launched, not
     * WatchLiveActivity itself; the last run lets it load.
     */
    public static Activity enterRoom(String mobile, String roomnumber) throws Exception {
        AppHost.launchedBefore();
        AppHost.signIn(mobile, "123456");
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), WatchLiveActivity.class).putExtra("roomnumber", roomnumber));
        Activity room = AppHost.start(AppHost.nextStarted(5000));
        AppHost.run(1500);
        return room;
    }

    /**
     * Checks 50 times, running the app 100 between checks, and returns the first visible fragment
     * of the type; a hidden one does not count.
     */
    public static <T extends Fragment> T fragment(Activity a, Class<T> type) throws InterruptedException {
        for (int t = 0; t < 5000; t += 100) { // a fragment may wait for an answer from the stand-ins
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isVisible()) {
                    return type.cast(f);
                }
            }
            AppHost.run(100);
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // An INVISIBLE or GONE view ends the walk here, so its descendants' texts are left out
        // too.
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

    public static JsonObject http(String path) throws Exception {
        // Anything but a JSON object in the answer makes getAsJsonObject throw; the reader is
        // closed either way.
        try (InputStreamReader in = new InputStreamReader(new URL(NetConfig.HOST + path).openStream(), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    public static String token(String mobile) throws Exception {
        // An answer without a token makes get return null, and this line then throws
        // NullPointerException.
        return http("w1/users_login?username=" + mobile + "&password=123456").get("token").getAsString();
    }

    /** Another user joined to the room on the room server's protocol, as that user's app would be; keeps what it receives. */
    public static final class Peer extends WebSocketClient {
        /**
         * onMessage adds on the socket's thread while await scans and removes on the test thread,
         * which the copy-on-write list allows.
         */
        public final List<JsonObject> got = new CopyOnWriteArrayList<>();

        public Peer(String mobile, String roomnumber) throws Exception {
            super(new URI(NetConfig.ROOM_SERVER));
            connectBlocking();
            send("{\"action2\":\"into\",\"roomnumber\":\"" + roomnumber + "\",\"token\":\"" + token(mobile) + "\"}");
            // The constructor returns only after the welcome arrives, and await has already taken
            // that message out of got.
            await("welcome");
        }

        public JsonObject await(String action2) throws Exception {
            for (int i = 0; i < 200; i++) { // about 10 s of real time: the room server answers on its own threads
                for (JsonObject p : got) {
                    // Only the first match is removed; the rest stay for later calls. A message
                    // with no action2 makes get return null, and this line then throws.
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

        /**
         * Errors and closes are ignored, so a dropped connection shows only as await running out
         * of time.
         */
        @Override
        public void onError(Exception ex) {
        }
    }
}
