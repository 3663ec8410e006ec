package com.bratetix.taobaobei.module.home;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.login.RegistActivity;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** After signing up, the claw home shows the new-user reward once. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTipActivityTest {

    /**
     * Ends the host after every test.
     */
    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void aNewUserSeesTheRewardOnce() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        register("13900000021");

        AppHost.start(home());
        // Gives the home up to 5000 ms of app time to start the card; started discards any other
        // intents it passes on the way.
        Intent tip = started(BalanceTipActivity.class, 5000);
        assertNotNull(tip);
        Activity card = AppHost.start(tip);
        assertEquals("金币+100", ((TextView) card.findViewById(R.id.tv_balance)).getText().toString());
        // Asks the server for the user holding the token the app now keeps; the balance there must
        // be 100, matching the card.
        try (InputStreamReader in = new InputStreamReader(new URL(NetConfig.HOST + "w1/users?token="
                + App.getApp().getUserInfo().token).openStream(), "UTF-8")) {
            assertEquals(100, JsonParser.parseReader(in).getAsJsonObject().get("balance").getAsLong());
        }
        card.findViewById(R.id.iv_back).performClick();
        assertTrue(card.isFinishing());
        AppHost.run(2000);

        AppHost.start(home());
        // The second home visit gets 3000 ms of app time and must start no card.
        assertNull(started(BalanceTipActivity.class, 3000));
    }

    /** The started activity of class kind among those started within ms of app time (the others are dropped). */
    private static Intent started(Class<?> kind, long ms) throws InterruptedException {
        // Every 100 ms of app time the queue of started intents is drained. Intents of other
        // classes, or with no component, are consumed and lost to later callers. Returns null when
        // ms runs out; for example, 3000 ms gives 30 rounds.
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
        // Standard output is swapped for a buffer while the code is sent, and the finally block
        // restores it even if the click or the wait throws.
        PrintStream console = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sms, true, "UTF-8"));
        // Captures the digits printed after code for this number. The mobile is used as regex
        // text, which works here because it holds only digits.
        Pattern sent = Pattern.compile("SMS to " + mobile + " \\(reg\\): code (\\d+)");
        try {
            reg.findViewById(R.id.tv_sendcode).performClick();
            // Polls the buffer every 100 ms of app time for up to 20000 ms.
            for (int t = 0; t < 20000 && !sent.matcher(sms.toString("UTF-8")).find(); t += 100) {
                AppHost.run(100);
            }
        } finally {
            System.setOut(console);
        }
        Matcher code = sent.matcher(sms.toString("UTF-8"));
        // If no code was printed, the failure message carries the app's last toast.
        assertTrue("no SMS; app said: " + ShadowToast.getTextOfLatestToast(), code.find());
        ((EditText) reg.findViewById(R.id.et_code)).setText(code.group(1));
        ((EditText) reg.findViewById(R.id.et_pwd)).setText("654321");
        ((EditText) reg.findViewById(R.id.et_pwd_confirm)).setText("654321");
        reg.findViewById(R.id.tv_submit).performClick();
        // Submitting counts as done once the screen is finishing; the assertion after the loop
        // fails if 20000 ms pass first.
        for (int t = 0; t < 20000 && !reg.isFinishing(); t += 100) {
            AppHost.run(100);
        }
        assertTrue(reg.isFinishing());
    }
}
