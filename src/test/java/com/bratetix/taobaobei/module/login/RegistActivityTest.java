/*
 * Robolectric tests drive registration from the login screen's register link. The send-code button
 * makes the app print a six-digit code, which is read back from standard output teed into a
 * buffer, and the form is then submitted with that code and two password fields. listen and stop
 * install and remove the tee around each test, with AppHost.end and a main-looper drain between
 * them so late output is still captured. The success test checks the new account through a fresh
 * login screen closing itself and through the personal centre's info view; the failure test checks
 * the toast for each refusal.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register with a phone number, the SMS code and a password, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {

    /**
     * The System.out in place before the test; it still receives every byte and is restored in
     * stop.
     */
    private PrintStream out;
    /**
     * All output printed during the test. The writing thread and smsTo both synchronize on it
     * because printing may happen off the main thread.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** The stand-in prints each SMS it sends; what this process prints is kept to read the codes. */
    @Before
    public void listen() {
        out = System.out;
        // The autoflushing PrintStream copies each byte to the saved stream and into the buffer.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
    }

    @After
    public void stop() throws Exception {
        // AppHost ends and the main looper is drained before the tee is removed, so output
        // produced during shutdown still lands in the buffer.
        AppHost.end();
        // events that worker threads posted for the main thread are handed out now, not lost with the queue
        shadowOf(Looper.getMainLooper()).idle();
        System.setOut(out);
    }

    private String smsTo(String mobile) {
        String text;
        synchronized (printed) {
            text = new String(printed.toByteArray());
        }
        // Matches "SMS to", the unescaped mobile, any word in parentheses, and exactly six digits
        // after "code".
        Matcher m = Pattern.compile("SMS to " + mobile + " \\(\\w+\\): code (\\d{6})").matcher(text);
        String code = null;
        // The last match wins, so after repeated requests the newest code is returned. With no
        // match the result is null.
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /**
     * Unlike the reset form, the two passwords are set separately so a mismatch can be submitted.
     */
    private static void fill(Activity a, String mobile, String code, String pwd, String pwd2) {
        ((EditText) a.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) a.findViewById(R.id.et_code)).setText(code);
        ((EditText) a.findViewById(R.id.et_pwd)).setText(pwd);
        ((EditText) a.findViewById(R.id.et_pwd_confirm)).setText(pwd2);
    }

    /**
     * Starts its own login screen and follows the register link. The intent launched within 1000
     * ms must name RegistActivity before AppHost starts it.
     */
    private static Activity registerScreen() throws Exception {
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.tv_regist).performClick();
        Intent regist = AppHost.nextStarted(1000);
        assertEquals(RegistActivity.class.getName(), regist.getComponent().getClassName());
        return AppHost.start(regist);
    }

    @Test
    public void aNewNumberRegistersWithTheTextedCodeAndIsSignedIn() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity regist = registerScreen();
        fill(regist, "13900000007", "", "", "");
        regist.findViewById(R.id.tv_sendcode).performClick();
        TextView send = (TextView) regist.findViewById(R.id.tv_sendcode);
        // the countdown ticks each second on its own thread
        for (int i = 0; i < 100 && !send.getText().toString().matches("\\d+"); i++) {
            AppHost.run(100);
        }
        assertTrue(send.getText().toString(), send.getText().toString().matches("\\d+"));
        // The code is read only after the countdown started, so the request has been answered.
        String code = smsTo("13900000007");
        assertNotNull(code);

        fill(regist, "13900000007", code, "abc123", "abc123");
        regist.findViewById(R.id.tv_submit).performClick();
        AppHost.run(3000);
        assertTrue(regist.isFinishing());
        // The app's register flag is set once registration succeeds.
        assertTrue(App.getApp().getRegistTag());

        // a login screen resumed now sees the new account and closes; the personal centre shows it
        assertTrue(AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).isFinishing());
        Activity me = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Personal2Activity.class));
        // The personal centre is given 3000 ms to load before its info view is read. The expected
        // text ends with the last four digits of the registered number.
        AppHost.run(3000);
        assertEquals("用户0007", ((TextView) me.findViewById(R.id.infoView)).getText().toString());
    }

    @Test
    public void aWrongCodeAKnownNumberOrUnequalPasswordsAreRefused() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity regist = registerScreen();
        fill(regist, "13800000001", "", "", "");
        regist.findViewById(R.id.tv_sendcode).performClick();
        AppHost.run(2000);
        // A number that already has an account is refused before any SMS is printed for it.
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
        assertNull(smsTo("13800000001"));

        fill(regist, "13900000008", "", "", "");
        regist.findViewById(R.id.tv_sendcode).performClick();
        AppHost.run(2000);
        String code = smsTo("13900000008");
        // Chooses a code different from the texted one. equals is called on code, so the SMS for
        // this number must have been printed.
        String wrong = code.equals("111111") ? "222222" : "111111";
        fill(regist, "13900000008", wrong, "abc123", "abc124");
        regist.findViewById(R.id.tv_submit).performClick();
        // No run follows the click: the mismatch toast is already the latest, because the screen
        // checks the two passwords before sending anything.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        fill(regist, "13900000008", wrong, "abc123", "abc123");
        regist.findViewById(R.id.tv_submit).performClick();
        AppHost.run(2000);
        // With matching passwords the wrong code is refused by the answer, so this time the test
        // runs 2000 ms first.
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(regist.isFinishing());
        // The screen stays open and no user is stored.
        assertNull(App.getApp().getUserInfo());
    }
}
