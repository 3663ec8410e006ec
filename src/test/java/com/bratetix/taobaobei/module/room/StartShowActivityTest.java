package com.bratetix.taobaobei.module.room;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.room.anchor.FullScreenPushActivity;
import com.bratetix.taobaobei.pojo.room.RoomInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An anchor sets up a show; the loading screen fetches her room and opens the push screen on it. */
@RunWith(RobolectricTestRunner.class)
public class StartShowActivityTest {

    @After
    public void end() throws Exception {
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
    public void theAnchorSetsUpHerShowAndThePushScreenOpensOnHerRoom() throws Exception {
        signedInAnchor();
        Application app = RuntimeEnvironment.getApplication();
        Activity setup = AppHost.start(new Intent(app, StartShowActivity.class));
        assertEquals("快来看我直播", ((EditText) setup.findViewById(R.id.et_title)).getText().toString());
        ((EditText) setup.findViewById(R.id.et_title)).setText("周末唱歌");
        setup.findViewById(R.id.tv_pwd).performClick();
        setup.findViewById(R.id.tv_paymode).performClick();
        assertTrue(setup.findViewById(R.id.tv_pwd).isSelected());
        assertTrue(setup.findViewById(R.id.tv_type_normal).isSelected());
        setup.findViewById(R.id.tv_beginlive).performClick();

        Intent loading = AppHost.nextStarted(3000);
        assertEquals(PlayLiveActivity.class.getName(), loading.getComponent().getClassName());
        assertTrue(setup.isFinishing());
        AppHost.start(loading);
        Intent push = AppHost.nextStarted(5000);
        assertEquals(FullScreenPushActivity.class.getName(), push.getComponent().getClassName());
        assertEquals("周末唱歌", push.getStringExtra("title"));
        assertEquals("1", push.getStringExtra("roompwd"));
        assertTrue(push.getBooleanExtra("ispaymode", false));
        assertEquals("小桃", ((RoomInfo) push.getSerializableExtra("roominfo")).nickname);
        Activity room = AppHost.start(push);
        assertEquals("10001", ((TextView) room.findViewById(R.id.tv_roomnumber)).getText().toString());

        // the title is kept for the next show
        Activity again = AppHost.start(new Intent(app, StartShowActivity.class));
        assertEquals("周末唱歌", ((EditText) again.findViewById(R.id.et_title)).getText().toString());
    }

    /** Rules: a show needs a title, and an anchor already in her room cannot open another. */
    @Test
    public void aShowNeedsATitleAndOnlyOneRoomAtATime() throws Exception {
        signedInAnchor();
        Application app = RuntimeEnvironment.getApplication();
        Activity setup = AppHost.start(new Intent(app, StartShowActivity.class));
        ((EditText) setup.findViewById(R.id.et_title)).setText("");
        setup.findViewById(R.id.tv_beginlive).performClick();
        assertEquals("请输入直播标题", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.nextStarted(500));

        ((EditText) setup.findViewById(R.id.et_title)).setText("周末唱歌");
        setup.findViewById(R.id.tv_beginlive).performClick();
        AppHost.start(AppHost.nextStarted(3000));
        AppHost.start(AppHost.nextStarted(5000)); // her live room

        Activity second = AppHost.start(new Intent(app, StartShowActivity.class));
        second.findViewById(R.id.tv_beginlive).performClick();
        Activity loading = AppHost.start(AppHost.nextStarted(3000));
        assertEquals("你正在直播，不能进入其他房间", ShadowToast.getTextOfLatestToast());
        assertTrue(loading.isFinishing());
        assertNull(AppHost.nextStarted(2000));
    }

    /** Signs the anchor 小桃 in under the main shell, which fetches her user record. */
    private static void signedInAnchor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        AppHost.start(new Intent(app, Main2Activity.class));
        for (int i = 0; i < 60 && TextUtils.isEmpty(App.getApp().getUserInfo().usernumber); i++) {
            AppHost.run(100);
        }
        shadowOf(app).clearNextStartedActivities();
    }
}
