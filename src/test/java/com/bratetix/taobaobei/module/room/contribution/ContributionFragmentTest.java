/*
 * Checks that tapping the room's point total opens a contributor board whose day tab lists a gift
 * sent moments before, whose total tab ranks senders by points, and whose follow icon both changes
 * and is recorded by the server. A second user is joined to the room over a raw WebSocket and
 * sends a gift before the tested viewer enters, so the data exists when the board loads. A fresh
 * EventBus is set before each test and the host is torn down after it. Child fragments are located
 * by type inside the board.
 */
package com.bratetix.taobaobei.module.room.contribution;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.rank.contribu.daylist.DayRankFragment;
import com.bratetix.taobaobei.module.rank.contribu.totallist.TotalRankFragment;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.util.ResBitmapCache;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;

import static com.bratetix.taobaobei.host.RoomHost.enterRoom;
import static com.bratetix.taobaobei.host.RoomHost.fragment;
import static com.bratetix.taobaobei.host.RoomHost.http;
import static com.bratetix.taobaobei.host.RoomHost.texts;
import static com.bratetix.taobaobei.host.RoomHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The room's point total opens the anchor's contributors by day, month and total, with follow toggles. */
@RunWith(RobolectricTestRunner.class)
public class ContributionFragmentTest {

    /**
     * As a new app process: the EventBus of the last test may hold a main-thread event that its ended looper never
     * ran, and would then deliver none from other threads again.
     */
    @Before
    public void newProcess() throws Exception {
        // Clearing this static field makes the next EventBus.getDefault() build a new bus instead
        // of reusing the last test's instance.
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void end() throws Exception {
        AppHost.end();
    }

    /**
     * The order matters: the peer joins and gifts before the viewer enters, so the day list
     * already holds that sender when it loads.
     */
    @Test
    public void theContributorsShowByPeriodAndCanBeFollowed() throws Exception {
        AppHost.standIns();
        // Another viewer sends the anchor 2 lollipops (5 each) now, so today's list has a sender.
        WebSocketClient tang = peer("13800000003", "10001");
        // Two gifts at five points each give the 10 that the day list must show for this sender.
        tang.send("{\"action2\":\"sendGift\",\"giftid\":\"2\",\"giftnum\":2,\"touserid\":\"1001\"}");
        Activity room = enterRoom("13800000002", "10001");

        room.findViewById(R.id.totalpointLL).performClick();
        // Lets the board's requests return and the day tab render before its texts are read.
        AppHost.run(2000);
        ContributionFragment board = fragment(room, ContributionFragment.class);
        assertEquals("积分贡献榜", ((TextView) board.getView().findViewById(R.id.tv_title)).getText().toString());
        List<String> day = texts(child(board, DayRankFragment.class).getView());
        assertTrue(day.toString(), day.contains("糖糖") && day.contains("10"));
        assertFalse(day.toString(), day.contains("巡管")); // that gift was days ago

        board.getView().findViewById(R.id.tv_total).performClick();
        AppHost.run(2000);
        RecyclerView list = (RecyclerView) child(board, TotalRankFragment.class).getView().findViewById(R.id.rv_users);
        // Expects exactly three contributors, ordered by points: 500, then 100, then 10.
        assertEquals(3, list.getChildCount());
        assertTrue(texts(list.getChildAt(0)).containsAll(java.util.Arrays.asList("巡管", "500")));
        assertTrue(texts(list.getChildAt(1)).containsAll(java.util.Arrays.asList("阿北", "100")));
        assertTrue(texts(list.getChildAt(2)).containsAll(java.util.Arrays.asList("糖糖", "10")));

        ImageView follow = (ImageView) list.getChildAt(0).findViewById(R.id.iv_status);
        // Compares bitmap identity, so the row's icon must come from ResBitmapCache for this check
        // to pass.
        assertSame(ResBitmapCache.get(R.drawable.follow_no), ((BitmapDrawable) follow.getDrawable()).getBitmap());
        follow.performClick();
        AppHost.run(1500);
        // Looks the icon up again in the first row after the follow request has had time to
        // complete.
        follow = (ImageView) list.getChildAt(0).findViewById(R.id.iv_status);
        assertSame(ResBitmapCache.get(R.drawable.follow_on), ((BitmapDrawable) follow.getDrawable()).getBitmap());
        // Confirms the follow also reached the server: the detail seen with the viewer's token
        // reports is_follow as 1.
        JsonObject xunguan = http("w1/users/detail/1004?token=" + token("13800000002"));
        assertEquals("1", xunguan.get("is_follow").getAsString());

        list.getChildAt(0).performClick();
        Intent profile = AppHost.nextStarted(3000);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        tang.close();
    }

    /**
     * Returns the first child fragment of the given type, or fails the test with a message naming
     * the type and the parent.
     */
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not in " + parent);
    }

    /** Another user joined to the room on the room server's protocol, as that user's app would be. */
    private static WebSocketClient peer(String mobile, String roomnumber) throws Exception {
        // The callbacks do nothing, because this peer only sends and ignores what the server
        // pushes back.
        WebSocketClient ws = new WebSocketClient(new URI(NetConfig.ROOM_SERVER)) {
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
        };
        // Blocks until the handshake completes, since the Java-WebSocket client rejects send on a
        // socket that is not yet open.
        ws.connectBlocking();
        ws.send("{\"action2\":\"into\",\"roomnumber\":\"" + roomnumber + "\",\"token\":\"" + token(mobile) + "\"}");
        // No reply to the join is awaited, so this pause gives the server time to seat the peer
        // before the caller sends a gift.
        Thread.sleep(300);
        return ws;
    }
}
