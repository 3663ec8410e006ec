package com.bratetix.taobaobei.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import com.bratetix.taobaobei.application.base.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (tools/start.sh): starts the app from its launcher intent, twice, as a user opening it a second
 * time (the splash picture the launcher fetches shows from then on), or starts the activity named by
 * -Dstart.activity with -Dstart.extras=k=v,k=v, after signing in on the login screen as -Dstart.user=mobile[:password]
 * when given (and waiting for the app's chat service to sign in). Follows every activity the app goes on to start, writes a PNG
 * of each screen to target/screens and prints the screens in order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final File dir = new File("target/screens");

    @Test
    public void start() throws Exception {
        AppHost.standIns();
        AppHost.grantAll();
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            follow(AppHost.launcher(), "1-");
            follow(AppHost.launcher(), "2-");
        } else {
            AppHost.launchedBefore();
            String user = System.getProperty("start.user", "");
            if (!user.isEmpty()) {
                AppHost.signIn(user.split(":")[0], user.contains(":") ? user.split(":")[1] : "123456");
                System.out.println("signed in: " + (App.getApp().getUserInfo() != null));
                try {
                    AppHost.chatSignedIn();
                    System.out.println("signed in to the chat server: " + App.getApp().getXmppConnection().getUser());
                } catch (AssertionError e) {
                    System.out.println("signed in to the chat server: no (" + e.getMessage() + ")");
                }
            }
            Intent intent = new Intent();
            for (String kv : System.getProperty("start.extras", "").split(",")) {
                if (kv.contains("=")) {
                    intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                }
            }
            intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
                    name.startsWith("com.") ? name : "com.bratetix.taobaobei." + name));
            follow(intent, "");
        }
        AppHost.end();
    }

    private void follow(Intent intent, String prefix) throws Exception {
        for (int n = 1; intent != null && n <= 8; n++) {
            Activity a = AppHost.start(intent);
            AppHost.run(2000);
            File png = AppHost.snap(a, dir, prefix + n + "-" + a.getClass().getSimpleName());
            System.out.println("screen " + prefix + n + ": " + a.getClass().getName() + " -> " + png);
            intent = AppHost.nextStarted(20000);
        }
    }
}
