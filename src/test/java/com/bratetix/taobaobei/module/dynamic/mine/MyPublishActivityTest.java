/*
 * Checks the signed-in user's own post list. After signing in from the main shell the list
 * activity starts, and settle runs the app until its HTTP calls are done. The tests then read rows
 * that row lays out, follow the intents that taps start, and count adapter items to see deletions.
 * The empty case shows as a row holding v_top but no tv_content.
 */
package com.bratetix.taobaobei.module.dynamic.mine;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.largepic.LargePicActivity;
import com.bratetix.taobaobei.widget.activity.largepic.PicItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My own posts, newest first, with their pictures and detail; a user without posts sees the empty page. */
@RunWith(RobolectricTestRunner.class)
public class MyPublishActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void myPostsOpenTheirPicturesAndDetail() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000001"); // 小桃
        Activity mine = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MyPublishActivity.class));
        settle();
        RecyclerView list = (RecyclerView) mine.findViewById(R.id.rv_dynamic);
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(row(list, 0).findViewById(R.id.tv_viewer)); // she is on air: her live post
        assertEquals("皮卡丘公仔", text(row(list, 1), R.id.tv_content));
        View bear = row(list, 2);
        assertEquals("今天抓到的小熊，可爱吧", text(bear, R.id.tv_content));
        assertEquals(View.VISIBLE, bear.findViewById(R.id.iv_delete).getVisibility());

        bear.findViewById(R.id.iv_img2).performClick();
        Intent large = AppHost.nextStarted(1000);
        assertEquals(LargePicActivity.class.getName(), large.getComponent().getClassName());
        // Zero-based: the second picture, iv_img2, opens the viewer at position 1.
        assertEquals(1, large.getIntExtra("position", -1));
        // The extra is read back as a list of PicItem; the cast is unchecked, so a wrong element
        // type would fail only when an element is used.
        @SuppressWarnings("unchecked")
        List<PicItem> pics = (List<PicItem>) large.getSerializableExtra("list");
        assertEquals(2, pics.size());
        // The viewer gets both pictures of the post, and index 1 holds the second one's large
        // file.
        assertTrue(pics.get(1).large, pics.get(1).large.endsWith("static_data/post/301_2.png"));

        row(list, 1).performClick();
        Intent detail = AppHost.nextStarted(1000);
        assertEquals(DynamicDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping a row opens its detail with that post's id as a string extra.
        assertEquals("303", detail.getStringExtra("dynamicid"));
    }

    /** A delete is sent only on a second tap on the same post: a tap on one post then on another deletes neither. */
    @Test
    public void aDeleteNeedsASecondTapOnTheSamePost() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000001"); // 小桃
        Activity mine = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MyPublishActivity.class));
        settle();
        RecyclerView list = (RecyclerView) mine.findViewById(R.id.rv_dynamic);
        // Tap one, on row 1, arms its delete. Tap two, on row 2, only moves the arm to row 2, so
        // all three posts remain after settle. Tap three, again on row 2, sends the delete: two
        // rows are left, and the post from row 1 still sits at 1.
        row(list, 1).findViewById(R.id.iv_delete).performClick();
        row(list, 2).findViewById(R.id.iv_delete).performClick();
        settle();
        assertEquals(3, list.getAdapter().getItemCount());
        row(list, 2).findViewById(R.id.iv_delete).performClick();
        settle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("皮卡丘公仔", text(row(list, 1), R.id.tv_content));
    }

    @Test
    public void aUserWithoutPostsSeesTheEmptyPage() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000005"); // 小新 has posted nothing
        Activity mine = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MyPublishActivity.class));
        settle();
        RecyclerView list = (RecyclerView) mine.findViewById(R.id.rv_dynamic);
        // With no posts the adapter still holds one item, the empty page.
        assertEquals(1, list.getAdapter().getItemCount());
        View empty = row(list, 0);
        assertNotNull(empty.findViewById(R.id.v_top));
        assertEquals(null, empty.findViewById(R.id.tv_content));
    }

    /** Signs in from the main shell, as in the app: when the login succeeds the shell fetches the signed-in user. */
    private static void signIn(String mobile) throws Exception {
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        // Clears what the shell started during sign-in, so each nextStarted below finds the intent
        // of the tap just made.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the app until the requests it sent (and those their answers sent) are answered and shown. */
    private static void settle() throws Exception {
        // The HTTP client is private and is read by reflection to get its OkHttp Dispatcher, whose
        // running and queued counts tell when the app has no calls left.
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        // Ends after six quiet checks in a row, 50 apart, or after 20000 in all; any call seen in
        // flight resets the quiet count, so a request sent from another's answer is waited for.
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    private static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        // Height is at most 1920, so a position beyond what fits has no holder and this throws
        // NullPointerException.
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
