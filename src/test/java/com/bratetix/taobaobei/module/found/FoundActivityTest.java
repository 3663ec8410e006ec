/*
 * Exercises the category feed against the local server. It covers the tag row, switching
 * categories, liking, a two-tap delete on the signed-in user's own post, a two-tap report on
 * another user's post, and a refused repeat like. Each click is followed by settle, which runs app
 * time until the app's OkHttp dispatcher is idle, before rows are read. row measures and lays out
 * a list first so its view holders exist. The delete is also confirmed on the server through get.
 */
package com.bratetix.taobaobei.module.found;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.util.HttpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The posts feed by category, with like, delete (own posts) and report (others' posts). */
@RunWith(RobolectricTestRunner.class)
public class FoundActivityTest {

    /**
     * Ends the host after each test, whether it passed or failed.
     */
    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void theFeedShowsACategoryAndLikesDeletesAndReportsPosts() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000001"); // 小桃
        Activity found = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), FoundActivity.class));
        settle();
        RecyclerView tags = (RecyclerView) found.findViewById(R.id.rv_tags);
        RecyclerView feed = (RecyclerView) found.findViewById(R.id.rv_dynamic);
        assertEquals("日常", text(row(tags, 0), R.id.tv_tag));
        assertEquals("晒娃娃", text(row(tags, 1), R.id.tv_tag));

        row(tags, 1).performClick();
        settle();
        assertEquals(2, feed.getAdapter().getItemCount());
        View doll = row(feed, 0);
        assertEquals("皮卡丘公仔", text(doll, R.id.tv_content));
        assertEquals("今天抓到的小熊，可爱吧", text(row(feed, 1), R.id.tv_content));
        // On the signed-in user's own post the delete icon shows and report is gone; the reverse
        // is checked at the end on another user's post.
        assertEquals(View.VISIBLE, doll.findViewById(R.id.iv_delete).getVisibility());
        assertEquals(View.GONE, doll.findViewById(R.id.iv_report).getVisibility());

        assertEquals("1", text(row(feed, 1), R.id.tv_like_count));
        row(feed, 1).findViewById(R.id.iv_like).performClick();
        settle();
        // The count is read again only after settle, once the like request has been answered.
        assertEquals("2", text(row(feed, 1), R.id.tv_like_count));

        // deleting asks for a second tap first
        row(feed, 0).findViewById(R.id.iv_delete).performClick();
        assertEquals("再点一次删除该动态", ShadowToast.getTextOfLatestToast());
        // The first tap only shows the prompt, so both posts are still listed; the second tap
        // sends the delete.
        assertEquals(2, feed.getAdapter().getItemCount());
        row(feed, 0).findViewById(R.id.iv_delete).performClick();
        settle();
        assertEquals(1, feed.getAdapter().getItemCount());
        assertEquals("今天抓到的小熊，可爱吧", text(row(feed, 0), R.id.tv_content));
        // The server's list for cateid=2 must still hold the other post and no longer the deleted
        // one.
        String left = get("w1/post/list/0?cateid=2&page=0&num=15");
        assertTrue(left, left.contains("今天抓到的小熊"));
        assertFalse(left, left.contains("皮卡丘公仔"));

        // another user's post can be reported, not deleted
        AppHost.run(2100); // over a second later (app time and real time): a new first tap
        // The third tag's first post belongs to another user, so only report is offered on it.
        row(tags, 2).performClick();
        settle();
        View dance = row(feed, 0);
        assertEquals("新学的舞蹈", text(dance, R.id.tv_content));
        assertEquals(View.GONE, dance.findViewById(R.id.iv_delete).getVisibility());
        dance.findViewById(R.id.iv_report).performClick();
        assertEquals("再点一次举报该动态", ShadowToast.getTextOfLatestToast());
        dance.findViewById(R.id.iv_report).performClick();
        settle();
        // Settle comes before the toast is read because the report's result arrives with the reply
        // to the second tap.
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondLikeIsRefusedAndTheCountStays() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000001");
        Activity found = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), FoundActivity.class));
        settle();
        RecyclerView feed = (RecyclerView) found.findViewById(R.id.rv_dynamic);
        row((RecyclerView) found.findViewById(R.id.rv_tags), 2).performClick();
        settle();
        assertEquals("1", text(row(feed, 0), R.id.tv_like_count)); // she liked it already
        row(feed, 0).findViewById(R.id.iv_like).performClick();
        settle();
        // A repeated like is refused with a toast, and the shown count stays at its earlier value.
        assertEquals("已经赞过了", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(row(feed, 0), R.id.tv_like_count));
    }

    /** Signs in from the main shell, as in the app: when the login succeeds the shell fetches the signed-in user. */
    private static void signIn(String mobile) throws Exception {
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        // Drops the intents started while signing in, so the test does not see them later.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the app until the requests it sent (and those their answers sent) are answered and shown. */
    private static void settle() throws Exception {
        // mClient is private, so reflection is the way to its dispatcher; the field name must
        // match HttpUtils.
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        // Stops after six quiet 50 ms steps in a row (300 ms with no running or queued call) or
        // after 20000 ms. Any call seen resets the count to zero.
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    /**
     * Measures the list at 1080 px wide and at most 1920 high, then lays it out, so holders exist
     * for the visible positions. A position outside that area gives a null holder, and itemView
     * then throws NullPointerException.
     */
    private static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The id must name a TextView inside the row: a missing view throws NullPointerException and
     * another view type throws ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the whole UTF-8 answer for the path from the local server.
     */
    private static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8080/" + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
