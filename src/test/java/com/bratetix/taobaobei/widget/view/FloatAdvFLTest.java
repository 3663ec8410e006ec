/*
 * Passes FloatAdvFL two RoomAdv entries, the first with no width scale, and checks that exactly
 * one child view is added, so the bad entry is skipped without stopping the ones after it.
 */
package com.bratetix.taobaobei.widget.view;

import com.bratetix.taobaobei.pojo.room.RoomAdv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/** The room's floating ads, placed from the fractions the server gives. */
@RunWith(RobolectricTestRunner.class)
public class FloatAdvFLTest {

    @Test
    public void anAdWithoutANumberIsSkippedAndTheNextStillShows() {
        ArrayList<RoomAdv> advs = new ArrayList<>();
        advs.add(adv(null));
        advs.add(adv("0.25"));
        FloatAdvFL layer = new FloatAdvFL(RuntimeEnvironment.getApplication());
        layer.showAdv(advs);
        assertEquals(1, layer.getChildCount());
    }

    private static RoomAdv adv(String widthScale) {
        RoomAdv adv = new RoomAdv();
        // Every value is a string the layer parses, and only img_w_scale differs between the two
        // ads.
        adv.img = "static_data/adv/1.png";
        adv.img_w_scale = widthScale;
        adv.uimgh = "1.5";
        adv.x = "0.5";
        adv.y = "0.5";
        return adv;
    }
}
