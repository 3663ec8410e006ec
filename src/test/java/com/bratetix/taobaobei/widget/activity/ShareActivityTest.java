/*
 * Opens ShareActivity in MODE_OTHER_SHARE with a title, description, picture and link, as a caller
 * would, and checks that the platform options and the cancel row are visible. It then taps the
 * WeChat row. With no platform app present, the sheet must finish with RESULT_OK and a
 * "shareresult" extra of false.
 */
package com.bratetix.taobaobei.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share sheet offers the platforms; with no platform app here a share answers "nothing shared". */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @After
    public void stop() throws Exception {
        // Tears down what AppHost started, so the next test begins fresh.
        AppHost.end();
    }

    @Test
    public void aShareToWeChatAnswersNothingShared() throws Exception {
        AppHost.standIns();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        i.putExtra("mode", ShareActivity.MODE_OTHER_SHARE);
        i.putExtra("sharetitle", "快来淘宝贝一起玩");
        i.putExtra("sharedes", "快来淘宝贝一起玩");
        i.putExtra("sharepic", "http://localhost:8080/static_data/qrcode/10001.png");
        i.putExtra("shareurl", "http://localhost:8080/zww/invite.php?tuijianren=10001");
        Activity a = AppHost.start(i);
        assertEquals(View.VISIBLE, a.findViewById(R.id.optionLL).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cancelRL).getVisibility());

        a.findViewById(R.id.wxLL).performClick();
        // The answer to the share may arrive through posted work, so 500 ms is run before
        // finishing is checked.
        AppHost.run(500);
        assertTrue(a.isFinishing());
        ShadowActivity sheet = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sheet.getResultCode());
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(sheet.getResultIntent().getBooleanExtra("shareresult", true));
    }
}
