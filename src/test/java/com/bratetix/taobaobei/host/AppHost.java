package com.bratetix.taobaobei.host;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import android.widget.EditText;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.launcher.LauncherActivity;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.module.main.Main2Activity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: starts the stand-in servers of stubs/server in this
 * process when nothing listens on their ports yet, starts activities by their intents, runs the main looper
 * while the servers answer, creates and starts the services the app starts, follows the activities the app
 * starts and saves a screen as a PNG.
 */
public final class AppHost {
    /** The password of the chat account admin, which sends the app's pushed notices. */
    public static final String CHAT_ADMIN_PASSWORD = System.getProperty("stub.chat.admin.password", "admin123456");
    private static boolean mine;
    private static Process chat;
    private static final java.util.List<XMPPTCPConnection> others = new java.util.ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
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
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
        for (XMPPTCPConnection c : others) {
            c.disconnect();
        }
        others.clear();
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
        if (chat != null) {
            chat.destroy();
            chat.waitFor(10, TimeUnit.SECONDS);
            chat = null;
        }
    }

    /**
     * Starts the chat stand-in, Debian's prosody with stubs/server/prosody.cfg.lua, unless one listens on 5222
     * already (stubs/run.sh's): a fresh certificate that this JVM trusts, an empty account store, and the
     * account admin. The backend makes the users' accounts when it issues their tokens.
     */
    public static void chatServer() throws Exception {
        if (listening(5222)) {
            return;
        }
        File dir = new File("target/stub-chat").getAbsoluteFile();
        // TLS keeps the trust it first loaded, so a second start in this JVM keeps the certificate
        boolean trusted = (dir + "/truststore.p12").equals(System.getProperty("javax.net.ssl.trustStore"));
        exec(new ProcessBuilder("rm", "-rf", trusted ? dir + "/data" : dir.getPath()));
        new File(dir, "data").mkdirs();
        if (!trusted) {
            exec(new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=" + NetConfig.CHAT_SERVER, "-addext", "subjectAltName=DNS:" + NetConfig.CHAT_SERVER,
                    "-keyout", dir + "/chat.key", "-out", dir + "/chat.crt"));
            exec(new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-importcert", "-noprompt",
                    "-alias", "stub-chat", "-file", dir + "/chat.crt", "-keystore", dir + "/truststore.p12",
                    "-storetype", "PKCS12", "-storepass", "changeit"));
        }
        System.setProperty("javax.net.ssl.trustStore", dir + "/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("stub.prosody.config", new File("stubs/server/prosody.cfg.lua").getAbsolutePath());
        System.setProperty("stub.prosody.dir", dir.getPath());
        System.setProperty("stub.chat.host", NetConfig.CHAT_SERVER);
        ProcessBuilder pb = new ProcessBuilder("prosody", "--config", System.getProperty("stub.prosody.config"), "-F");
        pb.environment().put("STUB_PROSODY_DIR", dir.getPath());
        pb.environment().put("STUB_CHAT_HOST", NetConfig.CHAT_SERVER);
        chat = pb.redirectErrorStream(true).redirectOutput(new File(dir, "prosody.out")).start();
        for (int t = 0; !listening(5222); t += 100) {
            if (t > 30000 || !chat.isAlive()) {
                throw new AssertionError("prosody did not start; see " + dir + "/prosody.out");
            }
            Thread.sleep(100);
        }
        stub.server.Chat.register("admin", CHAT_ADMIN_PASSWORD);
        // ready once it takes a TLS sign-in, which also readies this JVM's TLS before the app's first one
        chatUser("admin", CHAT_ADMIN_PASSWORD).disconnect();
    }

    /** Runs the app until its chat service has signed in to the chat server, at most 20 s. */
    public static void chatSignedIn() throws Exception {
        for (int t = 0; App.getApp().getXmppConnection() == null; t += 100) {
            if (t > 20000) {
                throw new AssertionError("the app did not sign in to the chat server");
            }
            run(100);
        }
    }

    /** Another person on the chat server, signed in as userid with password (a token the backend issued). */
    public static XMPPTCPConnection chatUser(String userid, String password) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(userid, password).setServiceName(NetConfig.CHAT_SERVER)
                .setHost(NetConfig.CHAT_SERVER).setPort(5222).setResource("phone")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        c.connect();
        c.login();
        others.add(c);
        return c;
    }

    /** The messages that this other person receives, in order, from chats that anyone starts. */
    public static BlockingQueue<Message> inbox(XMPPTCPConnection person) {
        final BlockingQueue<Message> got = new LinkedBlockingQueue<>();
        ChatManager.getInstanceFor(person).addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                chat.addMessageListener(new ChatMessageListener() {
                    @Override
                    public void processMessage(Chat chat, Message message) {
                        got.add(message);
                    }
                });
            }
        });
        return got;
    }

    /** Runs the app until the next message reaches the inbox, at most 15 s; null if none does. */
    public static Message next(BlockingQueue<Message> inbox) throws InterruptedException {
        Message m = null;
        for (int t = 0; m == null && t < 15000; t += 50) {
            run(50);
            m = inbox.poll();
        }
        return m;
    }

    private static void exec(ProcessBuilder pb) throws Exception {
        Process p = pb.redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new AssertionError("failed: " + pb.command());
        }
    }

    /** Android's part for services: each one the app starts is created once and given the start; a stop destroys it. */
    private static void services() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> c = services.get(i.getComponent().getClassName());
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(i.getComponent().getClassName(), c);
            }
            c.withIntent(i).startCommand(0, services.size());
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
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
        for (int t = 0; t < 20000 && (App.getApp().getUserInfo() == null || App.getApp().getUserInfo().nickname == null); t += 100) {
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

    /** The user pulls a pull-to-refresh layout down from near its top and lets go. */
    public static void pullDown(View pull) {
        long down = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 100, 450, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 100, 450, 0));
    }

    /** Lets ms of app time pass on the main looper, giving the worker threads real time to answer. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            services();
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
