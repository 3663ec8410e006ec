/*
 * Runs a two-way private chat between the app, which is signed in and watching a room, and a Smack
 * XMPP client logged in as the anchor against the local server started by AppHost.chatServer.
 * Messages the app sends arrive in a BlockingQueue inbox created for that client. The client's
 * reply goes through ChatManager, and the test waits for it by polling the chat's bubble list.
 * Finally the room's private-message box is opened, and its single conversation row must hold the
 * anchor's name and last message. The local enterRoom also signs in to chat before the room opens.
 */
package com.bratetix.taobaobei.module.room.privatemsg;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import static com.bratetix.taobaobei.host.RoomHost.fragment;
import static com.bratetix.taobaobei.host.RoomHost.texts;
import static com.bratetix.taobaobei.host.RoomHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Private messages inside a room: the anchor's card offers a private chat, which goes both ways over the
 * chat stand-in (the anchor played by a Smack client), and the conversation is listed in the room's message box.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateMsgFragmentTest {

    /**
     * As a new app process: the EventBus of the last test may hold a main-thread event that its ended looper never
     * ran, and would then deliver none from other threads again.
     */
    @Before
    public void newProcess() throws Exception {
        // Setting the static field to null makes the next EventBus.getDefault() call build a new
        // bus instead of reusing the previous test's bus.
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
    public void theAnchorsCardOpensAPrivateChatThatGoesBothWaysAndIsListed() throws Exception {
        AppHost.standIns();
        AppHost.chatServer();
        Activity room = enterRoom("13800000002", "10001"); // 阿北 watches 小桃
        XMPPTCPConnection xiaotao = AppHost.chatUser("1001", token("13800000001"));
        // The inbox is created before the app sends anything, so the queue is in place to receive
        // the first message.
        BlockingQueue<Message> got = AppHost.inbox(xiaotao);
        room.findViewById(R.id.anchorInfoRL).findViewById(R.id.avatarView).performClick();
        AppHost.run(1500);
        room.findViewById(R.id.extraFL).findViewById(R.id.tv_private).performClick();
        AppHost.run(1500);
        ChatFragment chat = fragment(room, ChatFragment.class);
        assertEquals("小桃", ((TextView) chat.getView().findViewById(R.id.tv_name)).getText().toString());
        ((EditText) chat.getView().findViewById(R.id.et_input)).setText("今晚几点开播？");
        chat.getView().findViewById(R.id.tv_send).performClick();
        // AppHost.next takes the next message off the queue, and its body must match the text
        // typed into the chat.
        Message mine = AppHost.next(got);
        assertEquals("今晚几点开播？", mine.getBody());

        Message answer = new Message();
        answer.setBody("八点见");
        // The reply is addressed to the JID built from 1002 and NetConfig.CHAT_SERVER, the address
        // the app's chat session receives on.
        ChatManager.getInstanceFor(xiaotao).createChat("1002@" + NetConfig.CHAT_SERVER).sendMessage(answer);
        RecyclerView bubbles = (RecyclerView) chat.getView().findViewById(R.id.rv_list);
        // Polls in 50 ms steps for up to 15 s, which is 300 rounds at most, and stops as soon as
        // two bubbles exist. If time runs out first, the assertEquals below fails.
        for (int t = 0; t < 15000 && bubbles.getChildCount() < 2; t += 50) {
            AppHost.run(50);
        }
        assertEquals(2, bubbles.getChildCount());
        // The user's own bubble, at index 0, must not show its resend marker.
        assertNotEquals(View.VISIBLE, bubbles.getChildAt(0).findViewById(R.id.v_resend).getVisibility());
        assertEquals("八点见", ((TextView) bubbles.getChildAt(1).findViewById(R.id.tv_text)).getText().toString());

        chat.getView().findViewById(R.id.iv_back).performClick();
        AppHost.run(500);
        room.findViewById(R.id.privateRL).performClick();
        AppHost.run(1500);
        PrivateMsgFragment box = fragment(room, PrivateMsgFragment.class);
        // tv_msg is tapped before the conversation list is read.
        box.getView().findViewById(R.id.tv_msg).performClick();
        AppHost.run(300);
        RecyclerView talks = (RecyclerView) box.getView().findViewById(R.id.rv_conversation);
        // Exactly one conversation is listed, the one with the anchor.
        assertEquals(1, talks.getChildCount());
        List<String> row = texts(talks.getChildAt(0));
        assertTrue(row.toString(), row.contains("小桃") && row.contains("八点见"));
    }

    private static Activity enterRoom(String mobile, String roomnumber) throws Exception {
        // The app sign-in and then the chat sign-in both come before WatchLiveActivity starts.
        AppHost.launchedBefore();
        AppHost.signIn(mobile, "123456");
        AppHost.chatSignedIn();
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), WatchLiveActivity.class).putExtra("roomnumber", roomnumber));
        // The room screen is the activity that WatchLiveActivity starts. It is taken from the
        // recorded intents within 5 s and started by hand, since Robolectric does not launch
        // started activities itself.
        Activity room = AppHost.start(AppHost.nextStarted(5000));
        AppHost.run(1500);
        return room;
    }
}
