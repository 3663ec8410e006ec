/*
 * Drives the post detail screen against the backend. Each step taps or types on the activity, then
 * settle runs the app until its HTTP client has no calls left. The asserts read the screen, the
 * intents it started or, for deletions, the server's own comment list. open starts the detail for
 * a post id, signIn signs in from the main shell first, and row lays a list out so a given
 * position has a bound row view.
 */
package com.bratetix.taobaobei.module.dynamic.detail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.largepic.LargePicActivity;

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

/** A post with its likers and comments; unlike, comment, delete my comment; a video post plays. */
@RunWith(RobolectricTestRunner.class)
public class DynamicDetailActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void aPostShowsLikesAndCommentsThatTheReaderChanges() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000002"); // 阿北 liked and commented on 小桃's bear
        Activity post = open("301");
        // Both lists are kept for the whole test, and their adapter counts are read again after
        // each change.
        RecyclerView likers = (RecyclerView) post.findViewById(R.id.rv_liker);
        RecyclerView comments = (RecyclerView) post.findViewById(R.id.rv_comments);
        assertEquals("今天抓到的小熊，可爱吧", text(post, R.id.tv_content));
        assertEquals(View.VISIBLE, post.findViewById(R.id.iv_img2).getVisibility());
        assertEquals("1", text(post, R.id.tv_like_count));
        assertEquals(1, likers.getAdapter().getItemCount());
        assertEquals(1, comments.getAdapter().getItemCount());
        assertEquals("好可爱！", text(row(comments, 0), R.id.tv_comment));

        post.findViewById(R.id.iv_like).performClick(); // he liked it: this takes the like back
        settle();
        assertEquals("0", text(post, R.id.tv_like_count));
        assertEquals(0, likers.getAdapter().getItemCount());

        ((EditText) post.findViewById(R.id.et_comment)).setText("想要同款");
        post.findViewById(R.id.tv_publish).performClick();
        settle();
        assertEquals("", text(post, R.id.et_comment));
        assertEquals(2, comments.getAdapter().getItemCount());
        // The new comment takes position 0, so comments are listed newest first.
        assertEquals("想要同款", text(row(comments, 0), R.id.tv_comment));

        // his own comment asks before it goes
        row(comments, 1).performClick();
        // Row 1 now holds the comment that was there before, the one the reader made earlier; the
        // tap opens a confirm dialog, caught as the latest one.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定删除这条评论吗？", ((TextView) confirm.findViewById(R.id.tv_tip)).getText().toString());
        confirm.findViewById(R.id.tv_confirm).performClick();
        settle();
        assertEquals(1, comments.getAdapter().getItemCount());
        // The server's list is read directly, so the delete is checked on the backend and not only
        // on screen.
        String left = get("w1/comment/list/post/301?page=0&num=15");
        assertTrue(left, left.contains("想要同款"));
        assertFalse(left, left.contains("好可爱！"));

        post.findViewById(R.id.iv_img2).performClick();
        Intent large = AppHost.nextStarted(1000);
        assertEquals(LargePicActivity.class.getName(), large.getComponent().getClassName());
        // Positions are zero-based: the second picture, iv_img2, opens the viewer at 1.
        assertEquals(1, large.getIntExtra("position", -1));
        post.findViewById(R.id.userRL).performClick();
        Intent author = AppHost.nextStarted(1000);
        assertEquals(UserInfoActivity.class.getName(), author.getComponent().getClassName());
        assertEquals("1001", author.getStringExtra("userid"));

        // a video post shows its cover and plays in the room's video player
        Activity video = open("302");
        assertEquals(View.VISIBLE, video.findViewById(R.id.picRL).getVisibility());
        assertEquals("上传视频", text(video, R.id.tv_type));
        video.findViewById(R.id.iv_video).performClick();
        Intent play = AppHost.nextStarted(1000);
        assertEquals(WatchLiveActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra("mode2", 0));
        assertTrue(play.getStringExtra("videopath"), play.getStringExtra("videopath").endsWith("static_data/video/302.mp4"));
        assertEquals("10003", play.getStringExtra("roomnumber"));
    }

    @Test
    public void anEmptyCommentIsNotSentAndAMissingPostCloses() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000002");
        Activity post = open("301");
        // Tapping publish with an empty box shows a toast at once, and the count after settle
        // shows that no comment was added.
        post.findViewById(R.id.tv_publish).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(1, ((RecyclerView) post.findViewById(R.id.rv_comments)).getAdapter().getItemCount());

        // An unknown id gets a toast, and the screen closes once the server's answer is in.
        Activity gone = open("999");
        assertEquals("动态不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(gone.isFinishing());
    }

    /**
     * Returns after settle, so the post and its lists are loaded when callers read them.
     */
    private static Activity open(String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicDetailActivity.class);
        intent.putExtra("dynamicid", id);
        Activity a = AppHost.start(intent);
        settle();
        return a;
    }

    /** Signs in from the main shell, as in the app: when the login succeeds the shell fetches the signed-in user. */
    private static void signIn(String mobile) throws Exception {
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        // Drops the intents the shell started while signing in, so the next nextStarted in a test
        // sees only what its own tap started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the app until the requests it sent (and those their answers sent) are answered and shown. */
    private static void settle() throws Exception {
        // mClient is private, so it is read by reflection to reach the OkHttp Dispatcher that
        // counts running and queued calls; calls sent through any other client go unseen.
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        // Stops after six checks in a row with no calls in flight, which is 300 of app time, or
        // after 20000 in all. A call that ends at 200 and whose answer sends another at 250 resets
        // the count to 0, so chained requests are waited for too.
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    private static View row(RecyclerView rv, int position) {
        // Lays the list out 1080 wide and at most 1920 tall, so only positions bound within that
        // height have a holder; for any other position findViewHolderForAdapterPosition gives null
        // and this throws NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8080/" + path).openStream()) {
            // The \A delimiter makes the whole body one token; an empty body makes next throw
            // NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
