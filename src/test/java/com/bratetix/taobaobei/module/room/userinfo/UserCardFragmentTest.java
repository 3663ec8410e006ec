/*
 * Checks the user card that opens in a live room's extra frame: a viewer's card reached by tapping
 * a chat line, the anchor's card reached from the header avatar, and the signed-in user's own
 * card. enter signs in and opens the room. A Phone joins the same room over the room socket so its
 * welcome line appears, and cardFrom finds and taps that line. Follow and report effects are
 * checked against the stub backend with get, after settle has let the app's HTTP calls finish.
 */
package com.bratetix.taobaobei.module.room.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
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
import org.robolectric.shadows.ShadowChoreographer;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user card in a live room, opened from a chat line or the anchor's avatar. */
@RunWith(RobolectricTestRunner.class)
public class UserCardFragmentTest {

    /**
     * Set only by the viewer-card test; closing it in stop takes its socket out of the room before
     * the next test.
     */
    private Phone phone;

    @Before
    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.close();
        }
        AppHost.end();
        Field f = EventBus.class.getDeclaredField("defaultInstance"); // a new app process each test
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void aViewersCardShowsTheirProfileAndFollowsReportsAndAtsThem() throws Exception {
        Activity room = enter("13800000003"); // 糖糖 watches 小桃
        phone = new Phone("13800000005"); // 小新 comes in
        View card = cardFrom(room, "欢迎 小新 进入房间");
        assertTrue(texts(card).toString(), texts(card).contains("小新"));
        assertEquals("10005", text(card, R.id.tv_haoma));
        assertEquals("+关注", text(card, R.id.tv_follow));
        assertEquals(View.VISIBLE, card.findViewById(R.id.tv_jubao).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.tv_guanli).getVisibility());

        card.findViewById(R.id.tv_follow).performClick();
        settle();
        assertEquals("已关注", text(card, R.id.tv_follow));
        // The backend, not just the button text, must show the follow; the detail is read with the
        // signed-in user's token.
        assertTrue(get("w1/users/detail/1005?token=" + token()).contains("\"is_follow\":\"1\""));
        card.findViewById(R.id.tv_jubao).performClick();
        settle();
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());

        // Tapping @ closes the card, since its report button is no longer in the room's view tree.
        // It also puts the name and a trailing space into the chat input.
        card.findViewById(R.id.tv_atta).performClick();
        AppHost.run(300);
        assertNull(room.findViewById(R.id.tv_jubao));
        assertEquals("@小新 ", ((EditText) room.findViewById(R.id.et_content)).getText().toString());
    }

    @Test
    public void theAnchorsCardFollowsThroughTheRoomAndOffersImpressionTags() throws Exception {
        Activity room = enter("13800000003");
        // The avatar inside the room header opens the anchor's card in the same extraFL frame a
        // viewer's card uses.
        room.findViewById(R.id.anchorInfoRL).findViewById(R.id.avatarView).performClick();
        settle();
        View card = room.findViewById(R.id.extraFL);
        assertTrue(texts(card).toString(), texts(card).contains("小桃"));
        assertEquals(View.VISIBLE, card.findViewById(R.id.iv_addtag).getVisibility());
        card.findViewById(R.id.tv_follow).performClick();
        AppHost.run(500);
        assertEquals("已关注", text(card, R.id.tv_follow));
        // Following from the card must also hide the follow button in the room header.
        assertEquals(View.GONE, room.findViewById(R.id.anchorInfoRL).findViewById(R.id.tv_follow).getVisibility());
        assertTrue(get("w1/users/detail/1001?token=" + token()).contains("\"is_follow\":\"1\""));

        card.findViewById(R.id.iv_addtag).performClick();
        // The tag screen must be started with the number of the room being watched.
        Intent tags = AppHost.nextStarted(1000);
        assertEquals(AddZhuBoTagActivity.class.getName(), tags.getComponent().getClassName());
        assertEquals("10001", tags.getStringExtra("roomnumber"));
    }

    @Test
    public void onMyOwnCardFollowAndPrivateChatAreRefused() throws Exception {
        Activity room = enter("13800000003");
        View card = cardFrom(room, "欢迎 糖糖 进入房间");
        assertEquals(View.GONE, card.findViewById(R.id.tv_jubao).getVisibility());
        // Both refusals show as toasts at once, before any settle, and the card is still shown
        // afterwards.
        card.findViewById(R.id.tv_follow).performClick();
        assertEquals("不能关注自己", ShadowToast.getTextOfLatestToast());
        card.findViewById(R.id.tv_private).performClick();
        assertEquals("不能私信自己", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(card.isShown());
    }

    // ----------------------------------------------------------------------------------------------

    /** Signs in from the main shell, then opens 小桃's live room as the live list does. */
    private static Activity enter(String mobile) throws Exception {
        // Choreographer frames are paused, so animations advance only as AppHost runs the app.
        ShadowChoreographer.setPaused(true);
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // WatchLiveActivity is started first; the room is whatever activity it starts within 3000
        // ms, and that intent is then started to get the room itself.
        Intent watch = new Intent(RuntimeEnvironment.getApplication(), WatchLiveActivity.class);
        watch.putExtra("roomnumber", "10001");
        AppHost.start(watch);
        settle();
        Activity room = AppHost.start(AppHost.nextStarted(3000));
        settle();
        return room;
    }

    /** Taps the chat line with these words and returns the card it opens. */
    private static View cardFrom(Activity room, String words) throws Exception {
        // The message list is the first child of roomMsgRL. The search polls every 50 ms for up to
        // 15000 ms, because the welcome line arrives over the socket some time after the phone
        // joins. The first row whose content contains the words is tapped, and the AssertionError
        // names the missing line.
        RecyclerView rv = (RecyclerView) ((ViewGroup) room.findViewById(R.id.roomMsgRL)).getChildAt(0);
        for (int t = 0; t < 15000; t += 50) {
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                View row = row(rv, i);
                if (((TextView) row.findViewById(R.id.tv_content)).getText().toString().contains(words)) {
                    row.performClick();
                    settle();
                    return room.findViewById(R.id.extraFL);
                }
            }
            AppHost.run(50);
        }
        throw new AssertionError("no line " + words);
    }

    /**
     * Lays the list out 1080 px wide and up to 20000 px tall so its rows get bound view holders; a
     * position still without a holder gives null, and reading itemView then throws.
     */
    private static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Collects every TextView's text depth-first in child order; other leaf views add nothing.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String token() {
        return App.getApp().getUserInfo().token;
    }

    /** Another viewer's phone: signs in to the backend and joins 小桃's room over the room socket. */
    private static final class Phone extends WebSocketClient {
        /**
         * Logs in over HTTP and takes the token from the JSON with a regex, failing the test if
         * there is none. connectBlocking waits for the handshake before the into message joins
         * room 10001 with that token.
         */
        Phone(String mobile) throws Exception {
            super(new URI("ws://127.0.0.1:" + Integer.getInteger("stub.room.port", 8081)), new Draft_17());
            Matcher m = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(get("w1/users_login?username=" + mobile + "&password=123456"));
            assertTrue(m.find());
            assertTrue(connectBlocking());
            send("{\"action2\":\"into\",\"roomnumber\":\"10001\",\"token\":\"" + m.group(1) + "\"}");
        }

        /**
         * The callbacks do nothing; the phone only needs to be in the room.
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
     * Same idle wait as the tag-screen test: six quiet 50 ms steps of the app's OkHttp dispatcher,
     * or 20000 ms at most.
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
     * Returns the whole body as one string; an empty body makes Scanner.next throw
     * NoSuchElementException.
     */
    private static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + Integer.getInteger("stub.http.port", 8080) + "/" + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
