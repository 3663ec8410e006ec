/*
 * Writes a tiny file to the cache directory, registers a duration of 65000 ms for its path with
 * ShadowMediaMetadataRetriever, and opens VideoPreviewActivity on it. The test checks that the
 * seek bar's maximum is the duration and that the time text shows about two seconds played. A tap
 * on the control must switch the icon to preview_start and stop the progress, and close must
 * finish the activity.
 */
package com.bratetix.taobaobei.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A local video plays in the preview with its time and seek bar, and pauses on a tap. */
@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void theVideoPlaysAndPauses() throws Exception {
        AppHost.standIns();
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // These are only the first bytes of an MP4 header; the duration comes from the shadow
            // metadata below, not from reading the file.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // what the phone's media framework reads from the file
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        // as the video post screen opens it for the recorded clip
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoPreviewActivity.class);
        i.putExtra("videopath", clip.getAbsolutePath());
        Activity a = AppHost.start(i);
        AppHost.run(2000);
        SeekBar bar = (SeekBar) a.findViewById(R.id.sb_progress);
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(65000, bar.getMax());
        assertTrue(bar.isEnabled());
        TextView time = (TextView) a.findViewById(R.id.tv_progress);
        // After about 2000 ms of playback the elapsed time reads 00:01 to 00:03. The total of
        // 65000 ms is 1 minute 5 seconds, shown as 01:05.
        assertTrue(time.getText().toString(), time.getText().toString().matches("00:0[1-3]/01:05"));

        a.findViewById(R.id.controlRL).performClick();
        ImageView status = (ImageView) a.findViewById(R.id.iv_status);
        // While paused, the status icon is the start drawable.
        assertEquals(R.drawable.preview_start, shadowOf(status.getDrawable()).getCreatedFromResId());
        AppHost.run(500);
        // Read after 500 ms, so a tick queued before the pause has already run. One second later
        // the progress must not have moved.
        int paused = bar.getProgress();
        AppHost.run(1000);
        assertEquals(paused, bar.getProgress());

        a.findViewById(R.id.coloseRL).performClick();
        assertTrue(a.isFinishing());
    }
}
