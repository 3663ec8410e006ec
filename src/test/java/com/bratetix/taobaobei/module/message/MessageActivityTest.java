/*
 * Robolectric tests of the message centre after signing in through the main shell. The first test
 * follows the unread notices into their list, checks which screen and extra each row opens, and
 * checks that the unread count is gone on the next visit; it then opens a system notice page. The
 * second sends a chat, finds it as a conversation row, opens it, and deletes it with a long press.
 * settle runs the app until the OkHttp client inside HttpUtils has no calls, and row forces a
 * layout so view holders exist before rows are read or clicked.
 */
package com.bratetix.taobaobei.module.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.taobaobei.module.message.chat.ChatActivity;
import com.bratetix.taobaobei.module.message.notice.NoticeListActivity;
import com.bratetix.taobaobei.module.message.sys.SysListActivity;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message centre: unread interaction notices, system notices and the chats kept on the phone. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void noticesOpenWhatTheyAreAboutAndAreThenRead() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000001"); // 小桃: 小新 followed her, 阿北 commented
        Activity centre = start(MessageActivity.class);
        TextView count = (TextView) centre.findViewById(R.id.tv_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        // Two unread notices, matching the two rows the notice list shows below.
        assertEquals("2", count.getText().toString());
        RecyclerView list = (RecyclerView) centre.findViewById(R.id.rv_list);
        // Position 0 of the centre's list is the system row, which shows the latest system notice.
        assertEquals("欢迎来到桃宝贝", text(row(list, 0), R.id.tv_content));

        centre.findViewById(R.id.noticeRL).performClick();
        Intent toNotices = AppHost.nextStarted(1000);
        assertEquals(NoticeListActivity.class.getName(), toNotices.getComponent().getClassName());
        Activity notices = AppHost.start(toNotices);
        settle();
        RecyclerView rows = (RecyclerView) notices.findViewById(R.id.rv_list);
        // The notice list is read only after settle, once its request has been answered.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("阿北", text(row(rows, 0), R.id.tv_who)); // commented on her bear
        row(rows, 0).performClick();
        Intent post = AppHost.nextStarted(1000);
        assertEquals(DynamicDetailActivity.class.getName(), post.getComponent().getClassName());
        // The comment notice opens the post, passing its id as a string extra; the follow notice
        // below opens the follower's profile through the userid extra.
        assertEquals("301", post.getStringExtra("dynamicid"));
        assertEquals("小新", text(row(rows, 1), R.id.tv_who)); // followed her
        row(rows, 1).performClick();
        Intent fan = AppHost.nextStarted(1000);
        assertEquals(UserInfoActivity.class.getName(), fan.getComponent().getClassName());
        assertEquals("1005", fan.getStringExtra("userid"));

        // read now: the centre shows no unread count
        Activity later = start(MessageActivity.class);
        // With nothing unread the count is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, later.findViewById(R.id.tv_count).getVisibility());

        // the system row lists the system notices, each a page opened with her token
        row((RecyclerView) later.findViewById(R.id.rv_list), 0).performClick();
        Intent toSys = AppHost.nextStarted(1000);
        assertEquals(SysListActivity.class.getName(), toSys.getComponent().getClassName());
        Activity sys = AppHost.start(toSys);
        settle();
        View notice = row((RecyclerView) sys.findViewById(R.id.rv_list), 0);
        assertEquals("欢迎来到桃宝贝", text(notice, R.id.tv_txt));
        notice.performClick();
        Intent page = AppHost.nextStarted(1000);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The URL is passed as the assertion message, so a failure shows what was actually opened.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains("help_page.php?userid=4&type=new&token="));
    }

    @Test
    public void aChatShowsAsAConversationThatOpensAndCanBeDeleted() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000001");
        Intent toChat = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        toChat.putExtra("userid", "1002");
        toChat.putExtra("nickname", "阿北");
        Activity chat = AppHost.start(toChat);
        settle();
        ((EditText) chat.findViewById(R.id.et_input)).setText("晚上好");
        chat.findViewById(R.id.tv_send).performClick();
        // Gives the send 2000 ms before the message centre is opened.
        AppHost.run(2000);

        Activity centre = start(MessageActivity.class);
        RecyclerView list = (RecyclerView) centre.findViewById(R.id.rv_list);
        // The conversation row arrives after the centre starts, so the list is polled until it
        // holds the system row plus this one.
        waitForRows(list, 2);
        View talk = row(list, 1);
        assertEquals("阿北", text(talk, R.id.tv_nick));
        assertEquals("晚上好", text(talk, R.id.tv_content));
        talk.performClick();
        Intent open = AppHost.nextStarted(1000);
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1002", open.getStringExtra("userid"));

        // a long press asks to delete, and lifting the finger after it opens no chat
        long down = SystemClock.uptimeMillis();
        // The down and up events share the same down time. Holding for 1000 ms in between exceeds
        // the platform's default long-press timeout.
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppHost.run(1000);
        talk.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // No intent within 300 ms shows that lifting the finger after the long press opened
        // nothing.
        assertNull(AppHost.nextStarted(300));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming the dialog removes the row from the open list.
        confirm.findViewById(R.id.tv_confirm).performClick();
        waitForRows(list, 1);
        // A newly started centre shows whether the deletion was kept, and not only removed from
        // the list already on screen.
        RecyclerView after = (RecyclerView) start(MessageActivity.class).findViewById(R.id.rv_list);
        AppHost.run(1000);
        assertEquals(1, after.getAdapter().getItemCount()); // only the system row is left
    }

    private static Activity start(Class<? extends Activity> screen) throws Exception {
        Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), screen));
        settle();
        return a;
    }

    /**
     * Polls in 50 ms runs for up to 10000 ms, counted only in those runs. The final assert reports
     * the actual count on timeout.
     */
    private static void waitForRows(RecyclerView list, int rows) throws Exception {
        for (int t = 0; t < 10000 && list.getAdapter().getItemCount() != rows; t += 50) {
            AppHost.run(50);
        }
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    /** Signs in from the main shell, as in the app: when the login succeeds the shell fetches the signed-in user. */
    private static void signIn(String mobile) throws Exception {
        // The shell must be running so that, as the app does, it fetches the signed-in user after
        // the login succeeds.
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        // Clears the launches recorded so far, so later nextStarted calls see only what the test
        // triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the app until the requests it sent (and those their answers sent) are answered and shown. */
    private static void settle() throws Exception {
        // HttpUtils keeps its OkHttpClient in the private field mClient. Reflection reads it to
        // get the dispatcher whose call counts show when requests are done.
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        // Ends after six quiet 50 ms steps in a row (300 ms with no running or queued calls) or
        // after 20000 ms in all. A new call resets the quiet count, so requests sent from answers
        // are waited for too.
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    private static View row(RecyclerView rv, int position) {
        // The list is measured exactly 1080 wide and at most 1920 high, then laid out, so holders
        // exist for the positions that fit. A position without a holder ends in a
        // NullPointerException on itemView.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
