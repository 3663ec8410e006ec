/*
 * Checks binding a phone number from the settings with an SMS code, one test for a successful bind
 * and one for refused binds. Each SMS sent is printed, so listen tees System.out into a buffer and
 * smsTo pulls the newest six-digit code for a number out of it; stop restores the stream.
 * settings, bindScreen, sendCode and submit form a fixed path: the personal centre leads to
 * settings, settings leads to the bind screen, and each step runs the host long enough for replies
 * to land. The settings activity is kept open, so the number shown there can be checked after the
 * bind.
 */
package com.bratetix.taobaobei.module.setting.bindmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.personal.Personal2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bind my phone number with an SMS code, from the settings. */
@RunWith(RobolectricTestRunner.class)
public class BindMobileActivityTest {

    /**
     * The System.out in place before the test, restored in stop and still written to, so printed
     * output stays visible.
     */
    private PrintStream out;
    /**
     * Everything printed since listen ran; guarded by its own monitor because writes and reads can
     * happen on different threads.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** The stand-in prints each SMS it sends; what this process prints is kept to read the codes. */
    @Before
    public void listen() {
        out = System.out;
        // Each byte goes to the original stream and to the buffer; the PrintStream is created with
        // autoflush set to true.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                // Writes lock the same monitor as smsTo, so a read never sees the buffer
                // half-written.
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
    }

    @After
    public void stop() throws Exception {
        AppHost.end();
        // events that worker threads posted for the main thread are handed out now, not lost with the queue
        shadowOf(Looper.getMainLooper()).idle();
        // Without this, later tests would keep writing into this test's buffer.
        System.setOut(out);
    }

    /**
     * Scans all printed text for lines of the form SMS to <mobile> (<word>): code <six digits>,
     * with the bytes decoded in the platform charset. Every match is walked and the last one is
     * kept, so after two sends the newer code wins. Returns null when no SMS to that number was
     * printed.
     */
    private String smsTo(String mobile) {
        String text;
        synchronized (printed) {
            text = new String(printed.toByteArray());
        }
        Matcher m = Pattern.compile("SMS to " + mobile + " \\(\\w+\\): code (\\d{6})").matcher(text);
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    private static Activity settings() throws Exception {
        Activity me = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Personal2Activity.class));
        AppHost.run(2000);
        me.findViewById(R.id.iv_setting).performClick();
        Activity set = AppHost.start(AppHost.nextStarted(1000));
        AppHost.run(1000);
        return set;
    }

    private static Activity bindScreen(Activity set) throws Exception {
        set.findViewById(R.id.bindLL).performClick();
        Intent in = AppHost.nextStarted(1000);
        assertEquals(BindMobileActivity.class.getName(), in.getComponent().getClassName());
        return AppHost.start(in);
    }

    private void sendCode(Activity bind, String mobile) throws Exception {
        ((EditText) bind.findViewById(R.id.et_mobile)).setText(mobile);
        bind.findViewById(R.id.tv_sendcode).performClick();
        AppHost.run(2000);
    }

    private static void submit(Activity bind, String code) throws Exception {
        ((EditText) bind.findViewById(R.id.et_code)).setText(code);
        bind.findViewById(R.id.tv_submit).performClick();
        AppHost.run(2000);
    }

    @Test
    public void aNewNumberIsBoundAndShownAndLogsIn() throws Exception {
        // Settings start out showing the signed-in number, which is the baseline for the later
        // check that the label changed.
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000005", "123456");
        Activity set = settings();
        assertEquals("13800000005", ((TextView) set.findViewById(R.id.tv_mobile)).getText().toString());
        Activity bind = bindScreen(set);
        sendCode(bind, "13900000055");
        String code = smsTo("13900000055");
        assertNotNull(code);
        submit(bind, code);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertTrue(bind.isFinishing());
        assertEquals("13900000055", ((TextView) set.findViewById(R.id.tv_mobile)).getText().toString());

        // the account now logs in with the new number
        App.getApp().cancelAccount();
        // After cancelAccount, signing in with the new number and the old password is expected to
        // yield user info, which shows the server moved the account to that number.
        AppHost.signIn("13900000055", "123456");
        assertNotNull(App.getApp().getUserInfo());
    }

    @Test
    public void aWrongCodeOrAnotherAccountsNumberIsRefused() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000005", "123456");
        Activity set = settings();
        Activity bind = bindScreen(set);
        sendCode(bind, "13900000066");
        // Picks a code that cannot equal the one sent: 222222 when the real code is 111111,
        // otherwise 111111, which also covers a null result from smsTo.
        String wrong = "111111".equals(smsTo("13900000066")) ? "222222" : "111111";
        submit(bind, wrong);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        ((EditText) bind.findViewById(R.id.et_mobile)).setText("13800000001");
        // The number now belongs to another existing account; the toast it is expected to give
        // differs from the wrong-code one, and the screen stays open while settings keep the old
        // number.
        submit(bind, wrong);
        assertEquals("该手机号已绑定其他账号", ShadowToast.getTextOfLatestToast());
        assertFalse(bind.isFinishing());
        assertEquals("13800000005", ((TextView) set.findViewById(R.id.tv_mobile)).getText().toString());
    }
}
