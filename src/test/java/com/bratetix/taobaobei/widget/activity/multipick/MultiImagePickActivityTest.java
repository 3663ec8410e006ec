/*
 * Replaces the phone's media store with Gallery, which answers every query with the three files
 * written before each test, two in Camera and one in Screenshots. The picker is opened with a
 * limit and an empty list of chosen paths. The tests check the grid size, switching to a folder
 * through the popup, the "完成(n/limit)" label as pictures are tapped, and the "pics" list handed
 * back on OK.
 */
package com.bratetix.taobaobei.widget.activity.multipick;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Local pictures are picked from the phone's gallery, all or by folder, up to the caller's limit. */
@RunWith(RobolectricTestRunner.class)
public class MultiImagePickActivityTest {

    /** The phone's media store as the picker queries it: the pictures written by the test, newest first. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates and the test code share one
         * list.
         */
        static final ArrayList<String> PICTURES = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are the projection the picker asks for. Each row below has four values
            // in that order, and MatrixCursor.addRow throws if the projection has a different
            // number of columns.
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < PICTURES.size(); i++) {
                String path = PICTURES.get(i);
                // For row i: the path, the file name, a time that drops by one per row
                // (1700000000, 1699999999, 1699999998), and the id i + 1.
                c.addRow(new Object[]{path, new File(path).getName(), 1700000000L - i, (long) i + 1});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The picker only reads from the store; writes do nothing here.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void gallery() throws Exception {
        // The list is static, so without clearing it would keep the paths from the previous test.
        Gallery.PICTURES.clear();
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        for (String p : new String[]{"Camera/a.jpg", "Camera/b.jpg", "Screenshots/c.png"}) {
            File f = new File(root, p);
            // Creates the Camera and Screenshots folders the pictures are grouped by.
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[]{1, 2, 3});
            }
            Gallery.PICTURES.add(f.getAbsolutePath());
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registers Gallery under MediaStore.AUTHORITY, so the picker's media store queries reach
        // it.
        Robolectric.buildContentProvider(Gallery.class).create(info);
    }

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    /** The picker as the picture post screen opens it: a limit and the pictures already chosen. */
    private static Activity picker(int count) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MultiImagePickActivity.class);
        i.putExtra("count", count);
        // An empty list means nothing is chosen yet.
        i.putExtra("pics", new ArrayList<String>());
        Activity a = AppHost.start(i);
        AppHost.run(1000);
        return a;
    }

    private static void tap(Activity a, int index) throws Exception {
        ((RecyclerView) a.findViewById(R.id.rv_photos)).getChildAt(index).findViewById(R.id.iv_photo).performClick();
        // 100 ms lets the label and the tick update after the tap.
        AppHost.run(100);
    }

    private static String ok(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_ok)).getText().toString();
    }

    @Test
    public void picturesArePickedFromAFolderAndHandedBack() throws Exception {
        AppHost.standIns();
        Activity a = picker(9);
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.rv_photos);
        assertEquals(3, grid.getAdapter().getItemCount());
        // The picker opens on the all-pictures entry.
        assertEquals("所有图片", ((TextView) a.findViewById(R.id.tv_folder)).getText().toString());
        assertEquals("完成(0/9)", ok(a));

        a.findViewById(R.id.tv_folder).performClick();
        AppHost.run(300);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView folders = (RecyclerView) pop.getContentView().findViewById(R.id.rv_folder);
        assertEquals(3, folders.getAdapter().getItemCount());
        View screenshots = null;
        for (int i = 0; i < folders.getAdapter().getItemCount(); i++) {
            // Scrolling first makes sure the row is laid out, since
            // findViewHolderForAdapterPosition returns null for a row that isn't.
            folders.scrollToPosition(i);
            AppHost.run(50);
            View row = folders.findViewHolderForAdapterPosition(i).itemView;
            if ("Screenshots".equals(((TextView) row.findViewById(R.id.tv_folder)).getText().toString())) {
                screenshots = row;
            }
        }
        // Fails with a clear message instead of a NullPointerException on the click below.
        if (screenshots == null) {
            fail("no folder Screenshots");
        }
        screenshots.performClick();
        AppHost.run(300);
        assertEquals("Screenshots", ((TextView) a.findViewById(R.id.tv_folder)).getText().toString());
        // Only c.png lies in Screenshots.
        assertEquals(1, grid.getAdapter().getItemCount());

        tap(a, 0);
        assertEquals("完成(1/9)", ok(a));
        a.findViewById(R.id.tv_ok).performClick();
        assertTrue(a.isFinishing());
        ShadowActivity picked = shadowOf(a);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        ArrayList<String> pics = picked.getResultIntent().getStringArrayListExtra("pics");
        assertEquals(1, pics.size());
        // c.png was written third, so it is PICTURES index 2.
        assertEquals(Gallery.PICTURES.get(2), pics.get(0));
    }

    @Test
    public void noMoreThanTheLimitIsPickedAndATapAgainUnpicks() throws Exception {
        AppHost.standIns();
        Activity a = picker(2);
        tap(a, 0);
        tap(a, 1);
        // With a limit of 2, the third tap is refused and the count stays at 2.
        tap(a, 2);
        assertEquals("完成(2/2)", ok(a));
        // Tapping the first picture again unpicks it, which leaves only the second.
        tap(a, 0);
        assertEquals("完成(1/2)", ok(a));
        a.findViewById(R.id.tv_ok).performClick();
        ArrayList<String> pics = shadowOf(a).getResultIntent().getStringArrayListExtra("pics");
        assertEquals(1, pics.size());
        // The second picture written, b.jpg, is the one handed back.
        assertEquals(Gallery.PICTURES.get(1), pics.get(0));
    }
}
