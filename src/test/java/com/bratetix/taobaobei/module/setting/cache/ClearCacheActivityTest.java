package com.bratetix.taobaobei.module.setting.cache;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.setting.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache screen shows what the app keeps on disk and clears the group tapped. */
@RunWith(RobolectricTestRunner.class)
public class ClearCacheActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
        // events that worker threads posted for the main thread are handed out now, not lost with the queue
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File file(String dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    /** The text of a view once a worker thread has put one there that is not a "working" note. */
    private static String text(Activity a, int id) throws Exception {
        TextView v = (TextView) a.findViewById(id);
        for (int i = 0; i < 100 && !v.getText().toString().matches("\\d.*"); i++) {
            AppHost.run(100);
        }
        return v.getText().toString();
    }

    @Test
    public void tappingTheTempRowClearsTempFilesOnly() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        // signed in on the login screen alone (as from the me tab), so no shell downloads into the cache meanwhile
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_mobile)).setText("13800000002");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("123456");
        login.findViewById(R.id.tv_login).performClick();
        AppHost.run(2000);
        assertTrue(login.isFinishing());
        File temp = file(DIR.TEMP, "a.apk.part", 3000);
        File roomTemp = file(DIR.ROOMTEMP, "gift.zip", 3000);
        File room = file(DIR.ROOM, "gift/1.png", 2048);

        Activity set = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        assertEquals("7.85K", text(set, R.id.tv_cache));
        set.findViewById(R.id.clearcacheLL).performClick();
        Activity cache = AppHost.start(AppHost.nextStarted(1000));
        assertEquals(ClearCacheActivity.class, cache.getClass());
        assertEquals("5.85K", text(cache, R.id.tv_temp));
        assertEquals("2.0K", text(cache, R.id.tv_lux));

        cache.findViewById(R.id.tempLL).performClick();
        assertEquals("0.0K", text(cache, R.id.tv_temp));
        assertEquals("2.0K", text(cache, R.id.tv_lux));
        assertFalse(temp.exists());
        assertFalse(roomTemp.exists());
        assertTrue(room.exists());
    }
}
