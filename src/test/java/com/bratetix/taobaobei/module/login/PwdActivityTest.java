/*
 * Robolectric tests drive the forgot-password flow. A click on the login screen's forget link
 * starts the reset screen, and its send-code button makes the app print a six-digit code, which
 * the test reads back from everything written to standard output. listen tees System.out into a
 * shared buffer before each test and stop restores it afterwards, so smsTo sees only output
 * printed between the two. Each test then logs in through the same login screen to check which
 * password the account holds afterwards.
 */
package com.bratetix.taobaobei.module.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;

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

/** Reset a forgotten password with an SMS code, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class PwdActivityTest {

    /**
     * The System.out in place before the test. Each byte is forwarded to it so output still shows,
     * and stop puts it back.
     */
    private PrintStream out;
    /**
     * Every byte printed during the test. Writes may come from any thread that prints, so the
     * writer and smsTo both lock on this buffer.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** The stand-in prints each SMS it sends; what this process prints is kept to read the codes. */
    @Before
    public void listen() {
        out = System.out;
        // Autoflush is on, and the anonymous OutputStream copies byte by byte into both the saved
        // stream and the buffer.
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
        // The tee is removed only after AppHost.end and the looper drain, so anything printed
        // while the app shuts down is still captured.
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
        // The mobile is concatenated unescaped; as plain digits it matches literally. The
        // parenthesised word may be any word characters, and the captured code must be exactly six
        // digits.
        Matcher m = Pattern.compile("SMS to " + mobile + " \\(\\w+\\): code (\\d{6})").matcher(text);
        String code = null;
        // Keeps the last match, so a number texted twice yields its newest code. The result is
        // null when nothing was printed for that number.
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /**
     * Both password fields get the same value, so a password mismatch is never what the reset
     * screen rejects here.
     */
    private static void fill(Activity a, String mobile, String code, String pwd) {
        ((EditText) a.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) a.findViewById(R.id.et_code)).setText(code);
        ((EditText) a.findViewById(R.id.et_pwd)).setText(pwd);
        ((EditText) a.findViewById(R.id.et_pwd_confirm)).setText(pwd);
    }

    /**
     * Follows the forget link from an already started login screen. nextStarted waits up to 1000
     * ms for the launched intent, which must name PwdActivity before AppHost starts it.
     */
    private static Activity resetScreen(Activity login) throws Exception {
        login.findViewById(R.id.tv_forget).performClick();
        Intent pwd = AppHost.nextStarted(1000);
        assertEquals(PwdActivity.class.getName(), pwd.getComponent().getClassName());
        return AppHost.start(pwd);
    }

    @Test
    public void theTextedCodeSetsANewPasswordThatLogsIn() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        Activity reset = resetScreen(login);
        // Asking for a code needs only the mobile, so the code and password fields are left empty.
        fill(reset, "13800000003", "", "");
        reset.findViewById(R.id.tv_sendcode).performClick();
        // Gives the code request 2000 ms to be answered before the printed output is searched.
        AppHost.run(2000);
        String code = smsTo("13800000003");
        assertNotNull(code);
        fill(reset, "13800000003", code, "newpass1");
        reset.findViewById(R.id.tv_submit).performClick();
        AppHost.run(2000);
        // An accepted code and new password close the reset screen.
        assertTrue(reset.isFinishing());

        // The old password is refused with the error toast and leaves no user stored; the new one
        // then closes the login screen and stores a user with a token.
        login(login, "13800000003", "123456");
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(App.getApp().getUserInfo());
        login(login, "13800000003", "newpass1");
        assertTrue(login.isFinishing());
        assertNotNull(App.getApp().getUserInfo().token);
    }

    /**
     * Types into the login screen's own fields and clicks login, then runs 2500 ms for the answer.
     */
    private static void login(Activity login, String mobile, String pwd) throws Exception {
        ((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
        login.findViewById(R.id.tv_login).performClick();
        AppHost.run(2500);
    }

    @Test
    public void anUnknownNumberOrAWrongCodeIsRefusedAndThePasswordStays() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        Activity reset = resetScreen(login);
        // A number with no account gets the not-registered toast, and no SMS line is printed for
        // it.
        fill(reset, "13899999999", "", "");
        reset.findViewById(R.id.tv_sendcode).performClick();
        AppHost.run(2000);
        assertEquals("该手机号未注册", ShadowToast.getTextOfLatestToast());
        assertNull(smsTo("13899999999"));

        fill(reset, "13800000004", "", "");
        reset.findViewById(R.id.tv_sendcode).performClick();
        AppHost.run(2000);
        // Picks a code sure to differ from the texted one: 111111, or 222222 when 111111 was the
        // code sent. If nothing was printed, the comparison with null also yields 111111.
        String wrong = "111111".equals(smsTo("13800000004")) ? "222222" : "111111";
        fill(reset, "13800000004", wrong, "newpass1");
        reset.findViewById(R.id.tv_submit).performClick();
        AppHost.run(2000);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A refused code leaves the reset screen open.
        assertFalse(reset.isFinishing());

        // The original password still signs in, so the refused attempt changed nothing.
        login(login, "13800000004", "123456");
        assertTrue(login.isFinishing());
    }
}
