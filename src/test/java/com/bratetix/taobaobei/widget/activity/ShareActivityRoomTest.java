package com.bratetix.taobaobei.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.bratetix.taobaobei.host.RoomHost.enterRoom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The room's share icon opens the share sheet for that room; with no platform app here the share answers "nothing shared". */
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
}
