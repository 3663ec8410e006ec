/*
 * Drives a room screen as a signed-in user through Robolectric, while a second user, played by a
 * RoomHost Peer, sends room messages and awaits named replies. Both the UI and the server's room
 * info, fetched over HTTP, are checked. Each test starts with AppHost.standIns, enters the room,
 * and is closed by the @After hook, after the @Before hook has reset the EventBus singleton. The
 * helpers chain together: tap finds a chat row by its words and opens the sender's user card, and
 * manage goes on from the card to its manage sheet. text and chat read what a view shows, and
 * every action is followed by AppHost.run before its effect is checked.
 */
package com.bratetix.taobaobei.module.room.guanli;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.host.RoomHost.Peer;
import com.bratetix.taobaobei.module.room.extra.ForceCloseTip;
import com.bratetix.taobaobei.module.room.guanli.black.BlackListFragment;
import com.bratetix.taobaobei.module.room.userinfo.UserCardFragment;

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

/** A room admin mutes, unmutes (from the ban list), kicks and lets back a viewer through the user card's manage sheet. */
@RunWith(RobolectricTestRunner.class)
public class GuanLiFragmentTest {

    /**
     * As a new app process: the EventBus of the last test may hold a main-thread event that its ended looper never
     * ran, and would then deliver none from other threads again.
     */
    @Before
    public void newProcess() throws Exception {
        // Setting the static field to null makes the next EventBus.getDefault() call build a new
        // bus instead of handing out the one left by the previous test.
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void end() throws Exception {
        // JUnit calls this after every test, whether it passed or failed.
        AppHost.end();
    }

    @Test
    public void anAdminMutesAndKicksAViewerAndUndoesItFromTheList() throws Exception {
        AppHost.standIns();
        Peer tang = new Peer("13800000003", "10001");
        Activity room = enterRoom("13800000002", "10001"); // 阿北 is an admin of room 10001
        // The peer's message gives the signed-in user a chat row to tap, which opens the peer's
        // card.
        tang.send("{\"action2\":\"sendMessage\",\"to\":\"ALL\",\"msg\":\"大家好\"}");
        AppHost.run(1000);

        GuanLiFragment sheet = manage(room, "大家好");
        assertEquals(View.GONE, sheet.getView().findViewById(R.id.tv_close).getVisibility()); // closing is for root users
        assertEquals("设为管理员", text(sheet, R.id.tv_setadmin));
        assertEquals("禁言", text(sheet, R.id.tv_switchchat));
        // The same button mutes here and, once the peer is muted, offers the undo label asserted
        // further down.
        sheet.getView().findViewById(R.id.tv_switchchat).performClick();
        tang.await("switchChat");
        AppHost.run(1000);
        assertTrue(chat(room), chat(room).contains("糖糖 已被禁言"));
        // Read with the peer's token, blocklevel is expected to be 2 after this mute, 1 after the
        // kick below and 0 once the kick is undone from the list.
        assertEquals("2", http("iumobile/apis/index.php?action=get_room_info&roomnumber=10001&token=" + token("13800000003"))
                .get("blocklevel").getAsString());

        // A newly opened sheet for the same message already shows the undo label, so the mute
        // state is carried into each new sheet.
        sheet = manage(room, "大家好");
        assertEquals("解除禁言", text(sheet, R.id.tv_switchchat));
        sheet.getView().findViewById(R.id.tv_blocklist).performClick();
        AppHost.run(1500);
        BlackListFragment black = fragment(room, BlackListFragment.class);
        RecyclerView rows = (RecyclerView) black.getView().findViewById(R.id.rv_users);
        // Exactly one row is listed, the muted peer, and its status button undoes the mute.
        assertEquals(1, rows.getChildCount());
        assertTrue(texts(rows.getChildAt(0)).containsAll(java.util.Arrays.asList("糖糖", "解除禁言")));
        rows.getChildAt(0).findViewById(R.id.tv_status).performClick();
        tang.await("switchChat");
        AppHost.run(1000);
        assertTrue(chat(room), chat(room).contains("糖糖 已解除禁言"));
        // The list is left before the sheet is reopened, so fragment() finds the new sheet.
        black.getView().findViewById(R.id.iv_back).performClick();
        AppHost.run(300);

        sheet = manage(room, "大家好");
        sheet.getView().findViewById(R.id.tv_kick).performClick();
        // Kicking sends the peer a kickOut message with this text, and that message is awaited
        // before the server's level is read.
        assertEquals("你已被踢出该房间", tang.await("kickOut").get("msg").getAsString());
        assertEquals("1", http("iumobile/apis/index.php?action=get_room_info&roomnumber=10001&token=" + token("13800000003"))
                .get("blocklevel").getAsString());
        // The user card stays open after the kick, so it is closed by hand before the message row
        // is tapped again.
        fragment(room, UserCardFragment.class).getView().findViewById(R.id.iv_close).performClick();
        AppHost.run(300);
        sheet = manage(room, "大家好");
        sheet.getView().findViewById(R.id.tv_blocklist).performClick();
        AppHost.run(1500);
        rows = (RecyclerView) fragment(room, BlackListFragment.class).getView().findViewById(R.id.rv_users);
        // The same list now shows the kicked peer with the kick status. Tapping it lets the peer
        // back, and only the server's level confirms this; no room message is awaited.
        assertTrue(texts(rows.getChildAt(0)).containsAll(java.util.Arrays.asList("糖糖", "移出房间")));
        rows.getChildAt(0).findViewById(R.id.tv_status).performClick();
        AppHost.run(1500);
        assertEquals("0", http("iumobile/apis/index.php?action=get_room_info&roomnumber=10001&token=" + token("13800000003"))
                .get("blocklevel").getAsString());
        tang.close();
    }

    @Test
    public void onlyAnAdminManagesAndOnlyARootAdminClosesTheRoomForAll() throws Exception {
        AppHost.standIns();
        Peer bei = new Peer("13800000002", "10001"); // an admin of room 10001
        Activity room = enterRoom("13800000004", "10001"); // 巡管 is a root user, not yet an admin here
        bei.send("{\"action2\":\"sendMessage\",\"to\":\"ALL\",\"msg\":\"在吗\"}");
        AppHost.run(1000);
        tap(room, "在吗");
        UserCardFragment card = fragment(room, UserCardFragment.class);
        // Before the peer's setadmin message, the card shows the report entry and hides the manage
        // entry, which is the reverse of what manage() asserts.
        assertEquals(View.GONE, card.getView().findViewById(R.id.tv_guanli).getVisibility());
        assertEquals(View.VISIBLE, card.getView().findViewById(R.id.tv_jubao).getVisibility());
        card.getView().findViewById(R.id.iv_close).performClick();

        // After this setadmin message from the peer, manage() succeeds for the signed-in user, so
        // the card now offers the manage entry.
        bei.send("{\"action2\":\"setadmin\",\"action\":\"setadmin\",\"currentOptUid\":\"1004\"}");
        AppHost.run(1000);
        GuanLiFragment sheet = manage(room, "在吗");
        assertEquals(View.VISIBLE, sheet.getView().findViewById(R.id.tv_close).getVisibility());
        sheet.getView().findViewById(R.id.tv_close).performClick();
        // Closing the room for everyone sends the peer a sendGiftResult message whose r value
        // starts with END.
        assertTrue(bei.await("sendGiftResult").get("r").getAsString().startsWith("END"));
        AppHost.run(1000);
        Dialog closed = ShadowDialog.getLatestDialog();
        // The dialog is used as the failure message, so a failing run shows which dialog, or null,
        // was shown last.
        assertTrue(String.valueOf(closed), closed instanceof ForceCloseTip && closed.isShowing());
        // Once the room is closed, the server reports living as 0 for any signed-in user's query.
        assertEquals("0", http("iumobile/apis/index.php?action=get_room_info&roomnumber=10001&token=" + token("13800000003"))
                .get("living").getAsString());
        bei.close();
    }

    private static void tap(Activity room, String words) throws Exception {
        // The first child of roomMsgRL is taken to be the message list.
        RecyclerView messages = (RecyclerView) ((ViewGroup) room.findViewById(R.id.roomMsgRL)).getChildAt(0);
        View row = null;
        // The loop keeps the last child whose texts contain the words, so with repeated messages
        // the lowest matching row wins. If nothing matches, row stays null and performClick
        // throws, which fails the test.
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (texts(messages.getChildAt(i)).toString().contains(words)) {
                row = messages.getChildAt(i);
            }
        }
        row.performClick();
        AppHost.run(1500);
    }

    /** Taps the room message that holds the words, then the user card's manage entry. */
    private static GuanLiFragment manage(Activity room, String words) throws Exception {
        tap(room, words);
        UserCardFragment card = fragment(room, UserCardFragment.class);
        // These checks make manage usable only when the signed-in user may manage the tapped
        // sender: the manage entry is shown and the report entry is hidden.
        assertEquals(View.VISIBLE, card.getView().findViewById(R.id.tv_guanli).getVisibility());
        assertEquals(View.GONE, card.getView().findViewById(R.id.tv_jubao).getVisibility());
        card.getView().findViewById(R.id.tv_guanli).performClick();
        AppHost.run(500);
        return fragment(room, GuanLiFragment.class);
    }

    private static String text(android.support.v4.app.Fragment f, int id) {
        // The id must name a TextView inside the fragment's view, or the cast fails.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static String chat(Activity room) {
        // All texts under the message container are joined by List.toString, and the result serves
        // both as the search target and as the failure message.
        return texts(room.findViewById(R.id.roomMsgRL)).toString();
    }
}
