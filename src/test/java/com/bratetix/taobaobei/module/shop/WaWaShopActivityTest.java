/*
 * Checks the doll shop tab reached from the claw-machine home: tapping the found tab starts
 * WaWaShopActivity and finishes the home screen. The grid's adapter is polled until data arrives,
 * then the grid is laid out tall enough that each item gets a child view. The first entry, newest
 * first, is checked and opened, and the buy button on the detail page only answers with a toast.
 */
package com.bratetix.taobaobei.module.shop;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.shop.wawa.detail.WaWaDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The doll shop tab of the claw home lists the dolls people show; one opens its detail page. */
@RunWith(RobolectricTestRunner.class)
public class WaWaShopActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void theShopTabListsDollsAndOpensOne() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class));
        home.findViewById(R.id.foundLL).performClick();
        Intent tab = AppHost.nextStarted(1000);
        assertEquals(WaWaShopActivity.class.getName(), tab.getComponent().getClassName());
        // The tab replaces the home screen, so home is finishing right after the tap.
        assertTrue(home.isFinishing());

        Activity shop = AppHost.start(tab);
        RecyclerView grid = (RecyclerView) shop.findViewById(R.id.rv_livelist);
        // Waits in 100 steps up to 200 rounds until the adapter holds items; if none arrive the
        // child count check fails.
        for (int t = 0; t < 20000 && grid.getAdapter().getItemCount() == 0; t += 100) {
            AppHost.run(100);
        }
        // A 20000 pixel height lets every item be laid out as a child, so exactly 4 children means
        // 4 listed dolls.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 20000);
        assertEquals(4, grid.getChildCount());
        View first = grid.getChildAt(0);
        // In this row tv_name holds the status text and tv_price the poster's nickname, and the
        // assertions go by those ids as they stand.
        assertEquals("正在直播", ((TextView) first.findViewById(R.id.tv_name)).getText().toString()); // newest first
        assertEquals("小桃", ((TextView) first.findViewById(R.id.tv_price)).getText().toString());

        first.performClick();
        Intent detail = AppHost.nextStarted(1000);
        assertEquals(WaWaDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row's intent carries its dynamic id 304 as a string extra, which the detail screen
        // loads from.
        assertEquals("304", detail.getStringExtra("dynamicid"));
        Activity doll = AppHost.start(detail);
        AppHost.run(1500);
        doll.findViewById(R.id.tv_buy).performClick();
        // Tapping buy only shows this toast; the test expects no screen or purchase to follow.
        assertEquals("逗你呢", ShadowToast.getTextOfLatestToast());
    }
}
