package com.bratetix.taobaobei.module.room.pwdshare;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.room.StartShowActivity;
import com.bratetix.taobaobei.module.room.anchor.FullScreenPushActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An anchor on air with a room password shares it: the card shows it, copies it, and viewers find the room by it. */
@RunWith(RobolectricTestRunner.class)
public class RoomPwdShareActivityTest {

    private static ActivityController<FullScreenPushActivity> room;

    @After
    public void end() throws Exception {
        if (room != null && !room.get().isDestroyed()) {
            room.pause().stop().destroy();
        }
        room = null;
        AppHost.end();
        settle();
    }

    /**
     * Runs what the app still posted to the main looper while it was torn down. An event left queued there
     * would be dropped with the test and leave EventBus's main-thread poster waiting for it for good.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theAnchorSharesHerRoomPassword() throws Exception {
        Activity live = onAir("周末唱歌", true);
        String pwd = myRoom().getString("pwd");
        assertTrue(pwd, pwd.matches("\\d{4}"));

        // going on air shows the password bar and opens the card at once
        Intent card = AppHost.nextStarted(5000);
        assertEquals(RoomPwdShareActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(View.VISIBLE, live.findViewById(R.id.pwdLL).getVisibility());
        assertEquals(pwd, ((TextView) live.findViewById(R.id.tv_pwd)).getText().toString());
        Activity share = AppHost.start(card);
        int[] boxes = {R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4};
        for (int i = 0; i < 4; i++) {
            assertEquals(pwd.substring(i, i + 1), ((TextView) share.findViewById(boxes[i])).getText().toString());
        }
        assertEquals(View.GONE, share.findViewById(R.id.tv_5).getVisibility());
        share.findViewById(R.id.fzLL).performClick();
        assertEquals("房间密码已复制", ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pwd, cm.getText().toString());
        share.findViewById(R.id.wxLL).performClick(); // no WeChat here: the share ends and the card closes
        AppHost.run(500);
        assertTrue(share.isFinishing());

        // the password bar opens the card again, and a viewer's phone finds the room by the password
        live.findViewById(R.id.pwdLL).performClick();
        assertEquals(pwd, AppHost.nextStarted(1000).getStringExtra("roompwd"));
        assertEquals("10001", api("iumobile/apis/index.php?action=get_roomnumber&pwd=" + pwd + "&token=" + token("13800000002"))
                .getString("roomnumber"));
    }

    /** Signs the anchor 小桃 in under the main shell, sets up a show and starts it; returns the live room. */
    private static Activity onAir(String title, boolean pwd) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        AppHost.start(new Intent(app, Main2Activity.class)); // the shell fetches the signed-in user
        for (int i = 0; i < 60 && TextUtils.isEmpty(App.getApp().getUserInfo().usernumber); i++) {
            AppHost.run(100);
        }
        shadowOf(app).clearNextStartedActivities();
        Activity setup = AppHost.start(new Intent(app, StartShowActivity.class));
        ((EditText) setup.findViewById(R.id.et_title)).setText(title);
        if (pwd) {
            setup.findViewById(R.id.tv_pwd).performClick();
        }
        setup.findViewById(R.id.tv_beginlive).performClick();
        AppHost.start(AppHost.nextStarted(3000));
        room = Robolectric.buildActivity(FullScreenPushActivity.class, AppHost.nextStarted(5000)).setup();
        AppHost.run(300);
        room.get().findViewById(R.id.tv_ready).performClick();
        AppHost.run(1000);
        for (int i = 0; i < 100 && !Boolean.getBoolean("app.media.fail") && !title.equals(myRoom().getString("showtitle")); i++) {
            AppHost.run(100); // until the server has started the show
        }
        return room.get();
    }

    /** The anchor's room as the server now has it. */
    private static JSONObject myRoom() throws Exception {
        return api("iumobile/apis/index.php?action=get_room_info&roomnumber=10001&token=" + App.getApp().getUserInfo().token);
    }

    private static JSONObject api(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8080/" + path).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Signs a user in on another phone; returns the token. */
    private static String token(String mobile) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/w1/users_login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + mobile + "&password=123456").getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("token");
        }
    }
}
