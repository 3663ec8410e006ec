/*
 * Drives a viewer's room through its "more" sheet under Robolectric. The test enters room 10001 as
 * a signed-in viewer and opens the sheet from the bottom bar. Each switch is then checked by the
 * drawable resource its icon was made from and by the toast or overlay text it produces. Steps
 * that open dialogs, show the video label or load a page are followed by AppHost.run before their
 * checks. The sound and effect switches are checked right after the click, so their toasts and
 * icons change within the click itself. The EventBus default instance is cleared before each test
 * and AppHost.end() runs after it.
 */
package com.bratetix.taobaobei.module.room.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.bratetix.taobaobei.host.RoomHost.enterRoom;
import static com.bratetix.taobaobei.host.RoomHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The viewer's "more" sheet turns gift sound, gift effects and the video off and on, and opens an in-room game. */
@RunWith(RobolectricTestRunner.class)
public class ViewFunctionDialogTest {

    /**
     * As a new app process: the EventBus of the last test may hold a main-thread event that its ended looper never
     * ran, and would then deliver none from other threads again.
     */
    @Before
    public void newProcess() throws Exception {
        // Clearing the private static field by reflection makes the next EventBus.getDefault()
        // build a new bus; the field is static, so set takes null as its target, and
        // getDeclaredField throws NoSuchFieldException if the bus class has no field of that name.
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void end() throws Exception {
        AppHost.end();
    }

    @Test
    public void theMoreSheetTogglesSoundEffectsAndVideoAndOpensAGame() throws Exception {
        AppHost.standIns();
        // Enters room 10001 as the user with that mobile number; the returned activity is the room
        // screen whose views the rest of the test looks up.
        Activity room = enterRoom("13800000002", "10001");
        View bar = room.findViewById(R.id.roombottomiconView);
        bar.findViewById(R.id.iv_more).performClick();
        // Lets the sheet be built and shown, so that getLatestDialog() below returns it.
        AppHost.run(300);
        Dialog more = ShadowDialog.getLatestDialog();
        // All three switches start on; icons are compared by the resource id each drawable was
        // created from, not by its pixels.
        assertEquals(R.drawable.function_music_on, icon(more, R.id.iv_giftmusic));
        assertEquals(R.drawable.function_animate_on, icon(more, R.id.iv_animate));
        assertEquals(R.drawable.function_video_on, icon(more, R.id.iv_video));

        more.findViewById(R.id.giftmusicLL).performClick();
        assertEquals("礼物音效已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.function_music_off, icon(more, R.id.iv_giftmusic));
        more.findViewById(R.id.animateLL).performClick();
        assertEquals("礼物特效已关闭", ShadowToast.getTextOfLatestToast());
        // With effects off the icon is function_animate_no; turning effects back on is checked
        // only by its toast.
        assertEquals(R.drawable.function_animate_no, icon(more, R.id.iv_animate));
        more.findViewById(R.id.animateLL).performClick();
        assertEquals("礼物特效已开启", ShadowToast.getTextOfLatestToast());

        // Turning the video off shows on the room screen itself, where the tv_video_above label
        // becomes visible with its text, while only the sheet's icon changes.
        more.findViewById(R.id.videoLL).performClick();
        AppHost.run(300);
        TextView above = (TextView) room.findViewById(R.id.tv_video_above);
        assertEquals(View.VISIBLE, above.getVisibility());
        assertEquals("视频已关闭", above.getText().toString());
        assertEquals(R.drawable.function_video_off, icon(more, R.id.iv_video));
        more.findViewById(R.id.videoLL).performClick();
        AppHost.run(300);
        // Turning the video on again hides the label as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, above.getVisibility());

        more.findViewById(R.id.gameLL).performClick();
        AppHost.run(1500);
        Dialog games = ShadowDialog.getLatestDialog();
        // The game row opens a second dialog, and assertNotSame proves getLatestDialog moved on
        // from the sheet.
        assertNotSame(more, games);
        RecyclerView list = (RecyclerView) games.findViewById(R.id.rv_games);
        assertEquals(1, list.getChildCount());
        assertTrue(texts(list.getChildAt(0)).contains("猜大小"));
        list.getChildAt(0).performClick();
        AppHost.run(1000);
        View web = room.findViewById(R.id.roomwebRL);
        assertEquals(View.VISIBLE, web.findViewById(R.id.gameFL).getVisibility());
        // The chosen game loads in the room's own web layer; its URL must carry game id 1 and this
        // room's number between other query parameters, hence the & on both sides.
        String url = ((com.tencent.smtt.sdk.WebView) web.findViewById(R.id.wv_game)).getUrl();
        assertTrue(url, url.contains("v2/goto_game_page?gameid=1&") && url.contains("&roomnumber=10001&"));
    }

    private static int icon(Dialog d, int id) {
        // Reads, through the drawable's Robolectric shadow, the resource id the ImageView's
        // current drawable was inflated from; the cast fails if the id names a view that is not an
        // ImageView.
        return shadowOf(((ImageView) d.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
