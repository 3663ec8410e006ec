/*
 * Checks what UserInfoActivity shows for a user id and which screens and server calls its buttons
 * lead to, after signing in through the main shell. Each step that sends a request is followed by
 * settle(), so the assertions see the answers on screen. row() lays out a RecyclerView so that its
 * view holders exist. The first test works through follow, chat, room, report and block on another
 * user's profile, then opens the profile again to read the follow state back. The second test
 * checks that the same actions are refused on the signed-in user's own profile, and that its empty
 * post list survives another profile being opened over it.
 */
package com.bratetix.taobaobei.module.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.taobaobei.module.message.chat.ChatActivity;
import com.bratetix.taobaobei.module.rank.contribu.ContributionActivity;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.util.HttpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's profile with posts and top contributors; follow, chat, enter the room, report and block. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    @After
    public void stop() throws Exception {
        // Runs after each test, whether it passed or failed, and each test calls
        // AppHost.standIns() and launchedBefore() again on its own.
        AppHost.end();
    }

    @Test
    public void theProfileFollowsChatsEntersReportsAndBlocks() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000002"); // 阿北, who follows 小桃
        // User 1001 is someone else's profile; the second test opens 1002, where every action is
        // refused as acting on oneself.
        Activity profile = open("1001");
        assertEquals("10001", text(profile, R.id.tv_number));
        assertEquals("2", text(profile, R.id.tv_fannum));
        assertEquals("已关注", text(profile, R.id.tv_follow));
        assertEquals(2, ((RecyclerView) profile.findViewById(R.id.rv_contribution)).getAdapter().getItemCount());
        profile.findViewById(R.id.contributionLL).performClick();
        // Each click that starts a screen is checked through the intent AppHost.nextStarted
        // returns, by its target class and its extras.
        Intent ranks = AppHost.nextStarted(1000);
        assertEquals(ContributionActivity.class.getName(), ranks.getComponent().getClassName());
        assertEquals("1001", ranks.getStringExtra("userid"));
        RecyclerView posts = (RecyclerView) profile.findViewById(R.id.rv_dynamic);
        // Three posts: row 0 is a live post and row 1 a picture post whose detail id is 303.
        assertEquals(3, posts.getAdapter().getItemCount());
        assertEquals("皮卡丘公仔", ((TextView) row(posts, 1).findViewById(R.id.tv_content)).getText().toString());

        // her live post opens her room, a picture post its detail
        row(posts, 0).performClick();
        Intent live = AppHost.nextStarted(1000);
        assertEquals(WatchLiveActivity.class.getName(), live.getComponent().getClassName());
        // The live post leads to room 10001, the same number the profile shows in tv_number.
        assertEquals("10001", live.getStringExtra("roomnumber"));
        row(posts, 1).performClick();
        Intent detail = AppHost.nextStarted(1000);
        assertEquals(DynamicDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("303", detail.getStringExtra("dynamicid"));

        // Tapping the label on a followed profile unfollows: after settle the label reads 关注 and
        // the fan count drops from 2 to 1.
        profile.findViewById(R.id.tv_follow).performClick();
        settle();
        assertEquals("关注", text(profile, R.id.tv_follow));
        assertEquals("1", text(profile, R.id.tv_fannum));

        profile.findViewById(R.id.tv_chat).performClick();
        Intent chat = AppHost.nextStarted(1000);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1001", chat.getStringExtra("userid"));
        assertEquals("小桃", chat.getStringExtra("nickname"));

        profile.findViewById(R.id.tv_enter).performClick();
        Intent enter = AppHost.nextStarted(1000);
        assertEquals(WatchLiveActivity.class.getName(), enter.getComponent().getClassName());
        // getIntExtra falls back to 0 when the extra is absent, so a missing mode2 fails here
        // instead of passing.
        assertEquals(4, enter.getIntExtra("mode2", 0));
        assertEquals("10001", enter.getStringExtra("roomnumber"));

        // iv_more opens a dialog holding report and block; the report's success toast must also
        // close that dialog.
        profile.findViewById(R.id.iv_more).performClick();
        Dialog op = ShadowDialog.getLatestDialog();
        op.findViewById(R.id.tv_jubao).performClick();
        settle();
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertFalse(op.isShowing());
        // Report and block both toast the same text, so the toast is reset first; otherwise the
        // block check could pass on the report's toast.
        ShadowToast.reset();
        profile.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_lahei).performClick();
        settle();
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        // The block is checked on the server itself: get() reads the blacklist over HTTP with the
        // signed-in token, without going through the app.
        String blocked = get("w1/blacklist/list?token=" + App.getApp().getUserInfo().token);
        assertTrue(blocked, blocked.contains("小桃"));

        // a later visit reads the unfollow back from the server
        Activity again = open("1001");
        assertEquals("关注", text(again, R.id.tv_follow));
        assertEquals("1", text(again, R.id.tv_fannum));
    }

    @Test
    public void onMyOwnProfileChatFollowReportAndBlockAreRefused() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000002");
        Activity me = open("1002");
        me.findViewById(R.id.tv_chat).performClick();
        assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());
        me.findViewById(R.id.tv_follow).performClick();
        assertEquals("不能关注自己", ShadowToast.getTextOfLatestToast());
        me.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_jubao).performClick();
        assertEquals("不能举报自己", ShadowToast.getTextOfLatestToast());
        me.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_lahei).performClick();
        assertEquals("不能拉黑自己", ShadowToast.getTextOfLatestToast());
        // After the four refusals and a settle, nothing may start within 200 ms.
        settle();
        assertEquals(null, AppHost.nextStarted(200));

        // another profile opened over mine, whose posts reach mine too, and closed: mine still shows its empty row
        RecyclerView posts = (RecyclerView) me.findViewById(R.id.rv_dynamic);
        open("1001").finish();
        settle();
        // The own list must still hold a single row, the empty-data placeholder, whose second
        // child carries the text.
        assertEquals(1, posts.getAdapter().getItemCount());
        assertEquals("暂无数据", ((TextView) ((ViewGroup) row(posts, 0)).getChildAt(1)).getText().toString());
    }

    private static Activity open(String userid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class);
        intent.putExtra("userid", userid);
        Activity a = AppHost.start(intent);
        // settle() runs before the activity is returned, so the profile's first loads are already
        // shown when the test reads it.
        settle();
        return a;
    }

    /** Signs in from the main shell, as in the app: when the login succeeds the shell fetches the signed-in user. */
    private static void signIn(String mobile) throws Exception {
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        // Clears the screens the shell started while signing in, so the test's nextStarted calls
        // see only what the profile starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the app until the requests it sent (and those their answers sent) are answered and shown. */
    private static void settle() throws Exception {
        // The private field mClient of the HttpUtils singleton is read by reflection to reach
        // OkHttp's dispatcher; renaming the field makes this throw NoSuchFieldException.
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        // Steps the app 50 ms at a time, counting how many steps in a row end with no running and
        // no queued call. It stops after 6 quiet steps (300 ms) or after 20000 ms (400 steps), and
        // never fails on timeout. A request sent from an answer resets the count to 0, so chained
        // requests are waited for as well.
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    private static View row(RecyclerView rv, int position) {
        // Width is exactly 1080 and height at most 1920. A row laid out beyond that height has no
        // view holder, so findViewHolderForAdapterPosition returns null and itemView throws a
        // NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String get(String path) throws Exception {
        // The delimiter "\\A" matches only at the start of input, so next() returns the whole
        // body; an empty body makes next() throw NoSuchElementException.
        try (InputStream in = new URL("http://127.0.0.1:8080/" + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
