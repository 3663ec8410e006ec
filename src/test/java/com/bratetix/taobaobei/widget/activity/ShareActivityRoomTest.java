package com.bratetix.taobaobei.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J43: the room's share icon opens the share sheet for that room; with no platform app here the share answers "nothing shared". */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityRoomTest {

    /**
     * As a new app process: the EventBus of the last test may hold a main-thread event that its ended looper never
     * ran, and would then deliver none from other threads again.
     */
    @Before
    public void newProcess() throws Exception {
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void end() throws Exception {
        AppHost.end();
    }

    @Test
    public void theRoomIsOfferedToThePlatformsAndNothingIsShared() throws Exception {
        AppHost.standIns();
        Activity room = enterRoom("13800000002", "10001");
        room.findViewById(R.id.roombottomiconView).findViewById(R.id.iv_share).performClick();
        Intent share = AppHost.nextStarted(2000);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(ShareActivity.MODE_ROOM_SHARE, share.getIntExtra("mode", -1));
        assertEquals("10001", share.getStringExtra("roomnumber"));
        assertEquals("小桃", share.getStringExtra("nickname"));
        assertEquals("小桃的深夜电台", share.getStringExtra("showtitle"));

        Activity sheet = AppHost.start(share);
        for (int id : new int[]{R.id.wxLL, R.id.wxcircleLL, R.id.qqLL, R.id.qzoneLL, R.id.sinaLL}) {
            assertEquals(View.VISIBLE, sheet.findViewById(id).getVisibility());
        }
        sheet.findViewById(R.id.wxcircleLL).performClick();
        AppHost.run(500);
        assertTrue(sheet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        assertFalse(shadowOf(sheet).getResultIntent().getBooleanExtra("shareresult", true));
    }

    private static Activity enterRoom(String mobile, String roomnumber) throws Exception {
        AppHost.launchedBefore();
        AppHost.signIn(mobile, "123456");
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), WatchLiveActivity.class).putExtra("roomnumber", roomnumber));
        Activity room = AppHost.start(AppHost.nextStarted(5000));
        AppHost.run(1500);
        return room;
    }

    private static <T extends Fragment> T fragment(Activity a, Class<T> type) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static JsonObject http(String path) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new URL(NetConfig.HOST + path).openStream(), "UTF-8")) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static String token(String mobile) throws Exception {
        return http("w1/users_login?username=" + mobile + "&password=123456").get("token").getAsString();
    }
}
