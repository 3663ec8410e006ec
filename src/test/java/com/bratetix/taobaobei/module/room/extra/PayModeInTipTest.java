package com.bratetix.taobaobei.module.room.extra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.host.RoomHost.Peer;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.module.room.viewer.FullScreenPullActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static com.bratetix.taobaobei.host.RoomHost.http;
import static com.bratetix.taobaobei.host.RoomHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A timed-charge room: the viewer is told the price before entering and when the anchor turns it on, pays
 * while staying, is told when it ends, and is sent out when the coins run out. The stand-in charges every second
 * here (stub.paymode.seconds) instead of every minute.
 */
@RunWith(RobolectricTestRunner.class)
public class PayModeInTipTest {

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
    public void aViewerAgreesToThePriceAndPaysWhileStaying() throws Exception {
        Peer anchor = payRoom();
        Activity door = openRoom("13800000002");
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(tip), tip instanceof PayModeInTip && tip.isShowing());
        assertEquals("该房间为付费房间，每分钟5金币", ((TextView) tip.findViewById(R.id.tv_tip)).getText().toString());
        tip.findViewById(R.id.tv_confirm).performClick();
        Intent in = AppHost.nextStarted(3000);
        assertEquals(FullScreenPullActivity.class.getName(), in.getComponent().getClassName());
        assertTrue(door.isFinishing());

        Activity room = AppHost.start(in);
        AppHost.run(1000);
        Dialog inRoom = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(inRoom), inRoom instanceof PayModeInTip && inRoom.isShowing());
        assertEquals("主播开启了付费模式，每分钟5金币", ((TextView) inRoom.findViewById(R.id.tv_tip)).getText().toString());
        inRoom.findViewById(R.id.tv_confirm).performClick();
        AppHost.run(5000);
        long paid = 1000 - Long.parseLong(balance("13800000002"));
        assertTrue("paid " + paid, paid >= 5 && paid % 5 == 0);
        assertTrue(!room.isFinishing());

        anchor.send("{\"action2\":\"end_pay_mode\"}");
        AppHost.run(1000);
        Dialog ended = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(ended), ended instanceof PayModeEndTip && ended.isShowing());
        String after = balance("13800000002");
        AppHost.run(4000);
        assertEquals(after, balance("13800000002"));
        anchor.close();
    }

    @Test
    public void leavingAtThePriceEntersNothingAndAViewerWithoutCoinsIsSentOut() throws Exception {
        Peer anchor = payRoom();
        Activity door = openRoom("13800000005"); // 小新 has no coins
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        AppHost.run(300);
        assertTrue(door.isFinishing());
        assertNull(AppHost.nextStarted(1000));

        door = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), WatchLiveActivity.class).putExtra("roomnumber", "10001"));
        AppHost.run(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        Activity room = AppHost.start(AppHost.nextStarted(3000));
        AppHost.run(5000);
        Dialog out = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(out), out instanceof KickOutTip && out.isShowing());
        assertEquals("余额不足，无法继续观看收费直播", ((TextView) out.findViewById(R.id.tv_msg)).getText().toString());
        out.findViewById(R.id.tv_cancel).performClick();
        assertTrue(room.isFinishing());
        assertEquals("0", balance("13800000005"));
        anchor.close();
    }

    /** A room started as a pay room on the anchor's setup screen charges the config's price. */
    @Test
    public void aRoomStartedAsAPayRoomChargesItsViewerTheConfigPrice() throws Exception {
        System.setProperty("stub.paymode.seconds", "1");
        try {
            AppHost.standIns();
        } finally {
            System.clearProperty("stub.paymode.seconds");
        }
        // the anchor's phone starts the show as AnchorActivity.startShow does for a pay room
        http("iumobile/apis/index.php?action=startshow&isPayMode=jishishoufei&token=" + token("13800000001"));
        openRoom("13800000002");
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("该房间为付费房间，每分钟5金币", ((TextView) tip.findViewById(R.id.tv_tip)).getText().toString());
        tip.findViewById(R.id.tv_confirm).performClick();
        AppHost.start(AppHost.nextStarted(3000));
        AppHost.run(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        AppHost.run(5000);
        long paid = 1000 - Long.parseLong(balance("13800000002"));
        assertTrue("paid " + paid, paid >= 5 && paid % 5 == 0);
    }

    /** Starts the stand-ins charging every second, and the anchor of room 10001 turns the timed charge on. */
    private static Peer payRoom() throws Exception {
        System.setProperty("stub.paymode.seconds", "1");
        try {
            AppHost.standIns();
        } finally {
            System.clearProperty("stub.paymode.seconds");
        }
        Peer anchor = new Peer("13800000001", "10001");
        anchor.send("{\"action2\":\"begin_pay_mode\"}");
        anchor.await("beginPayMode");
        return anchor;
    }

    /** Signs in and opens room 10001 as the app does, up to the price prompt. */
    private static Activity openRoom(String mobile) throws Exception {
        AppHost.launchedBefore();
        AppHost.signIn(mobile, "123456");
        Activity door = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), WatchLiveActivity.class).putExtra("roomnumber", "10001"));
        AppHost.run(1000);
        return door;
    }

    private static String balance(String mobile) throws Exception {
        return http("w1/users?token=" + token(mobile)).get("balance").getAsString();
    }
}
