/*
 * Publishes a picture post through the screen the way a user would. The category comes from a
 * wheel dialog, the picture from the album picker's result, and submit sends the post. settle then
 * waits out the app's HTTP calls, and the server's post list is read to see what was stored. The
 * second test checks that submit refuses a post without text, then one without a picture, and that
 * nothing reaches the server.
 */
package com.bratetix.taobaobei.module.dynamic.publish;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.multipick.MultiImagePickActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import lib.wheelview.one.widget.WheelView;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A picture post with text, a picked picture and a category, published and then in the feed. */
@RunWith(RobolectricTestRunner.class)
public class PublishPicActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void aPicturePostIsPublishedUnderItsCategory() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000002"); // 阿北
        Activity publish = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PublishPicActivity.class));
        settle();

        publish.findViewById(R.id.tv_tag).performClick();
        Dialog tags = ShadowDialog.getLatestDialog();
        ((WheelView<?>) tags.findViewById(R.id.wv_tag)).setSelection(1); // the user turns the wheel to 晒娃娃
        // The label is checked after the dismiss and a short run, so it shows the wheel's choice
        // once the dialog has closed.
        tags.dismiss();
        AppHost.run(100);
        assertEquals("晒娃娃", ((TextView) publish.findViewById(R.id.tv_tag)).getText().toString());

        // the add tile offers camera or album; the album's picker hands back the chosen files
        RecyclerView photos = (RecyclerView) publish.findViewById(R.id.rv_photo);
        // With no pictures yet, position 0 is the add tile; its dialog's album entry starts the
        // picker for a result.
        row(photos, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dcim).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
        assertEquals(MultiImagePickActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(9, pick.intent.getIntExtra("count", 0));
        ArrayList<String> chosen = new ArrayList<>();
        // The file is written by picture below, so the picked path exists; the app gets it back
        // under the pics extra as a list of paths.
        chosen.add(picture("claw.png").getPath());
        shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("pics", chosen));
        assertEquals(2, photos.getAdapter().getItemCount()); // the picture and the add tile

        ((EditText) publish.findViewById(R.id.et_text)).setText("周末抓到的");
        publish.findViewById(R.id.tv_submit).performClick();
        settle();
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertTrue(publish.isFinishing());

        // The user id comes from the app's signed-in user, and the post list is read straight from
        // the server rather than from the screen.
        String mine = get("w1/post/list/" + App.getApp().getUserInfo().userid + "?page=0&num=15");
        assertTrue(mine, mine.contains("\"content\":\"周末抓到的\""));
        // Wheel position 1 was chosen above and the stored post carries cateid 2, so the category
        // id is not the wheel index.
        assertTrue(mine, mine.contains("\"cateid\":\"2\""));
        // The post list names a file under static_data, so the picture went to the server with the
        // post.
        assertTrue(mine, mine.contains("static_data/"));
    }

    @Test
    public void aPostNeedsTextAndAPicture() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000002");
        Activity publish = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PublishPicActivity.class));
        settle();
        publish.findViewById(R.id.tv_submit).performClick();
        assertEquals("请输入动态内容", ShadowToast.getTextOfLatestToast());
        ((EditText) publish.findViewById(R.id.et_text)).setText("只有文字");
        // Text is checked before pictures: an empty post gets the text toast, and text alone gets
        // the picture toast.
        publish.findViewById(R.id.tv_submit).performClick();
        assertEquals("请至少选择一张图片", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(!publish.isFinishing());
        String mine = get("w1/post/list/1002?page=0&num=15");
        assertTrue(mine, !mine.contains("只有文字"));
    }

    private static File picture(String name) throws Exception {
        // Writes a fixed short byte header to a file in the app's cache dir, replacing any earlier
        // file of that name, and returns that file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13});
        }
        return f;
    }

    /** Signs in from the main shell, as in the app: when the login succeeds the shell fetches the signed-in user. */
    private static void signIn(String mobile) throws Exception {
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        // Clears activities started during sign-in, so later intent checks see only the test's
        // own.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the app until the requests it sent (and those their answers sent) are answered and shown. */
    private static void settle() throws Exception {
        // Reaches the private OkHttp client by reflection; its Dispatcher's running and queued
        // counts are what this wait watches.
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        // Six calm checks 50 apart end the wait; a call seen at any check starts the count again,
        // and 20000 in all caps it.
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    private static View row(RecyclerView rv, int position) {
        // Measures at most 1920 tall; a position that does not fit in that height has no holder
        // and makes this throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8080/" + path).openStream()) {
            // Reads the whole body as one token; an empty body throws NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
