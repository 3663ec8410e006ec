/*
 * Starts LargePicActivity the way picture lists do, with a list of PicItem and the tapped index.
 * The first test checks that the banner opens on that index, that every iv_photo view is visible
 * with a drawable, that the progress bar is gone, and that back finishes the activity. The second
 * test gives one picture that can't be fetched and expects the failure toast with the progress bar
 * hidden.
 */
package com.bratetix.taobaobei.widget.activity.largepic;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import lib.viewpager.banner.ConvenientBanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Pictures are shown full screen, from the tapped one; a picture that can't be fetched says so. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LargePicActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    /**
     * The same relative path is used for the thumbnail and the large picture.
     */
    private static PicItem pic(String path) {
        PicItem p = new PicItem();
        p.thum = path;
        p.large = path;
        return p;
    }

    /** The intent the app's picture lists start it with: the list and the tapped index. */
    private static Activity show(int position, PicItem... pics) throws Exception {
        ArrayList<PicItem> list = new ArrayList<>();
        for (PicItem p : pics) {
            list.add(p);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LargePicActivity.class);
        i.putExtra("position", position);
        i.putExtra("list", list);
        Activity a = AppHost.start(i);
        // Gives the pictures 3000 ms to load before the checks.
        AppHost.run(3000);
        return a;
    }

    /**
     * A depth-first walk that collects every view with id iv_photo, the starting view included.
     * findViewById would return only the first of the banner's pages.
     */
    private static void photos(View v, List<ImageView> out) {
        if (v.getId() == R.id.iv_photo) {
            out.add((ImageView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                photos(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void thePicturesArePagedFromTheTappedOne() throws Exception {
        AppHost.standIns();
        Activity a = show(1, pic("static_data/post/1.png"), pic("static_data/post/2.png"));
        assertEquals(1, ((ConvenientBanner) a.findViewById(R.id.cb_photo)).getCurrentItem());
        List<ImageView> shown = new ArrayList<>();
        photos(a.getWindow().getDecorView(), shown);
        // At least one view per picture; the count is not checked exactly because the banner may
        // hold more page views than pictures.
        assertTrue(shown.size() >= 2);
        for (ImageView v : shown) {
            assertEquals(View.VISIBLE, v.getVisibility());
            assertNotNull(v.getDrawable());
        }
        // The progress bar must be hidden once loading has ended.
        assertEquals(View.GONE, a.findViewById(R.id.cpb_progress).getVisibility());

        a.findViewById(R.id.backRL).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aPictureThatCannotBeFetchedIsReported() throws Exception {
        AppHost.standIns();
        // A single picture at a path expected to be unfetchable; after the run the failure toast
        // must be the latest one.
        Activity a = show(0, pic("static_data/missing/1.apk"));
        assertEquals("图片加载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.cpb_progress).getVisibility());
    }
}
