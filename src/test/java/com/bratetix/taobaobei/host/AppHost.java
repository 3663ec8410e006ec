package com.bratetix.taobaobei.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import android.widget.EditText;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.module.launcher.LauncherActivity;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.main.Main2Activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: starts the stand-in servers of stubs/server in this
 * process when nothing listens on their ports yet, starts activities by their intents, runs the main looper
 * while the servers answer, follows the activities the app starts and saves a screen as a PNG.
 */
public final class AppHost {
    private static boolean mine;
    private static final java.util.List<ActivityController<? extends Activity>> started = new java.util.ArrayList<>();

    private AppHost() {
    }

    /** Starts the stand-ins from the seed, unless stubs/run.sh's are already listening. */
    public static void standIns() throws Exception {
        if (!listening(Integer.getInteger("stub.http.port", 8080))) {
            System.setProperty("stub.data", new File("target/stub-data").getAbsolutePath());
            stub.server.Main.main(new String[0]);
            mine = true;
        }
    }

    /** Ends the test: destroys the activities started here (so none stays on the EventBus) and stops the stand-ins. */
    public static void end() throws Exception {
        for (ActivityController<? extends Activity> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already paused or destroyed by the app itself
            }
        }
        started.clear();
        try {
            // lets posts that wait for the main thread (EventBus's among them) finish before the next test
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // the app's own failure after the test's checks
        }
        if (mine) {
            stub.server.Main.stop();
            mine = false;
        }
    }

    /** As on a phone where the app was opened before: the launcher has run and the server config is kept. */
    public static void launchedBefore() throws Exception {
        grantAll();
        start(launcher());
        nextStarted(20000);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /**
     * Signs in as a seeded user on the app's own login screen, opened over the main shell as in the app: the shell
     * fetches the whole user when the login screen reports success.
     */
    public static void signIn(String mobile, String password) throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
        for (int t = 0; t < 20000 && (App.getApp().getUserInfo() == null || App.getApp().getUserInfo().userid == null); t += 100) {
            run(100);
        }
        run(500);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The user allows every permission that the manifest asks for, as on the system's dialog. */
    public static void grantAll() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(asked);
    }

    /** The intent the system's launcher sends. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), LauncherActivity.class));
    }

    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        Activity a = c.get();
        run(300);
        return a;
    }

    /** Lets ms of app time pass on the main looper, giving the worker threads real time to answer. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs until the app starts another activity, at most ms of app time; null if it starts none. */
    public static Intent nextStarted(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null) {
                return i;
            }
            if (i != null) {
                System.out.println("intent outside the app: " + i);
            }
            run(50);
        }
        return null;
    }

    public static File snap(Activity a, File dir, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 1080, 1920);
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
