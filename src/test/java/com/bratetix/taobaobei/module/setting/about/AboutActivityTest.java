/*
 * Drives the about screen through Robolectric: it is reached from the settings row, its version
 * and company labels are read, and the update check runs twice, once at the installed version and
 * once after the version is lowered so a download is offered and handed on. The terms and contact
 * rows are then followed to WebActivity, and their pages are fetched over the url extra each
 * intent carries. page ties a row tap to the screen it starts and to the fetched body, using get.
 * AppHost holds the app state each test sets up, and stop clears it.
 */
package com.bratetix.taobaobei.module.setting.about;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.setting.SettingActivity;
import com.bratetix.taobaobei.widget.activity.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About: version, company, update check; its terms and contact pages. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
        // events that worker threads posted for the main thread are handed out now, not lost with the queue
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the whole response body as UTF-8 text. The delimiter \A matches only at the start of
     * input, so next() returns the stream as one token; an empty body makes next() throw
     * NoSuchElementException. The stream is closed even when reading fails.
     */
    private static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    /** Taps a row, opens the web screen it starts; answers the page the screen loads. */
    private static String page(Activity about, int row, String title) throws Exception {
        // The intent is taken after the click, so it is the one this row started; its url extra is
        // fetched directly, not read from the web view.
        about.findViewById(row).performClick();
        Intent in = AppHost.nextStarted(1000);
        assertEquals(WebActivity.class.getName(), in.getComponent().getClassName());
        Activity web = AppHost.start(in);
        assertEquals(title, ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        return get(in.getStringExtra("url"));
    }

    @Test
    public void aboutShowsTheVersionChecksForUpdatesAndOpensTermsAndContact() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity set = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        set.findViewById(R.id.aboutLL).performClick();
        Activity about = AppHost.start(AppHost.nextStarted(1000));
        assertEquals("1.0.1", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("桃宝贝演示公司", ((TextView) about.findViewById(R.id.tv_company)).getText().toString());

        // The installed version is still the 1.0.1 the label showed, so the check is expected to
        // answer with the up-to-date toast; the run lets its reply reach the main thread.
        about.findViewById(R.id.updateLL).performClick();
        AppHost.run(2000);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        // an older install: 立即更新 downloads the newer package and hands it to the installer
        shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).versionName = "0.8.0";
        // With versionName set to 0.8.0 on the shadow package info, the same check finds the
        // install older and shows a dialog, whose download button starts the transfer.
        about.findViewById(R.id.updateLL).performClick();
        AppHost.run(2000);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_download).performClick();
        Intent install = null;
        // Polls in 100 steps of 100 until an activity start appears; if none comes, install stays
        // null and the next assertion fails.
        for (int t = 0; t < 10000 && install == null; t += 100) {
            AppHost.run(100);
            install = shadowOf(about).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.bratetix.taobaobei.fileprovider", install.getData().getAuthority());
        // The install intent points at a content URI of the app's file provider; reading through
        // the content resolver is expected to give exactly 22 bytes starting with "PK", the ZIP
        // signature an APK file carries.
        InputStream apk = about.getContentResolver().openInputStream(install.getData());
        byte[] served = new byte[64];
        int n = apk.read(served);
        apk.close();
        assertEquals(22, n);
        assertEquals("PK", new String(served, 0, 2));

        String terms = page(about, R.id.tiaokuanLL, "服务条款");
        assertTrue(terms, terms.contains("用户协议") && terms.contains("欢迎使用本应用"));
        String contact = page(about, R.id.lianxiLL, "联系我们");
        assertTrue(contact, contact.contains("客服电话"));
    }
}
