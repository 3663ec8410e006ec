/*
 * Writes a 900 by 600 red PNG to the cache directory and opens ImageCropActivity on it through
 * AppHost. A tap on confirm must finish the activity with RESULT_OK and a "picpath" extra naming a
 * square image file. Native graphics mode makes Bitmap encoding and decoding produce real files
 * with real dimensions.
 */
package com.bratetix.taobaobei.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A picked picture is cropped to the square frame and the cropped file's path is handed back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropActivityTest {

    @After
    public void stop() throws Exception {
        // Tears down what AppHost started, so the next test begins fresh.
        AppHost.end();
    }

    @Test
    public void thePictureIsCroppedToASquareFile() throws Exception {
        AppHost.standIns();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // The picture is wider than it is tall, so a square result shows the picture was really
        // cut, not passed through.
        Bitmap b = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // as the profile editor starts it for a new avatar
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class);
        i.putExtra("picpath", picked.getAbsolutePath());
        i.putExtra("type", 0);
        Activity a = AppHost.start(i);
        // Gives the activity 2000 ms to load and lay out the picture before the confirm tap.
        AppHost.run(2000);

        a.findViewById(R.id.tv_confirm).performClick();
        AppHost.run(2000);
        assertTrue(a.isFinishing());
        ShadowActivity crop = shadowOf(a);
        assertEquals(Activity.RESULT_OK, crop.getResultCode());
        File cropped = new File(crop.getResultIntent().getStringExtra("picpath"));
        assertTrue(cropped.isFile());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is decoded, which fills outWidth and outHeight without allocating the
        // pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped.getAbsolutePath(), o);
        // A width of 0 or less would mean the file could not be decoded as an image.
        assertTrue(o.outWidth > 0);
        assertEquals(o.outWidth, o.outHeight);
    }
}
