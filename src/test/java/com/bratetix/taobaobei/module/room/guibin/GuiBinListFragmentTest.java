package com.bratetix.taobaobei.module.room.guibin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.widget.activity.WebActivity;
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
import static org.junit.Assert.assertTrue;

/** J36: the room's noble list shows the nobles present and leads to the six noble ranks, paid by H5 pay (which answers unpaid here). */
@RunWith(RobolectricTestRunner.class)
public class GuiBinListFragmentTest {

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
    public void theNoblesPresentAreListedAndARankIsPaidByH5() throws Exception {
        AppHost.standIns();
        Peer king = new Peer("13800000004", "10001"); // 巡管 holds the top rank
        Activity room = enterRoom("13800000002", "10001");
        View strip = room.findViewById(R.id.roomUserListRL);
        assertEquals("1", ((TextView) strip.findViewById(R.id.guibinLL).findViewById(R.id.tv_count)).getText().toString());

        strip.findViewById(R.id.guibinLL).performClick();
        AppHost.run(1500);
        GuiBinListFragment nobles = fragment(room, GuiBinListFragment.class);
        List<String> shown = texts(nobles.getView());
        assertTrue(shown.toString(), shown.contains("巡管") && !shown.contains("阿北"));

        nobles.getView().findViewById(R.id.tv_kaitong).performClick();
        Intent open = AppHost.nextStarted(3000);
        assertEquals(KaiGuiZuActivity.class.getName(), open.getComponent().getClassName());
        Activity ranks = AppHost.start(open);
        AppHost.run(1500);
        assertEquals("1000", ((TextView) ranks.findViewById(R.id.tv_shouyue)).getText().toString());
        ranks.findViewById(R.id.tv_2).performClick();
        AppHost.run(500);
        assertEquals("8000", ((TextView) ranks.findViewById(R.id.tv_shouyue)).getText().toString());
        assertEquals("立即开通", ((TextView) ranks.findViewById(R.id.tv_kaitong)).getText().toString());

        ranks.findViewById(R.id.tv_kaitong).performClick();
        AppHost.run(300);
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.tv_wx).performClick();
        Intent web = AppHost.nextStarted(2000);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        Uri url = Uri.parse(web.getStringExtra("url"));
        assertTrue(url.getPath(), url.getPath().endsWith("/w1/goto/h5pay"));
        assertEquals("weixin", url.getQueryParameter("type"));
        assertEquals("8000", url.getQueryParameter("amount"));
        assertEquals("3", url.getQueryParameter("paytype"));

        // The pay page the WebView opens answers unpaid: no rank and no coins change hands.
        String page = read(url.toString());
        assertTrue(page, page.contains("支付未完成"));
        JsonObject me = http("w1/users?token=" + token("13800000002"));
        assertEquals("1000", me.get("balance").getAsString());
        assertEquals("0", me.get("guizhu").getAsString());
        king.close();
    }

    @Test
    public void aNobleRenewsTheirRankAtTheRenewalPrice() throws Exception {
        AppHost.standIns();
        Activity room = enterRoom("13800000004", "10001");
        room.findViewById(R.id.roomUserListRL).findViewById(R.id.guibinLL).performClick();
        AppHost.run(1500);
        fragment(room, GuiBinListFragment.class).getView().findViewById(R.id.tv_kaitong).performClick();
        Activity ranks = AppHost.start(AppHost.nextStarted(3000));
        AppHost.run(1500);
        ranks.findViewById(R.id.tv_4).performClick();
        AppHost.run(500);
        assertEquals("立即开通", ((TextView) ranks.findViewById(R.id.tv_kaitong)).getText().toString());
        ranks.findViewById(R.id.tv_5).performClick();
        AppHost.run(500);
        assertEquals("立即续费", ((TextView) ranks.findViewById(R.id.tv_kaitong)).getText().toString());
        assertEquals("80000", ((TextView) ranks.findViewById(R.id.tv_xufei)).getText().toString());

        ranks.findViewById(R.id.tv_kaitong).performClick();
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ali).performClick();
        Uri url = Uri.parse(AppHost.nextStarted(2000).getStringExtra("url"));
        assertEquals("alipay", url.getQueryParameter("type"));
        assertEquals("80000", url.getQueryParameter("amount"));
        assertEquals("10004_80000", url.getQueryParameter("extra"));
    }

    private static String read(String url) throws Exception {
        try (java.util.Scanner in = new java.util.Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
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
