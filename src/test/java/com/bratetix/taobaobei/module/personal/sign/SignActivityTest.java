/*
 * Tests the daily sign-in card. The test starts the claw home for a user who has not signed today
 * and waits up to 20 s for it to start SignActivity. It then checks the day rewards, signs, and
 * polls until the button text changes. The balance is read straight from the server with the token
 * saved at sign-in, so the check does not depend on what the app caches. Starting the home again
 * must then start nothing within 5 s.
 */
package com.bratetix.taobaobei.module.personal.sign;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The claw home opens the 7-day sign-in card while today is unsigned; signing pays the day's reward. */
@RunWith(RobolectricTestRunner.class)
public class SignActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void theHomeOffersTheCardAndSigningPaysOncePerDay() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        // The token is saved right after sign-in, and balance() uses it for both server reads.
        String token = App.getApp().getUserInfo().token;
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class));
        Intent card = AppHost.nextStarted(20000);
        assertEquals(SignActivity.class.getName(), card.getComponent().getClassName());

        Activity sign = AppHost.start(card);
        assertEquals("+5", text(sign, R.id.tv_1));
        assertEquals("+50", text(sign, R.id.tv_7));
        assertEquals("签到", text(sign, R.id.tv_status));
        assertEquals(1000, balance(token));

        sign.findViewById(R.id.tv_status).performClick();
        // Polls every 100 ms for up to 20 s of app time while the status still reads 签到; the
        // assertion below fails if it never changes.
        for (int t = 0; t < 20000 && "签到".equals(text(sign, R.id.tv_status)); t += 100) {
            AppHost.run(100);
        }
        assertEquals("今日已签到", text(sign, R.id.tv_status));
        // 1000 plus the day-1 reward of +5 gives 1005.
        assertEquals(1005, balance(token));

        // signed today: the home no longer opens the card
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class));
        // Null means the home started no screen within 5000 ms.
        assertNull(AppHost.nextStarted(5000));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The user's balance as the server now holds it. */
    private static long balance(String token) throws Exception {
        // The token goes in the query string of w1/users, and the balance field of the JSON object
        // is read as a long; try-with-resources closes the stream even when parsing fails.
        try (InputStreamReader in = new InputStreamReader(new URL(NetConfig.HOST + "w1/users?token=" + token).openStream(), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject().get("balance").getAsLong();
        }
    }
}
