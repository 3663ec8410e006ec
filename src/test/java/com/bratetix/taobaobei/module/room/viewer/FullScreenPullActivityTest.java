/*
 * Exercises the live room end to end. Each test signs in through the main shell, opens a room
 * through WatchLiveActivity, and acts on it with clicks, typed text, touch taps and extra
 * room-socket clients. It then reads back the message list, the overlay frames and the stub
 * backend. Waiting is done in small steps of app time: settle until HTTP calls go idle, until and
 * see polling a Check every 50 ms. phones collects every extra client so stop can close them along
 * with the app. holder lays out a RecyclerView so rows of the message list and gift panel can be
 * read or clicked.
 */
package com.bratetix.taobaobei.module.room.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.RoomFollowTipView;
import com.ksyun.media.player.KSYTextureView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Watching a room, chat, gifts, red packets, likes and following the anchor: inside the
 * live room (小桃's room 10001), joined over the room WebSocket to the in-process room server. Other
 * people in the room are other phones: plain WebSocket clients that sign in and join as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenPullActivityTest {

    /**
     * Every Phone that phone() made in the current test; each test gets a new instance and so an
     * empty list.
     */
    private final List<Phone> phones = new ArrayList<>();

    @Before
    @After
    public void stop() throws Exception {
        for (Phone p : phones) {
            p.close();
        }
        AppHost.end();
        newProcess();
    }

    @Test
    public void theRoomShowsItsAnchorViewersAndMessagesAndEndsWhenTheAnchorLeaves() throws Exception {
        Activity room = enter("13800000002", "10001"); // 阿北
        see(room, "欢迎 阿北 进入房间");
        assertEquals("小桃", text(room, R.id.tv_nick));
        assertEquals("10001", text(room, R.id.tv_roomnumber));
        assertEquals("2000", text(room, R.id.tv_totalpoint));
        assertTrue(((KSYTextureView) room.findViewById(R.id.vv_live)).isPlaying());
        // The header count is 1 with only the signed-in viewer in the room, and must become 2 once
        // the anchor's phone joins.
        assertEquals("1", text(room.findViewById(R.id.anchorInfoRL), R.id.tv_count));

        Phone anchor = phone("13800000001", "10001"); // 小桃 comes in from her phone
        see(room, "欢迎 小桃 进入房间");
        assertEquals("2", text(room.findViewById(R.id.anchorInfoRL), R.id.tv_count));

        anchor.close(); // and leaves: the show is over
        // Allows up to 15000 ms for the end-of-show view with its back-home button to appear.
        assertTrue(until(15000, new Check() {
            public boolean ok() {
                return room.findViewById(R.id.tv_backhome) != null;
            }
        }));
        assertFalse(((KSYTextureView) room.findViewById(R.id.vv_live)).isPlaying());
        room.findViewById(R.id.tv_backhome).performClick();
        assertTrue(room.isFinishing());
    }

    @Test
    public void aPublicMessageABarrageAndAJumpMessageFromAnotherRoom() throws Exception {
        Activity room = enter("13800000002", "10001");
        // The edit button opens the input first; a sent line shows as nick, full-width colon, then
        // the text.
        room.findViewById(R.id.iv_edit).performClick();
        say(room, "大家好呀");
        see(room, "阿北：大家好呀");

        // Switching to barrage mode must change the input hint to its price of 10 coins.
        room.findViewById(R.id.tv_msgtype).performClick();
        room.findViewById(R.id.tv_danmu).performClick();
        assertEquals("弹幕10金币", ((EditText) room.findViewById(R.id.et_content)).getHint().toString());
        say(room, "飞起来");
        final ViewGroup fly = (ViewGroup) room.findViewById(R.id.roomFlyMsgFL);
        assertTrue(until(15000, new Check() {
            public boolean ok() {
                return fly.getChildCount() == 1;
            }
        }));
        // Starting from 1000 coins, one barrage must leave 990 on the backend.
        assertTrue(get("w1/users?token=" + token()).contains("\"balance\":\"990\""));
        assertTrue(until(6000, new Check() { // it flies across and is gone
            public boolean ok() {
                return fly.getChildCount() == 0;
            }
        }));

        // 糖糖 sends a jump message from her room; tapping it here opens her room
        Phone other = phone("13800000003", "10003");
        // The other phone joins room 10003 and sends a sendGift message with words. It must still
        // show in this room's fly layer, and tapping it must start WatchLiveActivity for 10003.
        other.send("{\"action2\":\"sendGift\",\"giftid\":\"90\",\"giftnum\":1,\"giftwords\":\"来我房间玩\",\"touserid\":\"1003\"}");
        assertTrue(until(15000, new Check() {
            public boolean ok() {
                return fly.getChildCount() == 1;
            }
        }));
        fly.getChildAt(0).performClick();
        Intent jump = AppHost.nextStarted(1000);
        assertEquals(WatchLiveActivity.class.getName(), jump.getComponent().getClassName());
        assertEquals("10003", jump.getStringExtra("roomnumber"));
    }

    @Test
    public void aBarrageWithoutBalanceAndAMessageWhileMutedAreRefused() throws Exception {
        Activity room = enter("13800000005", "10001"); // 小新 has no balance
        room.findViewById(R.id.tv_danmu).performClick();
        say(room, "飞起来");
        see(room, "余额不足，送礼失败");
        // A refused barrage must leave the fly layer empty.
        assertEquals(0, ((ViewGroup) room.findViewById(R.id.roomFlyMsgFL)).getChildCount());

        Phone anchor = phone("13800000001", "10001");
        // A switchChat message from the anchor's phone carrying the viewer's user id mutes that
        // viewer, and the room announces it.
        anchor.send("{\"action2\":\"switchChat\",\"userid\":\"1005\"}"); // the anchor mutes 小新
        see(room, "小新 已被禁言");
        // Back in public mode, the muted viewer's message is refused and never reaches the list.
        room.findViewById(R.id.tv_pub).performClick();
        say(room, "为什么");
        see(room, "你已被禁言");
        assertFalse(rows(room).toString().contains("为什么"));
    }

    @Test
    public void aGiftIsPaidFromTheBalanceAndShownToTheRoom() throws Exception {
        Activity room = enter("13800000002", "10001");
        room.findViewById(R.id.iv_gift).performClick();
        // The gift panel must show the viewer's balance of 1000 coins.
        assertEquals("1000", text(room, R.id.tv_money));
        RecyclerView gifts = (RecyclerView) room.findViewById(R.id.rv_gifts);
        View rose = holder(gifts, 0);
        assertEquals("玫瑰", text(rose, R.id.tv_name));
        rose.performClick();
        room.findViewById(R.id.countLL).performClick();
        // Ten roses at one coin each: the balance goes from 1000 to 990 and the anchor's points
        // from 2000 to 2010.
        room.findViewById(R.id.tv_count_10).performClick();
        room.findViewById(R.id.tv_sendgift).performClick();
        see(room, "阿北送了小桃10个玫瑰");
        assertEquals("990", text(room, R.id.tv_money));
        assertEquals("2010", text(room, R.id.tv_totalpoint));
        assertEquals(View.VISIBLE, room.findViewById(R.id.giftplusLL).getVisibility()); // combo
        // The combo button repeats the last send, so one click takes another ten coins, down to
        // 980; up to 30000 ms is allowed for it.
        room.findViewById(R.id.giftplusLL).performClick();
        assertTrue(until(30000, new Check() {
            public boolean ok() {
                return "980".equals(text(room, R.id.tv_money));
            }
        }));
        String me = get("w1/users?token=" + token());
        assertTrue(me, me.contains("\"balance\":\"980\""));
    }

    @Test
    public void aGiftBeyondTheBalanceIsRefusedAndACashGiftAsksForPayment() throws Exception {
        Activity room = enter("13800000005", "10001"); // no balance
        room.findViewById(R.id.iv_gift).performClick();
        // The first gift in the panel must not be payable from a zero balance.
        holder((RecyclerView) room.findViewById(R.id.rv_gifts), 0).performClick();
        room.findViewById(R.id.tv_sendgift).performClick();
        see(room, "余额不足，送礼失败");

        // a cash-priced gift is paid for by WeChat or Alipay, which here answer unpaid
        RecyclerView gifts = (RecyclerView) room.findViewById(R.id.rv_gifts);
        // The first item of view type 3 is taken as the cash-priced gift.
        for (int i = 0; i < gifts.getAdapter().getItemCount(); i++) {
            if (gifts.getAdapter().getItemViewType(i) == 3) {
                holder(gifts, i).performClick();
                break;
            }
        }
        room.findViewById(R.id.tv_sendgift).performClick();
        // Picks WeChat in the payment dialog; the stub answers the order as unpaid. So the
        // anchor's points stay 2000 and the balance stays 0, yet the order still shows in the
        // charge list.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_wx).performClick();
        settle();
        assertEquals("支付未完成：支付渠道未开通，订单未支付", ShadowToast.getTextOfLatestToast());
        assertEquals("2000", text(room, R.id.tv_totalpoint));
        assertTrue(get("w1/users?token=" + token()).contains("\"balance\":\"0\""));
        assertTrue(get("w1/usercharge?token=" + token()).contains("gift_9"));
    }

    @Test
    public void aRedPacketIsSentFromTheGiftPanelAndGrabbed() throws Exception {
        Activity room = enter("13800000002", "10001");
        room.findViewById(R.id.iv_gift).performClick();
        RecyclerView gifts = (RecyclerView) room.findViewById(R.id.rv_gifts);
        // The first item of view type 0 opens the red packet form.
        for (int i = 0; i < gifts.getAdapter().getItemCount(); i++) {
            if (gifts.getAdapter().getItemViewType(i) == 0) {
                holder(gifts, i).performClick();
                break;
            }
        }
        AppHost.run(500);
        assertEquals("1000", text(room, R.id.tv_yue));
        ((EditText) room.findViewById(R.id.et_count)).setText("3");
        ((EditText) room.findViewById(R.id.et_total)).setText("30");
        ((EditText) room.findViewById(R.id.et_msg)).setText("恭喜发财");
        // Three packets, 30 coins in all: the balance drops from 1000 to 970 before anyone grabs.
        room.findViewById(R.id.tv_confirm).performClick();
        final ViewGroup packs = (ViewGroup) room.findViewById(R.id.redpackFL);
        assertTrue(until(15000, new Check() {
            public boolean ok() {
                return packs.getChildCount() == 1;
            }
        }));
        assertEquals("恭喜发财", text(packs, R.id.tv_content));
        assertEquals("阿北", text(packs, R.id.tv_name));
        // Opening removes the packet at once; the result view with tv_who comes only after the
        // grab is answered.
        packs.findViewById(R.id.tv_open).performClick();
        assertEquals(0, packs.getChildCount());
        assertTrue(until(15000, new Check() {
            public boolean ok() {
                return room.findViewById(R.id.tv_who) != null;
            }
        }));
        int got = Integer.parseInt(text(room, R.id.tv_num));
        // Each of the three packets holds at least 1 coin, so one packet holds at most 30 − 2 =
        // 28. The final balance is then 970 plus the amount grabbed.
        assertTrue(got >= 1 && got <= 28);
        String me = get("w1/users?token=" + token());
        assertTrue(me, me.contains("\"balance\":\"" + (970 + got) + "\""));
    }

    @Test
    public void aRedPacketMustHaveACountAnAmountOfTenAndTheBalance() throws Exception {
        Activity room = enter("13800000005", "10001"); // no balance
        room.findViewById(R.id.iv_gift).performClick();
        RecyclerView gifts = (RecyclerView) room.findViewById(R.id.rv_gifts);
        for (int i = 0; i < gifts.getAdapter().getItemCount(); i++) {
            if (gifts.getAdapter().getItemViewType(i) == 0) {
                holder(gifts, i).performClick();
                break;
            }
        }
        AppHost.run(500);
        EditText total = (EditText) room.findViewById(R.id.et_total);
        // Empty fields are refused by toast, and so are 2 packets of 5 coins in all. The short
        // total is also reset to 10, so the third confirm passes the form and fails on the zero
        // balance instead.
        room.findViewById(R.id.tv_confirm).performClick();
        assertEquals("请输入红包个数和总金额", ShadowToast.getTextOfLatestToast());
        ((EditText) room.findViewById(R.id.et_count)).setText("2");
        total.setText("5");
        room.findViewById(R.id.tv_confirm).performClick();
        assertEquals("红包总额不少于10金币", ShadowToast.getTextOfLatestToast());
        assertEquals("10", total.getText().toString());
        room.findViewById(R.id.tv_confirm).performClick();
        see(room, "余额不足，请先充值");
        assertEquals(0, ((ViewGroup) room.findViewById(R.id.redpackFL)).getChildCount());
    }

    @Test
    public void aTapOnTheVideoLikesTheAnchorWithHearts() throws Exception {
        Activity room = enter("13800000002", "10001");
        final ViewGroup hearts = (ViewGroup) room.findViewById(R.id.heartPL);
        // A tap on the touch layer likes the anchor; a message line and a floating heart in
        // heartPL must follow.
        tap(room.findViewById(R.id.touchView));
        see(room, "阿北点亮了");
        System.out.println("HEARTS " + hearts.getWidth() + "x" + hearts.getHeight() + " " + hearts.getChildCount());
        assertTrue(until(15000, new Check() {
            public boolean ok() {
                return hearts.getChildCount() > 0;
            }
        }));
        int likes = count(rows(room), "阿北点亮了");
        tap(room.findViewById(R.id.touchView)); // a second like floats a heart but adds no second line
        // After 1500 ms the number of like lines must be unchanged.
        AppHost.run(1500);
        assertEquals(likes, count(rows(room), "阿北点亮了"));
    }

    @Test
    public void theFollowButtonFollowsTheAnchorAndNoFollowTipComesAfterwards() throws Exception {
        Activity room = enter("13800000003", "10001"); // 糖糖 does not follow 小桃
        View follow = room.findViewById(R.id.anchorInfoRL).findViewById(R.id.tv_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        // After 300 ms the header follow button must be gone; a follow line must then appear and
        // the backend must record it.
        AppHost.run(300);
        assertEquals(View.GONE, follow.getVisibility());
        see(room, "糖糖：关注了主播");
        assertTrue(get("w1/users/detail/1001?token=" + token()).contains("\"is_follow\":\"1\""));
        // Past the ten-second mark no follow tip may appear, since the viewer already follows.
        AppHost.run(10500);
        assertEquals(null, room.findViewById(R.id.tv_summry));
    }

    @Test
    public void afterTenSecondsAFollowTipOffersToFollow() throws Exception {
        Activity room = enter("13800000003", "10001");
        assertEquals(null, room.findViewById(R.id.tv_summry));
        // Without a follow, the tip shows by 10500 ms. Its tv_summry text is found first, and the
        // loop climbs parents to the RoomFollowTipView holding it.
        AppHost.run(10500);
        View tip = room.findViewById(R.id.tv_summry);
        while (!(tip instanceof RoomFollowTipView)) {
            tip = (View) tip.getParent();
        }
        assertEquals("小桃", text(tip, R.id.tv_nick));
        tip.findViewById(R.id.tv_follow).performClick();
        AppHost.run(300);
        assertEquals(null, room.findViewById(R.id.tv_summry));
        assertEquals(View.GONE, room.findViewById(R.id.anchorInfoRL).findViewById(R.id.tv_follow).getVisibility());
        // Polls the backend; a failed request counts as not yet followed.
        assertTrue(until(15000, new Check() {
            public boolean ok() {
                try {
                    return get("w1/users/detail/1001?token=" + token()).contains("\"is_follow\":\"1\"");
                } catch (Exception e) {
                    return false;
                }
            }
        }));
    }

    // ---- the app's way in, and the people around -------------------------------------------------

    /** Signs in from the main shell (which loads the user and the gift list), then opens the room as a live-list tap does. */
    private static Activity enter(String mobile, String roomnumber) throws Exception {
        ShadowChoreographer.setPaused(true); // frames come with the app's clock, so animations take their time
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent watch = new Intent(RuntimeEnvironment.getApplication(), WatchLiveActivity.class);
        watch.putExtra("roomnumber", roomnumber);
        AppHost.start(watch);
        settle();
        // The room is the activity WatchLiveActivity starts within 3000 ms; the extra 1000 ms lets
        // it run before the test reads the screen.
        Activity room = AppHost.start(AppHost.nextStarted(3000));
        settle();
        AppHost.run(1000);
        return room;
    }

    /**
     * As a new app process: the EventBus of the last test may hold main-thread events that its ended
     * looper never ran, and would then deliver none again.
     */
    private static void newProcess() throws Exception {
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Fills the input and presses send; the mode picked before (public or barrage) decides how the
     * text is sent.
     */
    private static void say(Activity room, String words) {
        ((EditText) room.findViewById(R.id.et_content)).setText(words);
        room.findViewById(R.id.tv_send).performClick();
    }

    /**
     * Sends a down and an up 80 ms apart, moved by only 2 px and 1 px, straight to the view so it
     * sees a short tap.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 102, 301, 0));
    }

    private static String token() {
        return com.bratetix.taobaobei.application.base.App.getApp().getUserInfo().token;
    }

    /** Another person's phone in the room: signs in to the backend and joins over the room socket. */
    private Phone phone(String mobile, String roomnumber) throws Exception {
        // Logs in as that mobile over HTTP and takes the token from the JSON by regex. It waits
        // for the socket handshake, joins the given room and records the phone for stop. The 500
        // ms of app time afterwards lets the room react to the join.
        Matcher m = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(get("w1/users_login?username=" + mobile + "&password=123456"));
        assertTrue(m.find());
        Phone p = new Phone();
        assertTrue(p.connectBlocking());
        p.send("{\"action2\":\"into\",\"roomnumber\":\"" + roomnumber + "\",\"token\":\"" + m.group(1) + "\"}");
        phones.add(p);
        AppHost.run(500);
        return p;
    }

    private static final class Phone extends WebSocketClient {
        Phone() throws Exception {
            super(new URI("ws://127.0.0.1:" + Integer.getInteger("stub.room.port", 8081)), new Draft_17());
        }

        /**
         * The callbacks are empty; these phones only send.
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

    // ---- reading the screen -----------------------------------------------------------------------

    private interface Check {
        boolean ok();
    }

    /**
     * Checks before each 50 ms step and once more at the end, so a condition met during the last
     * step still counts. With 15000 ms that is up to 300 steps and 301 checks.
     */
    private static boolean until(long ms, Check check) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            if (check.ok()) {
                return true;
            }
            AppHost.run(50);
        }
        return check.ok();
    }

    private static void see(Activity room, String words) throws InterruptedException {
        // Waits up to 15000 ms for a message line containing the words. On failure the message
        // adds the current lines, the viewer count and the activity's finishing state.
        assertTrue(words + " not in " + rows(room) + " viewers " + text(room.findViewById(R.id.anchorInfoRL), R.id.tv_count)
                + " " + room + " " + room.isFinishing(), until(15000, shown(room, words)));
    }

    private static Check shown(final Activity room, final String words) {
        return new Check() {
            public boolean ok() {
                return rows(room).toString().contains(words);
            }
        };
    }

    /** The lines of the room's message list, as its rows show them. */
    private static List<String> rows(Activity room) {
        // Every adapter position is bound through holder, so lines scrolled out of view are read
        // too.
        RecyclerView rv = (RecyclerView) ((ViewGroup) room.findViewById(R.id.roomMsgRL)).getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(((TextView) holder(rv, i).findViewById(R.id.tv_content)).getText().toString());
        }
        return out;
    }

    private static int count(List<String> rows, String words) {
        int n = 0;
        for (String r : rows) {
            n += r.contains(words) ? 1 : 0;
        }
        return n;
    }

    /**
     * Lays the list out at 1080 px wide by up to 20000 px tall, scrolls to the position, then lays
     * it out again. That way the wanted row has a bound holder even if it lay beyond the first
     * layout.
     */
    private static View holder(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The same idle wait as in the other tests: six quiet 50 ms steps of the app's OkHttp
     * dispatcher, or 20000 ms at most.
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

    /**
     * Reads the whole body as one string from the stub HTTP port; an empty body makes Scanner.next
     * throw NoSuchElementException.
     */
    private static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + Integer.getInteger("stub.http.port", 8080) + "/" + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
