/*
 * Tests the login screen reached from the home's personal tab. It covers a good login that signs
 * the user in, refused and missing input that leave nobody signed in, third-party icons that fail
 * to authorise, and the clause link that opens the user agreement. The next helper skips other
 * started screens until one of the wanted class appears. loginFromHome opens the login screen, and
 * type fills both fields and taps login. stop ends the host and drains the main looper after each
 * test.
 */
package com.bratetix.taobaobei.module.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.personal.Personal2Activity;
import com.bratetix.taobaobei.widget.activity.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, third-party log in and the user agreement, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void stop() throws Exception {
        // Ends the host first, then drains the main looper.
        AppHost.end();
        // events that worker threads posted for the main thread are handed out now, not lost with the queue
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen of this class that the app starts, skipping others (sign-in card, ...). */
    private static Intent next(Class<?> cls) throws Exception {
        // Takes up to 10 intents, waiting up to 3000 ms for each. It returns null as soon as
        // nothing more is started, or after ten intents of other classes.
        for (int i = 0; i < 10; i++) {
            Intent in = AppHost.nextStarted(3000);
            // The null check comes first, since a null intent has no component to read.
            if (in == null || in.getComponent().getClassName().equals(cls.getName())) {
                return in;
            }
        }
        return null;
    }

    private static Activity loginFromHome() throws Exception {
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class));
        // With no user signed in, the personal tab leads to login, possibly after other screens,
        // which next skips.
        home.findViewById(R.id.personalLL).performClick();
        Intent login = next(LoginActivity.class);
        assertNotNull(login);
        return AppHost.start(login);
    }

    private static void type(Activity login, String mobile, String pwd) {
        ((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
        // Each call also taps login, so every call is one login attempt.
        login.findViewById(R.id.tv_login).performClick();
    }

    @Test
    public void theMeTabAsksForALoginThenShowsTheAccount() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class));
        home.findViewById(R.id.personalLL).performClick();
        Activity login = AppHost.start(next(LoginActivity.class));
        type(login, "13800000002", "123456");
        // Allows 3 s of app time for the login request to answer.
        AppHost.run(3000);
        assertTrue(login.isFinishing());
        // A token on App's user info shows the sign-in was stored.
        assertNotNull(App.getApp().getUserInfo().token);

        // The same tab, tapped after login, now leads to the personal screen instead of login.
        home.findViewById(R.id.personalLL).performClick();
        Activity me = AppHost.start(next(Personal2Activity.class));
        AppHost.run(3000);
        assertEquals("阿北", ((TextView) me.findViewById(R.id.infoView)).getText().toString());
        assertEquals("10002", ((TextView) me.findViewById(R.id.tv_number)).getText().toString());
    }

    @Test
    public void aWrongOrMissingPasswordIsRefusedAndNobodyIsSignedIn() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity login = loginFromHome();
        type(login, "", "123456");
        // An empty mobile is refused before any request, so the toast is checked without running
        // app time.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(login, "13800000002", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // A wrong password and an unknown number both end with the same toast.
        type(login, "13800000002", "654321");
        AppHost.run(3000);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        type(login, "13899999999", "123456");
        AppHost.run(3000);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A null user info shows that none of the attempts signed anyone in.
        assertNull(App.getApp().getUserInfo());
    }

    @Test
    public void thirdPartyLoginIsNotAuthorisedAndLeavesTheUserSignedOut() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity login = loginFromHome();
        int[] icons = {R.id.login_iv_weichat, R.id.login_iv_qq, R.id.login_iv_weibo};
        for (int id : icons) {
            // The toast record is cleared so each icon's own toast is checked, not one left by the
            // icon before.
            ShadowToast.reset();
            login.findViewById(id).performClick();
            AppHost.run(1000);
            assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(login.isFinishing());
        assertNull(App.getApp().getUserInfo());
    }

    @Test
    public void theClauseLinkOpensTheUserAgreement() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity login = loginFromHome();
        login.findViewById(R.id.login_tv_clause).performClick();
        Intent page = next(WebActivity.class);
        assertNotNull(page);
        Activity web = AppHost.start(page);
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        String url = page.getStringExtra("url");
        // Fetches the agreement from its URL, so the URL must answer while the test runs.
        InputStream in = new URL(url).openStream();
        // The delimiter "\A" matches only at the start of input, so next returns the whole stream
        // as one token.
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(html, html.contains("欢迎使用本应用"));
    }
}
