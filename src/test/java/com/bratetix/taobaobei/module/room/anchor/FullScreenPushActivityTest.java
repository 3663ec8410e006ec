package com.bratetix.taobaobei.module.room.anchor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.room.StartShowActivity;
import com.bratetix.taobaobei.module.room.anchor.finish.FinishActivity;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import static com.bratetix.taobaobei.host.RoomHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The anchor's live room. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenPushActivityTest {

    /** The live room, held here so that leaving it can run its teardown as the system would. */
    private static ActivityController<? extends Activity> room;

    /** The other phones of a test, closed before the stand-ins stop. */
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
    public void theAnchorGoesOnAirViewersComeAndLeavingEndsTheShow() throws Exception {
        Activity room = onAir("周末唱歌", false);
        JSONObject live = myRoom();
        assertEquals("1", live.getString("living"));
        assertEquals("周末唱歌", live.getString("showtitle"));
        assertEquals(View.GONE, room.findViewById(R.id.pwdLL).getVisibility());

        new Viewer("13800000002", "10001");
        TextView count = (TextView) room.findViewById(R.id.anchorInfoRL).findViewById(R.id.tv_count);
        for (int i = 0; i < 100 && !"2".equals(count.getText().toString()); i++) {
            AppHost.run(100);
        }
        assertEquals("2", count.getText().toString());
        assertTrue(texts(room.findViewById(R.id.roomMsgRL)).toString(), texts(room.findViewById(R.id.roomMsgRL)).toString().contains("阿北"));

        room.findViewById(R.id.iv_exit).performClick();
        Intent summary = AppHost.nextStarted(3000);
        assertEquals(FinishActivity.class.getName(), summary.getComponent().getClassName());
        FullScreenPushActivityTest.room.pause().stop().destroy();
        for (int i = 0; i < 100 && !"0".equals(myRoom().getString("living")); i++) {
            AppHost.run(100);
        }
        assertEquals("0", myRoom().getString("living"));
    }

    /** A push that cannot connect is told to the anchor; retrying starts the show. */
    @Test
    public void aPushThatCannotConnectIsToldAndRetried() throws Exception {
        Activity room;
        System.setProperty("app.media.fail", "true"); // the stand-in streamer cannot reach its server
        try {
            room = onAir("周末唱歌", false);
        } finally {
            System.clearProperty("app.media.fail");
        }
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(texts(error.getWindow().getDecorView()).contains("推流连接失败，是否重试？"));
        assertEquals("小桃的深夜电台", myRoom().getString("showtitle"));

        error.findViewById(R.id.tv_confirm).performClick();
        for (int i = 0; i < 100 && !"周末唱歌".equals(myRoom().getString("showtitle")); i++) {
            AppHost.run(100);
        }
        assertTrue(!error.isShowing());
        assertEquals("周末唱歌", myRoom().getString("showtitle"));
        assertTrue(!room.isFinishing());
    }

    /** The anchor's list of paid play items, and adding one on the editor. */
    @Test
    public void theAnchorAddsAPlayItemToHerList() throws Exception {
        Activity room = onAir("周末唱歌", false);
        room.findViewById(R.id.roombottomiconView).findViewById(R.id.iv_wan).performClick();
        AppHost.run(1500);
        assertEquals("[唱一首歌 100 点一首你想听的歌, 连麦聊天 300 陪聊十分钟]", items(room).toString());

        room.findViewById(R.id.tv_add).performClick();
        AppHost.run(500);
        ((EditText) room.findViewById(R.id.et_name)).setText("跳支舞");
        ((EditText) room.findViewById(R.id.et_balance)).setText("200");
        ((EditText) room.findViewById(R.id.et_desc)).setText("跳一支你点的舞");
        room.findViewById(R.id.tv_save).performClick();
        AppHost.run(2000);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertEquals("[唱一首歌 100 点一首你想听的歌, 连麦聊天 300 陪聊十分钟, 跳支舞 200 跳一支你点的舞]", items(room).toString());
    }

    /** An item needs a name, a price and a description before it is sent. */
    @Test
    public void aPlayItemWithoutNamePriceOrDescriptionIsNotSaved() throws Exception {
        Activity room = onAir("周末唱歌", false);
        room.findViewById(R.id.roombottomiconView).findViewById(R.id.iv_wan).performClick();
        AppHost.run(1000);
        room.findViewById(R.id.tv_add).performClick();
        AppHost.run(500);
        room.findViewById(R.id.tv_save).performClick();
        assertEquals("请输入玩法名称", ShadowToast.getTextOfLatestToast());
        ((EditText) room.findViewById(R.id.et_name)).setText("跳支舞");
        room.findViewById(R.id.tv_save).performClick();
        assertEquals("请输入价格", ShadowToast.getTextOfLatestToast());
        ((EditText) room.findViewById(R.id.et_balance)).setText("200");
        room.findViewById(R.id.tv_save).performClick();
        assertEquals("请输入玩法说明", ShadowToast.getTextOfLatestToast());
        AppHost.run(1000);
        assertEquals(2, api("iumobile/apis/index.php?action=get_room_wan&token=" + App.getApp().getUserInfo().token)
                .getJSONArray("data").length());
    }

    /** A viewer asks for a play item; accepting charges the viewer, refusing tells them and charges nothing. */
    @Test
    public void theAnchorAcceptsOneRequestAndRefusesAnother() throws Exception {
        Activity room = onAir("周末唱歌", false);
        Viewer bei = new Viewer("13800000002", "10001");
        bei.send("wan_fromuser", "userid", "601");
        Dialog ask = shown();
        assertTrue(((TextView) ask.findViewById(R.id.tv_msg)).getText().toString().startsWith("阿北 申请玩法：唱一首歌"));
        ask.findViewById(R.id.tv_confirm).performClick();
        assertEquals("主播接受了你的「唱一首歌」请求", bei.await("infoAlert").getString("msg"));
        assertEquals("900", api("w1/users?token=" + bei.token).getString("balance"));
        assertEquals("2100", api("w1/users?token=" + App.getApp().getUserInfo().token).getString("ticket"));

        bei.send("wan_fromuser", "userid", "602");
        ask = shown();
        assertTrue(((TextView) ask.findViewById(R.id.tv_msg)).getText().toString().startsWith("阿北 申请玩法：连麦聊天"));
        ask.findViewById(R.id.tv_cancel).performClick();
        assertEquals("连麦聊天", bei.await("wan_jujue").getString("title"));
        assertEquals("900", api("w1/users?token=" + bei.token).getString("balance"));
    }

    /** A PK with another live anchor: she agrees, the bar shows both sides' gifts and the winner at the end. */
    @Test
    public void theAnchorChallengesAnotherAnchorAndWinsThePK() throws Exception {
        Activity room = onAir("周末唱歌", false);
        Viewer tang = new Viewer("13800000003", "10003");
        Viewer bei = new Viewer("13800000002", "10001");
        room.findViewById(R.id.roombottomiconView).findViewById(R.id.iv_more).performClick();
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_fn_pk).performClick();
        AppHost.run(300);
        Dialog pk = ShadowDialog.getLatestDialog();
        ((EditText) pk.findViewById(R.id.et_number)).setText("10003");
        ((EditText) pk.findViewById(R.id.et_time)).setText("4");
        pk.findViewById(R.id.tv_ok).performClick();
        JSONObject asked = tang.await("pk_fromzhubo");
        assertTrue(!pk.isShowing());
        assertEquals("10001", asked.getString("faqiren"));
        assertEquals("小桃", asked.getString("faqiren_nickname"));

        tang.send("pk_agree", "faqiren", "10001", "jieshouren", "10003", "time", "4");
        View bar = room.findViewById(R.id.pkvv);
        for (int i = 0; i < 100 && bar.getVisibility() != View.VISIBLE; i++) {
            AppHost.run(100);
        }
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(texts(bar).toString(), texts(bar).containsAll(java.util.Arrays.asList("小桃", "糖糖")));

        bei.send("sendGift", "giftid", "4", "giftnum", "3", "touserid", "1001");
        shows(bar, "30");
        assertEquals("10001", tang.await("pk_end").getString("win_usernumber")); // the PK ends after its 4 s
        AppHost.run(500);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.iv_status).getVisibility());
    }

    /** The room number and time must be given; a refusal and an absent anchor are told in the room. */
    @Test
    public void aPKNeedsANumberAndATimeAndAnAnchorWhoAgrees() throws Exception {
        Activity room = onAir("周末唱歌", false);
        room.findViewById(R.id.roombottomiconView).findViewById(R.id.iv_more).performClick();
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_fn_pk).performClick();
        AppHost.run(300);
        Dialog pk = ShadowDialog.getLatestDialog();
        pk.findViewById(R.id.tv_ok).performClick();
        assertEquals("请输入对方房间号", ShadowToast.getTextOfLatestToast());
        ((EditText) pk.findViewById(R.id.et_number)).setText("10003");
        pk.findViewById(R.id.tv_ok).performClick();
        assertEquals("请输入PK时长", ShadowToast.getTextOfLatestToast());
        ((EditText) pk.findViewById(R.id.et_time)).setText("60");
        pk.findViewById(R.id.tv_ok).performClick(); // 糖糖 is not in her room
        shows(room.findViewById(R.id.roomMsgRL), "对方主播不在线");

        Viewer tang = new Viewer("13800000003", "10003");
        room.findViewById(R.id.roombottomiconView).findViewById(R.id.iv_more).performClick();
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_fn_pk).performClick();
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        tang.await("pk_fromzhubo");
        tang.send("pk_refuse", "faqiren", "10001", "jieshouren", "10003", "time", "60");
        shows(room.findViewById(R.id.roomMsgRL), "糖糖 拒绝了PK");
        assertEquals(View.INVISIBLE, room.findViewById(R.id.pkvv).getVisibility());
    }

    /** She asks a viewer from his card; he agrees, his window joins hers until she ends it. */
    @Test
    public void theAnchorAsksAViewerToCoStreamAndEndsIt() throws Exception {
        Activity room = onAir("周末唱歌", false);
        Viewer bei = new Viewer("13800000002", "10001");
        bei.send("sendMessage", "to", "ALL", "msg", "在吗");
        RecyclerView messages = (RecyclerView) ((ViewGroup) room.findViewById(R.id.roomMsgRL)).getChildAt(0);
        for (int i = 0; i < 100 && !texts(messages).toString().contains("在吗"); i++) {
            AppHost.run(100);
        }
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (texts(messages.getChildAt(i)).toString().contains("在吗")) {
                messages.getChildAt(i).performClick();
            }
        }
        AppHost.run(1500);
        room.findViewById(R.id.tv_contact).performClick();
        assertEquals("1001,|10001,|小桃", bei.update("lianmai_message"));

        // his app agrees, and on the success goes on the mic (FullScreenPullActivity.onAgreeLianMaiSuccess)
        bei.send("micOpt", "action", "lianmai_info", "usernumber", "10001", "position", "agree");
        assertEquals("", bei.update("lianmai_success"));
        bei.send("micOpt", "action", "lianmai_ann");
        assertTrue(bei.update("lianmai_user").startsWith("10002,|"));
        for (int i = 0; i < 50 && room.findViewById(R.id.tv_lianmai_close) == null; i++) {
            AppHost.run(100);
        }
        View close = room.findViewById(R.id.tv_lianmai_close);
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        assertEquals("", bei.update("lianmai_user"));
        AppHost.run(1000);
        assertEquals(null, room.findViewById(R.id.tv_lianmai_close));
    }

    // ---- the way there: the anchor signs in, sets up the show and taps "ready" ------------------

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

    /** The play items listed on the anchor's manager, as "title price description", by title. */
    private static List<String> items(Activity room) {
        RecyclerView list = (RecyclerView) room.findViewById(R.id.rv_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            out.add(((TextView) row.findViewById(R.id.tv_title)).getText() + " " + ((TextView) row.findViewById(R.id.tv_balance)).getText()
                    + " " + ((TextView) row.findViewById(R.id.tv_intr)).getText());
        }
        Collections.sort(out, Collator.getInstance(Locale.CHINA));
        return out;
    }

    /** Lets app time pass (at most 10 s) until the text is shown under the view, then checks it is. */
    private static void shows(View v, String text) throws Exception {
        for (int i = 0; i < 100 && !texts(v).contains(text); i++) {
            AppHost.run(100);
        }
        assertTrue(texts(v).toString(), texts(v).contains(text));
    }

    /** Lets app time pass (at most 10 s) until a dialog is up; returns it. */
    private static Dialog shown() throws Exception {
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            AppHost.run(100);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Another user's phone in a room: joins it on the room server and keeps what arrives. */
    private static final class Viewer extends WebSocketClient {
        final List<JSONObject> got = new ArrayList<>();
        final String token;
        private final String room;

        Viewer(String mobile, String room) throws Exception {
            super(new URI("ws://127.0.0.1:8081"), new Draft_17());
            this.token = token(mobile);
            this.room = room;
            connectBlocking();
            phones.add(this);
            await("welcome"); // the room server has let this phone in
        }

        void send(String action2, String... kv) throws Exception {
            JSONObject p = new JSONObject().put("action2", action2);
            for (int i = 0; i < kv.length; i += 2) {
                p.put(kv[i], kv[i + 1]);
            }
            send(p.toString());
        }

        /** Waits (at most 10 s of app time) for a packet of the kind to reach this phone; returns the last one. */
        JSONObject await(String action2) throws Exception {
            for (int i = 0; i < 100 && last(action2) == null; i++) {
                AppHost.run(100);
            }
            assertTrue(action2, last(action2) != null);
            return last(action2);
        }

        /** Waits (at most 10 s of app time) for a userInfoUpdate of the action; takes it and returns its data. */
        String update(String action) throws Exception {
            for (int i = 0; i < 100; i++) {
                synchronized (this) {
                    for (JSONObject p : got) {
                        if ("userInfoUpdate".equals(p.optString("action2")) && action.equals(p.optString("action"))) {
                            got.remove(p);
                            return p.getString("data");
                        }
                    }
                }
                AppHost.run(100);
            }
            throw new AssertionError("no " + action + " came");
        }

        synchronized JSONObject last(String action2) {
            for (int i = got.size() - 1; i >= 0; i--) {
                if (action2.equals(got.get(i).optString("action2"))) {
                    return got.get(i);
                }
            }
            return null;
        }

        @Override
        public void onOpen(ServerHandshake h) {
            try {
                send("into", "roomnumber", room, "token", token);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public synchronized void onMessage(String message) {
            try {
                got.add(new JSONObject(message));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
