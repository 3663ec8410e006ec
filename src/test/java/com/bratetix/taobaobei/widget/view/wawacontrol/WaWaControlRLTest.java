package com.bratetix.taobaobei.widget.view.wawacontrol;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.host.RoomHost.Peer;
import com.bratetix.taobaobei.widget.activity.largepic.LargePicActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.bratetix.taobaobei.host.RoomHost.enterRoom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The claw-machine panel of a pulled room: the doll's pictures and the record strip of the room's users, and
 * the start / grab controls, which only run a local 60-second countdown (no server call in the tree).
 */
@RunWith(RobolectricTestRunner.class)
public class WaWaControlRLTest {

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
    public void theDetailRecordsAndCountdownWork() throws Exception {
        AppHost.standIns();
        Peer tang = new Peer("13800000003", "10001");
        Activity room = enterRoom("13800000002", "10001");
        View panel = room.findViewById(R.id.wawaRoomBottomRL);
        RecyclerView pictures = (RecyclerView) panel.findViewById(R.id.rv_detail);
        for (int t = 0; t < 10000 && pictures.getChildCount() < 2; t += 100) {
            AppHost.run(100); // the doll's detail may answer after the room opened
        }
        assertEquals(2, pictures.getChildCount()); // 皮卡丘公仔's two pictures
        pictures.getChildAt(0).performClick();
        Intent big = AppHost.nextStarted(2000);
        assertEquals(LargePicActivity.class.getName(), big.getComponent().getClassName());

        panel.findViewById(R.id.tv_success).performClick();
        AppHost.run(300);
        View records = panel.findViewById(R.id.roomRecordListRL);
        assertEquals(View.VISIBLE, records.getVisibility());
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.wawaRoomDetailRL).getVisibility());
        assertTrue(panel.findViewById(R.id.underline).getTranslationX() > 0); // moving right, under 抓中记录
        RecyclerView strip = (RecyclerView) records.findViewById(R.id.rv_users);
        for (int t = 0; t < 10000 && strip.getAdapter().getItemCount() == 0; t += 100) {
            AppHost.run(100); // the strip's list may answer after the switch
        }
        int present = strip.getAdapter().getItemCount();
        assertTrue("strip " + present, present == 1 || present == 2); // 糖糖, and 阿北 if the list came after the join

        WaWaControlRL control = (WaWaControlRL) room.findViewById(R.id.wawaControlRL);
        assertEquals("20金币/次", ((TextView) control.findViewById(R.id.tv_price)).getText().toString());
        control.findViewById(R.id.redayRL).performClick();
        AppHost.run(300);
        assertEquals(View.VISIBLE, control.findViewById(R.id.ingRL).getVisibility());
        assertEquals(View.INVISIBLE, control.findViewById(R.id.prepareRL).getVisibility());
        TextView time = (TextView) control.findViewById(R.id.tv_time);
        assertEquals("60\"", time.getText().toString());
        AppHost.run(3000);
        int left = Integer.parseInt(time.getText().toString().replace("\"", ""));
        assertTrue("left " + left, left < 60 && left > 50);

        control.findViewById(R.id.iv_zhua).performClick();
        AppHost.run(300);
        assertEquals(View.VISIBLE, control.findViewById(R.id.prepareRL).getVisibility());
        assertEquals(View.INVISIBLE, control.findViewById(R.id.ingRL).getVisibility());

        // A grab and at once a new round: the new countdown runs alone, not beside the old one.
        control.findViewById(R.id.redayRL).performClick();
        AppHost.run(300);
        control.findViewById(R.id.iv_zhua).performClick();
        control.findViewById(R.id.redayRL).performClick();
        long start = System.nanoTime();
        while (System.nanoTime() - start < 6000000000L) {
            AppHost.run(100);
        }
        long seconds = (System.nanoTime() - start) / 1000000000L;
        AppHost.run(100);
        left = Integer.parseInt(time.getText().toString().replace("\"", ""));
        assertTrue("left " + left + " after " + seconds + " s", left >= 59 - seconds);
        tang.close();
    }
}
