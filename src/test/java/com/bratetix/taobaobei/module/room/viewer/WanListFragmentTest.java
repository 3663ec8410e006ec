/*
 * Plays both sides of a paid play request. The viewer's app runs as a Robolectric room screen, and
 * the anchor is a Peer in the same room that awaits the viewer's wan_toshow message and answers
 * with wan_fromshow. Each test opens the play list from the bottom bar, picks a row by its text
 * and confirms the price dialog. It then checks the outcome in the room's message list or in a
 * dialog, and reads the balance back over http with the viewer's token. The EventBus is cleared
 * before each test and AppHost.end() runs after it.
 */
package com.bratetix.taobaobei.module.room.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.host.RoomHost.Peer;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static com.bratetix.taobaobei.host.RoomHost.enterRoom;
import static com.bratetix.taobaobei.host.RoomHost.fragment;
import static com.bratetix.taobaobei.host.RoomHost.http;
import static com.bratetix.taobaobei.host.RoomHost.texts;
import static com.bratetix.taobaobei.host.RoomHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A viewer asks the anchor for one of the anchor's paid play items; the anchor accepts (paid) or refuses (nothing paid). */
@RunWith(RobolectricTestRunner.class)
public class WanListFragmentTest {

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
    public void aViewerAsksForAPlayItemAndPaysWhenTheAnchorAccepts() throws Exception {
        AppHost.standIns();
        // The anchor's peer is created before the viewer enters room 10001.
        Peer anchor = new Peer("13800000001", "10001");
        Activity room = enterRoom("13800000002", "10001");
        room.findViewById(R.id.roombottomiconView).findViewById(R.id.iv_wan).performClick();
        AppHost.run(1500);
        WanListFragment items = fragment(room, WanListFragment.class);
        RecyclerView list = (RecyclerView) items.getView().findViewById(R.id.rv_list);
        // The anchor offers two items; row() fails the test with the title it cannot find, so the
        // bare call checks that 连麦聊天 is listed.
        assertEquals(2, list.getChildCount());
        row(list, "连麦聊天");
        row(list, "唱一首歌").performClick();
        AppHost.run(300);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog shows the chosen item's price, 100 coins for this one.
        assertEquals("100金币", ((TextView) confirm.findViewById(R.id.tv_balance)).getText().toString());
        confirm.findViewById(R.id.tv_ok).performClick();
        // Waits until the anchor's peer receives a wan_toshow message and returns it as JSON; it
        // carries the item's title and the asking viewer's user id, 1002.
        JsonObject asked = anchor.await("wan_toshow");
        assertEquals("唱一首歌", asked.get("title").getAsString());
        assertEquals("1002", asked.get("userid").getAsString());

        // The anchor accepts by answering with a non-zero id, here the viewer's id; the refusal
        // test sends id 0 instead.
        anchor.send("{\"action2\":\"wan_fromshow\",\"id\":\"1002\",\"userid\":\"1002\",\"title\":\"唱一首歌\",\"money\":\"100\"}");
        AppHost.run(1500);
        assertTrue(chat(room, "主播接受了你的「唱一首歌」请求"));
        // The viewer's balance falls from 1000, the figure the refusal test reads untouched, to
        // 900 after the 100 coin item.
        assertEquals("900", http("w1/users?token=" + token("13800000002")).get("balance").getAsString());
        anchor.close();
    }

    @Test
    public void aRefusedRequestCostsNothing() throws Exception {
        AppHost.standIns();
        Peer anchor = new Peer("13800000001", "10001");
        Activity room = enterRoom("13800000002", "10001");
        room.findViewById(R.id.roombottomiconView).findViewById(R.id.iv_wan).performClick();
        AppHost.run(1500);
        RecyclerView list = (RecyclerView) fragment(room, WanListFragment.class).getView().findViewById(R.id.rv_list);
        row(list, "连麦聊天").performClick();
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        JsonObject asked = anchor.await("wan_toshow");
        // Refuses with id 0 and echoes the title and money the viewer sent, which the refusal
        // dialog then names.
        anchor.send("{\"action2\":\"wan_fromshow\",\"id\":\"0\",\"userid\":\"1002\",\"title\":\"" + asked.get("title").getAsString()
                + "\",\"money\":\"" + asked.get("money").getAsString() + "\"}");
        AppHost.run(1500);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        // The refusal dialog names the item and its 300 coin price on a second line.
        assertEquals("主播拒绝了你的请求\n玩法：连麦聊天（300金币）", ((TextView) refused.findViewById(R.id.tv_msg)).getText().toString());
        // Nothing is charged, so the balance stays at 1000.
        assertEquals("1000", http("w1/users?token=" + token("13800000002")).get("balance").getAsString());

        anchor.close();
    }

    @Test
    public void aRequestAboveTheBalanceIsAnsweredAtOnceAndNeverReachesTheAnchor() throws Exception {
        AppHost.standIns();
        Peer anchor = new Peer("13800000001", "10001");
        Activity room = enterRoom("13800000005", "10001"); // 小新 has no coins
        room.findViewById(R.id.roombottomiconView).findViewById(R.id.iv_wan).performClick();
        AppHost.run(1500);
        RecyclerView list = (RecyclerView) fragment(room, WanListFragment.class).getView().findViewById(R.id.rv_list);
        row(list, "唱一首歌").performClick();
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        AppHost.run(1500);
        // The app answers the low balance itself in the message list.
        assertTrue(chat(room, "余额不足，请先充值"));
        // Nothing the anchor's peer received may be a wan_toshow; the received text is given as
        // the failure message.
        assertTrue(anchor.got.toString(), !anchor.got.toString().contains("wan_toshow"));
        anchor.close();
    }

    private static View row(RecyclerView list, String title) {
        // Only children the RecyclerView has laid out are searched, so an item scrolled out of
        // view counts as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    /** Whether the room's message list shows the words within a few seconds; fails with what it shows. */
    private static boolean chat(Activity room, String words) throws Exception {
        View list = room.findViewById(R.id.roomMsgRL);
        // Polls up to 30 times with 100 ms of app time each, about three seconds, and stops as
        // soon as the words appear.
        for (int i = 0; i < 30 && !texts(list).toString().contains(words); i++) {
            AppHost.run(100);
        }
        // Takes the first child of the message area as the row list, only to report its row count;
        // the cast throws if that child is not a ViewGroup.
        ViewGroup rv = (ViewGroup) ((ViewGroup) list).getChildAt(0);
        // On failure the message shows the area's texts, visibility, row count and isShown; on
        // success the method returns true, so a caller's assertTrue never fails on its own.
        assertTrue(texts(list) + " visibility " + list.getVisibility() + " rows " + rv.getChildCount() + " " + list.isShown(),
                texts(list).toString().contains(words));
        return true;
    }
}
