/*
 * Drives AppGuideActivity's ConvenientBanner with real touch swipes and checks that the third
 * swipe, or a tap on the third picture, opens WelcomImgActivity with the same picpath and finishes
 * the guide. guide() starts the guide with a picpath extra. shown() finds the page currently
 * scrolled into view. swipeLeft() sends a finger drag and then steps frames so the pager finishes
 * scrolling. After each test the app is ended and the main looper drained.
 */
package com.bratetix.taobaobei.module.welcome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lib.viewpager.banner.ConvenientBanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-use guide. No caller starts it (LauncherActivity.toGuide is never called), so it is
 * started by the intent toGuide would send: three pictures, then the welcome page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppGuideActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
        // events that worker threads posted for the main thread are handed out now, not lost with the queue
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity guide() throws Exception {
        // The picpath extra is expected to pass through unchanged to the welcome page.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AppGuideActivity.class)
                .putExtra("picpath", "http://localhost/static_data/welcome/320x470.png");
        return AppHost.start(in);
    }

    /** The picture of the page in view. */
    private static ImageView shown(ViewPager pager) {
        // A child counts as shown when its left edge equals the pager's scroll offset. Mid-scroll
        // no child matches, null is returned, and callers then throw a NullPointerException.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (ImageView) pager.getChildAt(i).findViewById(R.id.iv_img);
            }
        }
        return null;
    }

    /** A finger moving from right to left across the pager. */
    private static void swipeLeft(ViewPager pager) throws Exception {
        // The finger goes down at 90% of the width and moves ten times, 7% each, 16 ms apart,
        // ending at 20%. With a width of 1080 that is x 972 to 216, travelling 756 px. The up
        // event comes at 176 ms, one frame after the last move.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        float step = pager.getWidth() * 0.07f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - i * step, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x - 10 * step, y, 0));
        // the frames that draw the pager move its scroll on, as the display would
        for (int frame = 0; frame < 60; frame++) {
            pager.computeScroll();
            AppHost.run(16);
        }
    }

    @Test
    public void swipingThroughTheThreePicturesAndPastTheLastOpensTheWelcomePage() throws Exception {
        Activity a = guide();
        ConvenientBanner banner = (ConvenientBanner) a.findViewById(R.id.cb_guide);
        ViewPager pager = banner.getViewPager();
        assertEquals(3, banner.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            assertEquals(page, banner.getCurrentItem());
            assertNotNull(((BitmapDrawable) shown(pager).getDrawable()).getBitmap());
            swipeLeft(pager);
            // After the first two swipes nothing starts within 100 ms and the guide stays open;
            // only the swipe past page 2 leaves.
            if (page < 2) {
                assertNull(AppHost.nextStarted(100));
                assertFalse(a.isFinishing());
            }
        }
        Intent welcome = AppHost.nextStarted(500);
        assertEquals(WelcomImgActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("http://localhost/static_data/welcome/320x470.png", welcome.getStringExtra("picpath"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void onlyTheLastPictureLeavesWhenTapped() throws Exception {
        Activity a = guide();
        ConvenientBanner banner = (ConvenientBanner) a.findViewById(R.id.cb_guide);
        ViewPager pager = banner.getViewPager();
        // A tap on the first picture starts nothing.
        shown(pager).performClick();
        assertNull(AppHost.nextStarted(100));
        swipeLeft(pager);
        swipeLeft(pager);
        // Two swipes reach index 2, the last of the three pictures, whose tap does leave.
        assertEquals(2, banner.getCurrentItem());
        shown(pager).performClick();
        assertEquals(WelcomImgActivity.class.getName(), AppHost.nextStarted(500).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
