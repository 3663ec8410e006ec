/*
 * Tests the real-name form, opened from the profile's edit screen. It is filled with name, mobile,
 * the SMS code, ID number, job and card number, then a bank and an agent from picker screens and
 * two photos given back as gallery results. The SMS code is read from System.out, which openForm
 * redirects into the printed buffer and end restores. One test sends the whole form and sees the
 * profile switch to under review. The other shows that submit waits for every field and that a
 * wrong code is refused while the form stays open.
 */
package com.bratetix.taobaobei.module.identity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The real-name form is sent with its photos, bank and agent; the profile then shows it under review. */
@RunWith(RobolectricTestRunner.class)
public class IdentityActivityTest {

    /**
     * The original console is kept so end can restore it; otherwise later tests would keep
     * printing into this test's buffer.
     */
    private final PrintStream console = System.out;
    /**
     * Holds everything printed after openForm redirects System.out, and smsCode scans it.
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
        // Matches "SMS to <mobile> (...): code" followed by six digits, capturing the digits. The
        // bracketed part may be any text without ")".
        Matcher m = Pattern.compile("SMS to " + mobile + " \\([^)]*\\): code (\\d{6})").matcher(printed.toString());
        String code = null;
        // Keeps the last match, so a code sent again replaces an earlier one. If there is no
        // match, the method returns null.
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Taps the view, lets the screen it opens for a result pick its first list row, and hands the result back. */
    private static void pickFirst(Activity form, int view, int list) throws Exception {
        // The tap must start the picker; AppHost.nextStarted hands over that intent, and the
        // picker is started from it.
        form.findViewById(view).performClick();
        Intent asked = AppHost.nextStarted(2000);
        Activity picker = AppHost.start(asked);
        // Gives the picker 1.5 s of app time to load its rows before the first one is tapped.
        AppHost.run(1500);
        ((RecyclerView) picker.findViewById(list)).getChildAt(0).performClick();
        // The picker's result code and data are passed back into the form with
        // ShadowActivity.receiveResult. The form's result handler then runs for the request that
        // started the picker.
        shadowOf(form).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Taps a photo box and returns a gallery picture for it. */
    private static void photo(Activity form, int view, String name) throws Exception {
        // A real 64 x 40 PNG is written to the cache directory, so the form gets a decodable image
        // behind the file URI.
        File f = new File(form.getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        form.findViewById(view).performClick();
        // The photo box starts its picker for a result. That intent is answered with RESULT_OK and
        // the file URI, as a gallery pick would be.
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    private Activity openForm() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        // Capture starts here, so smsCode only sees what is printed from this point on.
        System.setOut(new PrintStream(printed, true));
        Activity centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Personal2Activity.class));
        AppHost.run(1500);
        centre.findViewById(R.id.iv_edit).performClick();
        Activity info = AppHost.start(AppHost.nextStarted(2000));
        // Precondition: the account starts unverified, so the identity row opens the form.
        assertEquals("未认证", ((TextView) info.findViewById(R.id.tv_iden)).getText().toString());
        info.findViewById(R.id.idenLL).performClick();
        Intent open = AppHost.nextStarted(2000);
        assertEquals(IdentityActivity.class.getName(), open.getComponent().getClassName());
        Activity form = AppHost.start(open);
        type(form, R.id.et_name, "李北");
        type(form, R.id.et_mobile, "13800000002");
        form.findViewById(R.id.tv_sendcode).performClick();
        // The code must have been sent before the test goes on. openForm leaves the code field
        // empty so each test can choose what to type.
        assertNotNull(smsCode("13800000002"));
        type(form, R.id.et_identify, "440300200011020011");
        type(form, R.id.et_job, "设计师");
        type(form, R.id.et_count, "6222020000000000");
        return form;
    }

    private static void complete(Activity form) throws Exception {
        // Both pickers take their first row, and the labels confirm the form took each result.
        pickFirst(form, R.id.bankLL, R.id.rv_banks);
        assertEquals("中国工商银行", ((TextView) form.findViewById(R.id.tv_bank)).getText().toString());
        pickFirst(form, R.id.agentLL, R.id.rv_agents);
        assertEquals("小桃", ((TextView) form.findViewById(R.id.tv_agent)).getText().toString());
        photo(form, R.id.iv_id_1, "hand.png");
        photo(form, R.id.iv_id_2, "card.png");
    }

    @Test
    public void theFormIsSentAndMyProfileShowsItUnderReview() throws Exception {
        Activity form = openForm();
        // Types the code actually sent, so the server accepts the form.
        type(form, R.id.et_code, smsCode("13800000002"));
        complete(form);
        assertTrue(form.findViewById(R.id.tv_submit).isEnabled());
        form.findViewById(R.id.tv_submit).performClick();
        // Allows 3 s of app time for the submit request to answer.
        AppHost.run(3000);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        // A fresh edit-info screen shows the new status. Its identity row now starts the
        // under-review screen instead of the form.
        Activity info = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), EditInfoActivity.class));
        assertEquals("审核中", ((TextView) info.findViewById(R.id.tv_iden)).getText().toString());
        info.findViewById(R.id.idenLL).performClick();
        assertEquals(IdentingActivity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());
    }

    @Test
    public void submitWaitsForTheWholeFormAndAWrongCodeIsRefused() throws Exception {
        Activity form = openForm();
        String right = smsCode("13800000002");
        // Picks a six-digit code that surely differs from the one sent: 111111 if the real code is
        // 000000, otherwise 000000.
        type(form, R.id.et_code, right.equals("000000") ? "111111" : "000000");
        photo(form, R.id.iv_id_1, "hand.png");
        // With only one photo and no bank or agent, the form is incomplete and submit stays
        // disabled.
        assertFalse(form.findViewById(R.id.tv_submit).isEnabled());
        complete(form);
        // Completing the form enables submit even though the code is wrong, so the code is only
        // checked by the server.
        assertTrue(form.findViewById(R.id.tv_submit).isEnabled());
        form.findViewById(R.id.tv_submit).performClick();
        AppHost.run(3000);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // After the refusal the form stays open, so the user can correct the code.
        assertFalse(form.isFinishing());
    }
}
