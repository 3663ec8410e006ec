package com.bratetix.taobaobei.module.user.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.util.HttpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The star-sign filter (a VIP's, opened from the search form): auto match first asks for the birthday,
 * keeps it, then picks a matching sign that goes back to the search form.
 */
@RunWith(RobolectricTestRunner.class)
public class StarMatchActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void autoMatchAsksForTheBirthdayFirstThenPicksAMatchingSign() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000005"); // 小新 has no birthday yet
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StarMatchActivity.class);
        intent.putExtra("starid", (String) null);
        Activity stars = AppHost.start(intent);
        TextView mine = (TextView) stars.findViewById(R.id.tv_mystar);
        String noBirthday = mine.getText().toString();

        stars.findViewById(R.id.star_btn_automatch).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.dp_date)).updateDate(1999, 3, 1); // 1 April 1999
        date.findViewById(R.id.tv_confirm).performClick();
        settle();
        assertEquals("白羊座", mine.getText().toString());
        assertTrue(!"白羊座".equals(noBirthday));
        String me = get("w1/users?token=" + App.getApp().getUserInfo().token);
        assertTrue(me, me.contains("1999-04-01"));

        stars.findViewById(R.id.star_btn_automatch).performClick();
        settle();
        stars.findViewById(R.id.tv_confirm).performClick();
        assertTrue(stars.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(stars).getResultCode());
        Intent picked = shadowOf(stars).getResultIntent();
        // the fire signs go with Aries
        assertTrue(picked.getStringExtra("starname"), Arrays.asList("狮子座", "射手座").contains(picked.getStringExtra("starname")));
        assertTrue(Arrays.asList("5", "9").contains(picked.getStringExtra("starid")));
    }

    /** Signs in from the main shell, as in the app: when the login succeeds the shell fetches the signed-in user. */
    private static void signIn(String mobile) throws Exception {
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the app until the requests it sent (and those their answers sent) are answered and shown. */
    private static void settle() throws Exception {
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8080/" + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
