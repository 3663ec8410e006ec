/*
 * Robolectric tests of the one-to-one chat screen. With AppHost's chat server up, a Smack
 * connection signs in as the other user, sends a message that appears unread in the message centre
 * and then in the chat, and receives the reply. Without a server, sends are stored with a resend
 * mark, are read back when the chat reopens, and the marks clear on resend once the server starts.
 * A third test checks that the list ends at the newest message after older pages were loaded. The
 * helpers poll through settle and AppHost.run in 50 ms steps.
 */
package com.bratetix.taobaobei.module.message.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.db.UserDataBase;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.message.MessageActivity;
import com.bratetix.taobaobei.module.message.xml.UserInfoXML;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.largepic.LargePicActivity;
import com.bratetix.taobaobei.widget.activity.largepic.PicItem;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static com.bratetix.taobaobei.host.RoomHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One-to-one chat over the chat stand-in (prosody), the other side played by a Smack client, with the message centre's
 * conversation list; and with no chat server, what is sent is kept and shown, marked for resending.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void aMessageIsListedUnreadThenTheChatGoesBothWays() throws Exception {
        AppHost.standIns();
        // The chat server is started before sign-in, so the chat service the shell starts can
        // connect to it.
        AppHost.chatServer();
        AppHost.launchedBefore();
        signIn("13800000002"); // 阿北: the shell starts the chat service
        AppHost.chatSignedIn();
        // The other side connects as user 1001, with the token RoomHost.token returns for that
        // account's mobile.
        XMPPTCPConnection xiaotao = AppHost.chatUser("1001", token("13800000001"));
        // Everything that reaches that connection is queued here and later read with AppHost.next.
        BlockingQueue<Message> got = AppHost.inbox(xiaotao);
        // The chat is addressed to user 1002 at NetConfig.CHAT_SERVER, the account signed in
        // above.
        Chat hers = ChatManager.getInstanceFor(xiaotao).createChat("1002@" + NetConfig.CHAT_SERVER);
        hers.sendMessage(message("在吗？"));

        // the message centre lists her conversation with one unread message
        Activity centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class));
        RecyclerView talks = (RecyclerView) centre.findViewById(R.id.rv_list);
        // Waits for row 1 of the centre to show the message. Row 0 holds the system notices.
        View talk = waitForText(talks, 1, R.id.tv_content, "在吗？");
        assertEquals("小桃", ((TextView) talk.findViewById(R.id.tv_nick)).getText().toString());
        // The unread badge counts the single message sent so far.
        assertEquals("1", ((TextView) talk.findViewById(R.id.tv_unread)).getText().toString());

        talk.performClick();
        Activity chat = AppHost.start(AppHost.nextStarted(1000));
        settle();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_list);
        // In the chat the received message is row 0; the reply sent next becomes row 1.
        waitForText(list, 0, R.id.tv_text, "在吗？");
        ((EditText) chat.findViewById(R.id.et_input)).setText("你好");
        chat.findViewById(R.id.tv_send).performClick();
        // Blocks on the other side's queue until the sent message arrives.
        Message mine = AppHost.next(got);
        assertEquals("你好", mine.getBody());
        // The sent message carries the sender's nickname in the UserInfoXML extension, read by its
        // element name and namespace.
        assertEquals("阿北", ((DefaultExtensionElement) mine.getExtension(UserInfoXML.ELEMENT, UserInfoXML.NAMESPACE)).getValue("name"));
        // With the server up, the sent row shows no resend mark.
        assertNotEquals(View.VISIBLE, row(list, 1).findViewById(R.id.v_resend).getVisibility());

        hers.sendMessage(message("你也好"));
        // The second incoming message lands at position 2, after both earlier ones.
        waitForText(list, 2, R.id.tv_text, "你也好");
    }

    @Test
    public void sentMessagesAreKeptShownAndOfferResendWithoutAChatServer() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000002"); // 阿北
        Activity chat = open();
        assertEquals("小桃", ((TextView) chat.findViewById(R.id.tv_name)).getText().toString());
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_list);
        // The conversation starts empty because nothing has been stored for it yet.
        assertEquals(0, list.getAdapter().getItemCount());

        ((EditText) chat.findViewById(R.id.et_input)).setText("你好");
        chat.findViewById(R.id.tv_send).performClick();
        // The input is cleared as soon as send is clicked, before the send fails.
        assertEquals("", ((EditText) chat.findViewById(R.id.et_input)).getText().toString());
        View hello = waitForFailedSend(list, 0);
        assertEquals("你好", ((TextView) hello.findViewById(R.id.tv_text)).getText().toString());

        // a picture from the gallery is uploaded, kept, and opens large
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doll.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        }
        chat.findViewById(R.id.iv_choose).performClick();
        // The gallery pick is started for a result. receiveResult hands the file's URI back to the
        // chat as the chosen item.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        View picture = waitForFailedSend(list, 1);
        // The bubble must be at least as tall as the picture it contains.
        assertTrue(picture.findViewById(R.id.bubbleLL).getHeight() >= picture.findViewById(R.id.iv_pic).getHeight());
        picture.findViewById(R.id.bubbleLL).performClick();
        Intent large = AppHost.nextStarted(1000);
        assertEquals(LargePicActivity.class.getName(), large.getComponent().getClassName());
        // The large view receives the picked file's own path as its large image.
        assertEquals(pic.getPath(), ((PicItem) large.getSerializableExtra("picpath")).large);

        // the chat opened again reads both back from the chat database
        Activity again = open();
        RecyclerView kept = (RecyclerView) again.findViewById(R.id.rv_list);
        assertEquals("你好", ((TextView) waitForFailedSend(kept, 0).findViewById(R.id.tv_text)).getText().toString());
        waitForFailedSend(kept, 1);
        assertEquals(2, kept.getAdapter().getItemCount());

        // the chat server comes up later: the service, whose first sign-in failed, signs in then
        AppHost.chatServer();
        // Account 1002 is registered on the server's Chat with the signed-in user's token, so the
        // service's later sign-in can succeed.
        stub.server.Chat.register("1002", App.getApp().getUserInfo().token);
        AppHost.chatSignedIn();

        // both failed messages resent in quick succession are each sent
        RecyclerView online = (RecyclerView) open().findViewById(R.id.rv_list);
        // Holds the text row's resend view, so both resends can be clicked back to back, picture
        // first, and are in progress together.
        View text = waitForFailedSend(online, 0).findViewById(R.id.v_resend);
        waitForFailedSend(online, 1).findViewById(R.id.v_resend).performClick();
        text.performClick();
        // Polls until neither row shows its mark or 15000 ms have passed in 50 ms runs.
        // resendShown settles before each look.
        for (int t = 0; t < 15000 && (resendShown(online, 0) || resendShown(online, 1)); t += 50) {
            AppHost.run(50);
        }
        assertFalse(resendShown(online, 0));
        assertFalse(resendShown(online, 1));

        // switched to someone with no messages yet, what is sent is filed under that conversation
        ChatActivity chat2 = (ChatActivity) again;
        chat2.onNewIntent(new Intent().putExtra("userid", "1003").putExtra("nickname", "糖糖"));
        settle();
        ((EditText) chat2.findViewById(R.id.et_input)).setText("在吗");
        chat2.findViewById(R.id.tv_send).performClick();
        AppHost.run(2000);
        final UserDataBase db = App.getApp().getUserDB();
        final long[] ids = new long[2];
        Thread read = new Thread(new Runnable() { // the app's database refuses the main thread
            @Override
            public void run() {
                // The conversation for 1003 and the newest stored chat for 1003 (before
                // Long.MAX_VALUE, at most 10 returned) must carry the same conversation id.
                ids[0] = db.getConversationDao().findConversation("1003").id;
                ids[1] = db.getChatDao().findChat("1003", Long.MAX_VALUE, 10).get(0).conversation_id;
            }
        });
        read.start();
        // join waits for the reads, and it also makes the values the thread wrote to ids visible
        // here.
        read.join();
        assertEquals(ids[0], ids[1]);
    }

    @Test
    public void aSendAfterOlderMessagesWereLoadedShowsTheNewest() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000002"); // 阿北, with no chat server: what is sent is kept
        Activity first = open();
        // Thirty sends, run 100 ms apart; all are stored because no server is up.
        for (int i = 0; i < 30; i++) {
            ((EditText) first.findViewById(R.id.et_input)).setText("第" + i + "条");
            first.findViewById(R.id.tv_send).performClick();
            AppHost.run(100);
        }
        AppHost.run(1000);

        Activity chat = open(); // the newest page of 15
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_list);
        // The list is scrolled to the top so that the pull loads the older page.
        list.scrollToPosition(0);
        AppHost.run(300);
        AppHost.pullDown(chat.findViewById(R.id.pullView)); // pulled down at the top: the older page
        AppHost.run(2000);
        // Both pages of 15 are now loaded.
        assertEquals(30, list.getAdapter().getItemCount());

        list.scrollToPosition(29); // read down to the newest, then send
        AppHost.run(300);
        ((EditText) chat.findViewById(R.id.et_input)).setText("最新");
        chat.findViewById(R.id.tv_send).performClick();
        AppHost.run(2000);
        // The new message is position 30, the last of 31, and the list shows it as its last
        // visible row.
        assertEquals(31, list.getAdapter().getItemCount());
        assertEquals(30, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
    }

    /**
     * Settles first so the row reflects finished requests before its mark is read.
     */
    private static boolean resendShown(RecyclerView list, int position) throws Exception {
        settle();
        return row(list, position).findViewById(R.id.v_resend).getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the chat with user 1001 as a new activity through AppHost, then settles so its stored
     * messages have loaded.
     */
    private static Activity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("userid", "1001");
        intent.putExtra("nickname", "小桃");
        Activity a = AppHost.start(intent);
        settle();
        return a;
    }

    /** Her message as her app sends it: the text with her name attached. */
    private static Message message(String text) {
        // The body plus a UserInfoXML extension holding the sender's name, which the app shows as
        // the nickname.
        Message m = new Message();
        m.setBody(text);
        UserInfoXML info = new UserInfoXML();
        info.setName("小桃");
        m.addExtension(info);
        return m;
    }

    /** The row at position once its view id shows text. */
    private static View waitForText(RecyclerView list, int position, int id, String text) throws Exception {
        // t counts only the 50 ms runs and not the time spent in settle, so the whole wait can
        // take longer than 15000 ms.
        for (int t = 0; t < 15000; t += 50) {
            settle();
            // A position past the item count is skipped, and a position with no holder gives null,
            // so neither is read.
            View row = list.getAdapter().getItemCount() > position ? row(list, position) : null;
            if (row != null && text.equals(((TextView) row.findViewById(id)).getText().toString())) {
                return row;
            }
            AppHost.run(50);
        }
        throw new AssertionError("no \"" + text + "\" at " + position);
    }

    /** The row at position once it shows, after its send was tried and failed (the resend mark is up). */
    private static View waitForFailedSend(RecyclerView list, int position) throws Exception {
        for (int t = 0; t < 15000; t += 50) {
            settle();
            if (list.getAdapter().getItemCount() > position) {
                View row = row(list, position);
                // row is null when the position has no holder after layout; the loop then runs
                // again.
                if (row != null && row.findViewById(R.id.v_resend).getVisibility() == View.VISIBLE) {
                    return row;
                }
            }
            AppHost.run(50);
        }
        throw new AssertionError("no failed message at " + position);
    }

    /** Signs in from the main shell, as in the app: when the login succeeds the shell fetches the signed-in user. */
    private static void signIn(String mobile) throws Exception {
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the app until the requests it sent (and those their answers sent) are answered and shown. */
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
     * Lays the list out at 1080 by at most 1920, like the message centre test. A position without
     * a holder returns null, which the wait helpers check for.
     */
    private static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }
}
