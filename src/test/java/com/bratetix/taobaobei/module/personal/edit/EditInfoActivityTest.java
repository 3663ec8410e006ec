/*
 * Signs in, loads the main shell, then reaches the profile editor through the centre's edit icon.
 * Text rows go through a separate editor activity whose result is handed back by hand, choice rows
 * go through a dialog, and the birthday goes through a date dialog; each row's display is checked
 * after the save. A new visit reads the nickname and job back. Another test writes a 400 by 300
 * PNG, picks it from the gallery, crops it and waits for the upload toast. A third checks that an
 * empty nickname and the verify row are refused.
 */
package com.bratetix.taobaobei.module.personal.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.personal.Personal2Activity;
import com.bratetix.taobaobei.widget.activity.ImageCropActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every row of the profile editor is saved on the server and shown back from its answer. */
@RunWith(RobolectricTestRunner.class)
public class EditInfoActivityTest {

    @After
    public void end() throws Exception {
        AppHost.end();
    }

    private static String text(Activity a, int id) {
        // Reads the current text of any TextView by id; an id of another view type fails with
        // ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the text editor of a row, types into it, submits it and hands its result back to the editor screen. */
    private static Activity typeInto(Activity info, int row, String what) throws Exception {
        // The row tap records the editor's intent, and that intent is then started as a live
        // activity.
        info.findViewById(row).performClick();
        Intent asked = AppHost.nextStarted(2000);
        Activity editor = AppHost.start(asked);
        ((EditText) editor.findViewById(R.id.et_what)).setText(what);
        editor.findViewById(R.id.tv_submit).performClick();
        // Only a finishing editor has a result; a refused input such as the empty nickname leaves
        // it open, nothing is passed back, and info keeps its old text.
        if (editor.isFinishing()) {
            // The editor's result code and intent are delivered to info by hand against the intent
            // that asked for them, and 1500 ms then covers the save and the redisplay.
            shadowOf(info).receiveResult(asked, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            AppHost.run(1500);
        }
        // The editor is returned so that callers can check whether it stayed open.
        return editor;
    }

    /** Taps a row whose choice sheet opens, then a view of the sheet, and waits for the save. */
    private static void choose(Activity info, int row, int choice) throws Exception {
        info.findViewById(row).performClick();
        // 300 ms lets the choice sheet appear before it is read, and 1500 ms after the choice
        // covers the save.
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        AppHost.run(1500);
    }

    private static Activity signedInEditor() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        // The main shell keeps the region tables the hometown picker reads.
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.run(3000);
        // Drops the starts the shell recorded, so the nextStarted below returns the edit screen
        // and not one of them.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Personal2Activity.class));
        AppHost.run(1500);
        centre.findViewById(R.id.iv_edit).performClick();
        // The edit icon's recorded intent is started as the screen under test.
        return AppHost.start(AppHost.nextStarted(2000));
    }

    @Test
    public void eachRowIsSavedAndShownFromTheServer() throws Exception {
        Activity info = signedInEditor();
        assertEquals("阿北", text(info, R.id.tv_nick));
        assertEquals("男", text(info, R.id.tv_gender));

        typeInto(info, R.id.nickLL, "北北");
        assertEquals("北北", text(info, R.id.tv_nick));
        choose(info, R.id.genderLL, R.id.tv_girl);
        assertEquals("女", text(info, R.id.tv_gender));
        typeInto(info, R.id.summaryLL, "周末抓娃娃");
        assertEquals("周末抓娃娃", text(info, R.id.tv_sign));
        typeInto(info, R.id.jobLL, "设计师");
        assertEquals("设计师", text(info, R.id.tv_job));
        choose(info, R.id.emotionLL, R.id.tv_love);
        assertEquals("恋爱中", text(info, R.id.tv_emotion));

        info.findViewById(R.id.birthLL).performClick();
        AppHost.run(300);
        android.app.Dialog date = ShadowDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.dp_date)).updateDate(2001, Calendar.JANUARY, 15);
        date.findViewById(R.id.tv_confirm).performClick();
        AppHost.run(1500);
        int age = Calendar.getInstance().get(Calendar.YEAR) - 2001;
        assertEquals(age + "岁 · 摩羯座", text(info, R.id.tv_birth));

        choose(info, R.id.addressLL, R.id.tv_confirm); // the first province and its first city
        assertEquals("广东省 广州市", text(info, R.id.tv_address));

        // A new visit reads the same from the server.
        Activity again = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), EditInfoActivity.class));
        // 500 ms for the new screen to load the profile before it is read.
        AppHost.run(500);
        assertEquals("北北", text(again, R.id.tv_nick));
        assertEquals("设计师", text(again, R.id.tv_job));
    }

    @Test
    public void aPickedAndCroppedAvatarIsUploaded() throws Exception {
        Activity info = signedInEditor();
        // A solid-colour 400 by 300 ARGB bitmap saved as PNG gives the gallery answer a real file
        // to point at.
        File picture = new File(info.getCacheDir(), "me.png");
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The album choice on the avatar sheet must start an ACTION_PICK for result; receiveResult
        // answers it as a gallery would, with the file's Uri.
        choose(info, R.id.avatarLL, R.id.tv_dcim);
        Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The picked image must lead to the crop screen; confirming must finish it, and its result
        // is returned to the editor the same way as the text editors' results.
        Intent crop = AppHost.nextStarted(2000);
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        Activity cropper = AppHost.start(crop);
        AppHost.run(2000);
        cropper.findViewById(R.id.tv_confirm).performClick();
        AppHost.run(2000);
        assertTrue(cropper.isFinishing());
        shadowOf(info).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // 3000 ms covers the upload before its toast is read.
        AppHost.run(3000);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyNicknameAndAnUnverifiedPVerifyAreRefused() throws Exception {
        Activity info = signedInEditor();
        Activity editor = typeInto(info, R.id.nickLL, "");
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals("阿北", text(info, R.id.tv_nick));

        // The verify row refuses before starting anything, so no start may appear within 500 ms.
        info.findViewById(R.id.beibeiLL).performClick();
        AppHost.run(300);
        assertEquals("认证通过后才能修改", ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppHost.nextStarted(500));
    }
}
