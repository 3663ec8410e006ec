package com.bratetix.taobaobei.module.personal.shouhuoaddress;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Setting the shipping address with the province / city / district pickers. */
@RunWith(RobolectricTestRunner.class)
public class ShouHuoAddressActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void anAddressPickedAndTypedIsSavedAndShownNextTime() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity form = open();
        assertEquals("深圳市", text(form, R.id.tv_city));

        type(form, R.id.et_name, "阿北的妈妈");
        type(form, R.id.et_phone, "13900000002");
        pickFirst(form, R.id.tv_province); // the first province, then its first city, then that city's first district
        pickFirst(form, R.id.tv_city);
        pickFirst(form, R.id.tv_district);
        assertEquals("广东省", text(form, R.id.tv_province));
        assertEquals("广州市", text(form, R.id.tv_city));
        assertEquals("天河区", text(form, R.id.tv_district));
        type(form, R.id.et_detail, "体育西路1号");
        form.findViewById(R.id.tv_submit).performClick();
        toast("成功");

        Activity again = open();
        assertEquals("阿北的妈妈", text(again, R.id.et_name));
        assertEquals("13900000002", text(again, R.id.et_phone));
        assertEquals("广州市", text(again, R.id.tv_city));
        assertEquals("天河区", text(again, R.id.tv_district));
        assertEquals("体育西路1号", text(again, R.id.et_detail));
    }

    @Test
    public void anIncompleteOrWrongAddressIsRefused() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity form = open();
        assertEquals("阿北", text(form, R.id.et_name));

        type(form, R.id.et_phone, "1380000000");
        form.findViewById(R.id.tv_submit).performClick();
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());

        type(form, R.id.et_phone, "23800000002");
        form.findViewById(R.id.tv_submit).performClick();
        toast("请输入正确的手机号");

        type(form, R.id.et_phone, "13800000002");
        type(form, R.id.et_detail, "");
        form.findViewById(R.id.tv_submit).performClick();
        assertEquals("请填写完整的收货地址", ShadowToast.getTextOfLatestToast());

        // the saved address is unchanged
        Activity again = open();
        assertEquals("科技园1号", text(again, R.id.et_detail));
        assertEquals("13800000002", text(again, R.id.et_phone));
    }

    /** Opens the screen and waits for the saved address to show. */
    private static Activity open() throws Exception {
        Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ShouHuoAddressActivity.class));
        for (int t = 0; t < 20000 && text(a, R.id.et_name).isEmpty(); t += 100) {
            AppHost.run(100);
        }
        AppHost.run(500); // the pickers' lists of the saved province and city
        return a;
    }

    /** Runs the app until the latest toast says text (at most 20 s of app time). */
    private static void toast(String text) throws InterruptedException {
        for (int t = 0; t < 20000 && !text.equals(ShadowToast.getTextOfLatestToast()); t += 100) {
            AppHost.run(100);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Confirms the first entry of the picker: the one the app opens by itself after the level above
     * was chosen, or, when none opens within 5 s, the one a tap on the field opens.
     */
    private static void pickFirst(Activity form, int field) throws Exception {
        for (int t = 0; t < 20000 && !showing(); t += 100) {
            if (t % 5000 == 4900) {
                form.findViewById(field).performClick(); // opens once the list of the level is read
            }
            AppHost.run(100);
        }
        assertTrue(showing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    }

    private static boolean showing() {
        Dialog picker = ShadowDialog.getLatestDialog();
        return picker instanceof CityDialog && picker.isShowing();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
