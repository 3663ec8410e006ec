package com.bratetix.taobaobei.module.room.extra;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.host.RoomHost.Peer;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static com.bratetix.taobaobei.host.RoomHost.enterRoom;
import static com.bratetix.taobaobei.host.RoomHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The anchor asks a viewer to co-stream; the viewer agrees, goes on the mic in a small window, and closes it.
 * The anchor's side is in FullScreenPushActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class LianMaiRequestDialogTest {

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
    public void aViewerAgreesToCoStreamAndEndsIt() throws Exception {
        AppHost.standIns();
        Peer anchor = new Peer("13800000001", "10001");
        Activity room = enterRoom("13800000002", "10001");
        anchor.send("{\"action2\":\"micOpt\",\"action\":\"lianmai_apply\",\"usernumber\":\"10002\"}");
        AppHost.run(1000);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(ask), ask instanceof LianMaiRequestDialog && ask.isShowing());
        assertTrue(texts(ask.getWindow().getDecorView()).toString(), texts(ask.getWindow().getDecorView()).toString().contains("小桃"));

        ask.findViewById(R.id.tv_confirm).performClick();
        // the success reaches the viewer's app, which goes on the mic; the anchor's app is told who is on
        JsonObject on = anchor.await("userInfoUpdate");
        assertEquals("lianmai_user", on.get("action").getAsString());
        assertTrue(on.get("data").getAsString(), on.get("data").getAsString().startsWith("10002,|"));
        AppHost.run(2000);
        View close = room.findViewById(R.id.tv_lianmai_close);
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        JsonObject off = anchor.await("userInfoUpdate");
        assertEquals("lianmai_user", off.get("action").getAsString());
        assertEquals("", off.get("data").getAsString());
        AppHost.run(1000);
        assertNull(room.findViewById(R.id.tv_lianmai_close));
        anchor.close();
    }

    @Test
    public void aViewerWhoDeclinesStaysOffTheMic() throws Exception {
        AppHost.standIns();
        Peer anchor = new Peer("13800000001", "10001");
        Activity room = enterRoom("13800000002", "10001");
        anchor.send("{\"action2\":\"micOpt\",\"action\":\"lianmai_apply\",\"usernumber\":\"10002\"}");
        AppHost.run(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals("阿北 拒绝了连麦", anchor.await("infoAlert").get("msg").getAsString());
        AppHost.run(500);
        assertNull(room.findViewById(R.id.tv_lianmai_close));
        anchor.close();
    }
}
