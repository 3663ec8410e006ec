/*
 * Registers a new account on the sign-up screen, reading the SMS code from captured System.out. It
 * then opens the claw home twice: the first visit is waited on until the user's tuijianrentip is
 * set, and the second must start EditRecommendActivity. One test submits a referrer and checks
 * that the page finishes, the user info holds the referrer and a later home starts no such page
 * again. The other test checks that back, an empty submit and an unknown referrer are each refused
 * while the page stays open. Every wait polls AppHost.run in 100 ms steps for up to 20000 ms.
 */
package com.bratetix.taobaobei.module.personal.edit;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.login.RegistActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new account is asked on the claw home who referred it, until it says. */
@RunWith(RobolectricTestRunner.class)
public class EditRecommendActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void aNewUserEntersTheReferrerAndIsNotAskedAgain() throws Exception {
        // Each test registers its own mobile number.
        Activity page = askedForReferrer("13900000011");
        type(page, "10001");
        page.findViewById(R.id.tv_submit).performClick();
        // Stops once the page finishes or after 200 steps of 100 ms; the assertion that follows
        // reports a timeout.
        for (int t = 0; t < 20000 && !page.isFinishing(); t += 100) {
            AppHost.run(100);
        }
        assertTrue(page.isFinishing());
        assertEquals("10001", App.getApp().getUserInfo().tuijianren);

        AppHost.start(home());
        // started scans 3000 ms of starts, and null means the home did not ask for a referrer
        // again.
        assertNull(started(EditRecommendActivity.class, 3000));
    }

    @Test
    public void leavingWithoutAReferrerOrNamingAnUnknownOneIsRefused() throws Exception {
        Activity page = askedForReferrer("13900000012");
        // Back must give the same refusal as an empty submit and must not finish the page.
        page.onBackPressed();
        assertEquals("请填写推荐人", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        page.findViewById(R.id.tv_submit).performClick();
        assertEquals("请填写推荐人", ShadowToast.getTextOfLatestToast());

        type(page, "99999");
        page.findViewById(R.id.tv_submit).performClick();
        // Waits until the unknown-referrer toast appears or 20000 ms pass.
        for (int t = 0; t < 20000 && !"推荐人不存在".equals(ShadowToast.getTextOfLatestToast()); t += 100) {
            AppHost.run(100);
        }
        assertEquals("推荐人不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }

    /** Registers mobile on the app's sign-up screen, opens the claw home twice and starts the referrer page it opens. */
    private static Activity askedForReferrer(String mobile) throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        register(mobile);
        AppHost.start(home()); // the first home after sign-up shows the new-user reward and loads the account
        // A non-null tuijianrentip marks that the first home has loaded the account, so the second
        // home can decide whether to ask.
        for (int t = 0; t < 20000 && App.getApp().getUserInfo().tuijianrentip == null; t += 100) {
            AppHost.run(100);
        }
        AppHost.start(home());
        // The second home must start the referrer page within 3000 ms.
        Intent ask = started(EditRecommendActivity.class, 3000);
        assertNotNull(ask);
        return AppHost.start(ask);
    }

    /** The started activity of class kind among those started within ms of app time (the others are dropped). */
    private static Intent started(Class<?> kind, long ms) throws InterruptedException {
        // The time is counted in 100 ms run steps. Each step drains every recorded start and
        // returns the first one of the wanted class; intents without a component and those of
        // other classes are dropped, so later calls cannot see them.
        for (long t = 0; t < ms; t += 100) {
            for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
                    i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                if (i.getComponent() != null && kind.getName().equals(i.getComponent().getClassName())) {
                    return i;
                }
            }
            AppHost.run(100);
        }
        return null;
    }

    private static Intent home() {
        return new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class);
    }

    /** Signs up on RegistActivity with the code the stand-in's SMS sends (printed on its console). */
    private static void register(String mobile) throws Exception {
        Activity reg = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), RegistActivity.class));
        ((EditText) reg.findViewById(R.id.et_mobile)).setText(mobile);
        // System.out is swapped for a UTF-8 buffer so the printed SMS line can be matched, and the
        // finally block puts the console back even if the tap or the wait throws.
        PrintStream console = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sms, true, "UTF-8"));
        // Group 1 captures the digits after "code" in the line printed for this mobile number.
        Pattern sent = Pattern.compile("SMS to " + mobile + " \\(reg\\): code (\\d+)");
        try {
            reg.findViewById(R.id.tv_sendcode).performClick();
            // The buffer is decoded again at each step until the line appears or 20000 ms pass.
            for (int t = 0; t < 20000 && !sent.matcher(sms.toString("UTF-8")).find(); t += 100) {
                AppHost.run(100);
            }
        } finally {
            System.setOut(console);
        }
        Matcher code = sent.matcher(sms.toString("UTF-8"));
        // When no code was printed, the failure message carries the app's latest toast.
        assertTrue("no SMS; app said: " + ShadowToast.getTextOfLatestToast(), code.find());
        ((EditText) reg.findViewById(R.id.et_code)).setText(code.group(1));
        ((EditText) reg.findViewById(R.id.et_pwd)).setText("654321");
        ((EditText) reg.findViewById(R.id.et_pwd_confirm)).setText("654321");
        reg.findViewById(R.id.tv_submit).performClick();
        // Registration counts as done once the sign-up screen finishes.
        for (int t = 0; t < 20000 && !reg.isFinishing(); t += 100) {
            AppHost.run(100);
        }
        assertTrue(reg.isFinishing());
    }

    private static void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.et_what)).setText(text);
    }
}
