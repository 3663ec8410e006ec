/*
 * Drives the P verification form from the profile's edit screen with a signed-in user. The test
 * picks two of the server's three tags, fills WeChat, mobile and email, and reads the SMS code
 * from System.out as captured in printed. It then submits and checks that the profile shows the
 * application under review and that its row then starts nothing. end restores the console and
 * stops the host after each test.
 */
package com.bratetix.taobaobei.module.identity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.personal.Personal2Activity;
import com.bratetix.taobaobei.module.personal.edit.EditInfoActivity;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A verified user applies for the P verification with contacts and two tags; the profile shows it under review. */
@RunWith(RobolectricTestRunner.class)
public class PIdentityActivityTest {

    /**
     * The original console is kept so end can restore it after the redirect.
     */
    private final PrintStream console = System.out;
    /**
     * Collects everything printed once System.out is redirected, and smsCode scans it.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @After
    public void end() throws Exception {
        System.setOut(console);
        AppHost.end();
    }

    /** The stand-in prints each SMS it sends: the code last sent to the number, as the user reads it off the phone. */
    private String smsCode(String mobile) throws Exception {
        // Waits up to 200 steps of 50 ms, which is 10 s of app time, for a line naming the number.
        for (int i = 0; i < 200 && !printed.toString().contains("SMS to " + mobile); i++) {
            AppHost.run(50);
        }
        // Captures the six digits after "code" on a line for this number.
        Matcher m = Pattern.compile("SMS to " + mobile + " \\([^)]*\\): code (\\d{6})").matcher(printed.toString());
        String code = null;
        // The last match wins, so the newest code sent is returned, or null if none was sent.
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void theApplicationIsSentWithTwoTagsAndShownUnderReview() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        // Capture begins only after sign-in, so smsCode reads only codes sent from here on.
        System.setOut(new PrintStream(printed, true));
        Activity centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Personal2Activity.class));
        AppHost.run(1500);
        centre.findViewById(R.id.iv_edit).performClick();
        Activity info = AppHost.start(AppHost.nextStarted(2000));
        // Precondition: the account has no P verification yet, so the row opens the form.
        assertEquals("未认证", ((TextView) info.findViewById(R.id.tv_beibei)).getText().toString());
        info.findViewById(R.id.beibeiLL).performClick();
        Intent open = AppHost.nextStarted(2000);
        assertEquals(PIdentityActivity.class.getName(), open.getComponent().getClassName());
        Activity form = AppHost.start(open);
        // Gives the form 1.5 s of app time to load its tag list.
        AppHost.run(1500);

        RecyclerView tags = (RecyclerView) form.findViewById(R.id.rv_tags);
        // The server answer yields three tags.
        assertEquals(3, tags.getAdapter().getItemCount());
        assertEquals("日常", ((TextView) tags.getChildAt(0).findViewById(R.id.tv_tag)).getText().toString());
        // The selected text colour is read from resources, so the check compares against the
        // colour the app itself uses.
        int on = form.getResources().getColor(R.color.piden_tag_txt_on);
        // Each tap is followed by 300 ms of app time so the list can redraw before the next tap or
        // check.
        tags.getChildAt(0).performClick();
        AppHost.run(300);
        tags.getChildAt(1).performClick();
        AppHost.run(300);
        // Only the second tag's colour is checked, after both taps.
        assertEquals(on, ((TextView) tags.getChildAt(1).findViewById(R.id.tv_tag)).getCurrentTextColor());

        type(form, R.id.et_wx, "xiaotao_wx");
        type(form, R.id.et_mobile, "13800000001");
        type(form, R.id.et_email, "xt@example.com");
        form.findViewById(R.id.tv_sendcode).performClick();
        type(form, R.id.et_code, smsCode("13800000001"));
        // Submit is enabled only once two tags, the contacts and the code are all in.
        assertTrue(form.findViewById(R.id.tv_submit).isEnabled());
        form.findViewById(R.id.tv_submit).performClick();
        AppHost.run(3000);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        Activity again = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), EditInfoActivity.class));
        assertEquals("审核中", ((TextView) again.findViewById(R.id.tv_beibei)).getText().toString());
        again.findViewById(R.id.beibeiLL).performClick();
        // While the application is under review, tapping the row starts no screen within 500 ms,
        // so nextStarted returns null.
        assertNull(AppHost.nextStarted(500));
    }
}
