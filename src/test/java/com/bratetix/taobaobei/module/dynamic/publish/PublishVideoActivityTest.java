package com.bratetix.taobaobei.module.dynamic.publish;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.multipick.MultiVideoPickActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A video post. The camera is a device here: recording hands its file on to the publish form, which
 * publishes it; a picked file is uploaded to the configured address (upload_file_type "api") and published.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishVideoActivityTest {

    /**
     * Runs after every test, passed or failed, so the host is ended before the next test starts.
     */
    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void aRecordedClipGoesToTheFormAndAPickedVideoIsUploadedAndPublished() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore(); // every permission granted
        // signIn settles and then clears the list of started intents, so the first nextStarted
        // below sees only what the record gate starts.
        signIn("13800000003"); // 糖糖

        // record: the permission gate opens the recorder, whose stop opens the form with the clip
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), RecordVideoPreActivity.class));
        // The gate must start the next activity within 2000 ms of app time; the check compares the
        // component's class name, not the whole intent.
        Intent toRecorder = AppHost.nextStarted(2000);
        assertEquals(RecordVideoActivity.class.getName(), toRecorder.getComponent().getClassName());
        Activity recorder = AppHost.start(toRecorder);
        recorder.findViewById(R.id.iv_start).performClick();
        // One second of app time passes between start and stop, and the clip length check below
        // needs the recording to hold data.
        AppHost.run(1000);
        recorder.findViewById(R.id.stopRL).performClick();
        Intent toForm = AppHost.nextStarted(1000);
        assertEquals(PublishVideoActivity.class.getName(), toForm.getComponent().getClassName());
        // The form gets the clip as a file path in the videopath extra. That file must be
        // non-empty, and the recorder must be finishing so it does not stay behind the form.
        File clip = new File(toForm.getStringExtra("videopath"));
        assertTrue(clip.length() > 0);
        assertTrue(recorder.isFinishing());

        // the recorded clip is uploaded and published; the post holds it as its video
        Activity recorded = AppHost.start(toForm);
        // Settling before typing lets the form's start-up requests finish before submit is
        // clicked.
        settle();
        ((EditText) recorded.findViewById(R.id.et_text)).setText("刚录的");
        recorded.findViewById(R.id.tv_submit).performClick();
        settle();
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        // The new post is found by its text. If several posts match, the loop keeps the last one's
        // vod_id; if none matches, vod stays null and the URL constructor below fails the test.
        JSONArray posts = new JSONObject(get("w1/post/list/1003?page=0&num=15")).getJSONArray("data");
        String vod = null;
        for (int i = 0; i < posts.length(); i++) {
            if ("刚录的".equals(posts.getJSONObject(i).getString("content"))) {
                vod = posts.getJSONObject(i).getString("vod_id");
            }
        }
        try (InputStream in = new URL(vod).openStream()) {
            // The \A delimiter matches only at the start of input, so next returns the whole body.
            // ISO-8859-1 maps each byte to one char, so the string length equals the byte count
            // and can be compared with the clip's length.
            assertEquals(clip.length(), new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next().length());
        }

        // pick: the form opens the video picker, then uploads the chosen file and publishes
        Activity form = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PublishVideoActivity.class));
        settle();
        // A form started without a videopath extra opens the picker for a result, and after settle
        // that request is the next one recorded.
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MultiVideoPickActivity.class.getName(), pick.intent.getComponent().getClassName());
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(video("dance.mp4").getPath());
        // The picker's answer is supplied by hand: RESULT_OK with a videos string list holding the
        // single path.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("videos", chosen));
        ((EditText) form.findViewById(R.id.et_text)).setText("今天的舞");
        form.findViewById(R.id.tv_submit).performClick();
        settle();
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        // Checks run on the raw JSON text. The list is passed as the failure message, so a failed
        // run shows what the server returned.
        String mine = get("w1/post/list/1003?page=0&num=15");
        assertTrue(mine, mine.contains("\"content\":\"今天的舞\""));
        assertTrue(mine, mine.contains("\"type\":\"video\""));
        assertTrue(mine, mine.contains(".mp4\""));
    }

    @Test
    public void aVideoPostNeedsAVideoAndText() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000003");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishVideoActivity.class);
        Activity noVideo = AppHost.start(intent);
        settle();
        ((EditText) noVideo.findViewById(R.id.et_text)).setText("没有视频");
        noVideo.findViewById(R.id.tv_submit).performClick();
        // The first toast is read right after the click with no settle, so the refusal comes
        // before any request is answered.
        assertEquals("请先选择视频", ShadowToast.getTextOfLatestToast());

        // new Intent(intent) copies the first intent, so adding the extra leaves that one
        // unchanged; this time a video is given but the text stays empty.
        Activity noText = AppHost.start(new Intent(intent).putExtra("videopath", video("clip.mp4").getPath()));
        settle();
        noText.findViewById(R.id.tv_submit).performClick();
        assertEquals("请输入动态内容", ShadowToast.getTextOfLatestToast());
        // Settling here lets any request the clicks might have sent be answered before the server
        // list is checked for either post.
        settle();
        String mine = get("w1/post/list/1003?page=0&num=15");
        assertTrue(mine, !mine.contains("没有视频") && !mine.contains("clip.mp4"));
    }

    /**
     * Writes a fixed 12-byte file in the app cache directory, replacing any earlier file of that
     * name, so the form has a non-empty file to send.
     */
    private static File video(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        return f;
    }

    /** Signs in from the main shell, as in the app: when the login succeeds the shell fetches the signed-in user. */
    private static void signIn(String mobile) throws Exception {
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        // Clears the intents started during sign-in, so later nextStarted or
        // getNextStartedActivity calls see only what the test triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the app until the requests it sent (and those their answers sent) are answered and shown. */
    private static void settle() throws Exception {
        // Reads HttpUtils' private mClient field by reflection to reach its OkHttp dispatcher;
        // renaming that field breaks every test that settles.
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        // Steps app time 50 ms at a time and stops after six checks in a row find no running or
        // queued call, or after 20000 ms without failing. A new call resets the count, so a reply
        // that sends another request keeps the loop going. Example: if calls end by 450 ms, the
        // checks at 450 through 700 count up to six and the loop exits.
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    /**
     * Returns the whole UTF-8 body for the path; an empty body makes next throw
     * NoSuchElementException.
     */
    private static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8080/" + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
