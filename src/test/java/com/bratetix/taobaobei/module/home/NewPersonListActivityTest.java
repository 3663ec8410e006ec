/*
 * Checks that the first tile of the claw home opens a category screen listing that category's
 * machines, and that tapping a machine there starts the game page. The test signs in through
 * AppHost, starts the home and takes the sign card it opens. It then follows each started intent,
 * using rows to wait for a list's data and lay its children out before reading them. After every
 * test, stop tears the host down.
 */
package com.bratetix.taobaobei.module.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.personal.sign.SignActivity;
import com.bratetix.taobaobei.module.room.viewer.ZhuaWaWaWebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A category of the claw home lists its own machines; a machine opens its game page. */
@RunWith(RobolectricTestRunner.class)
public class NewPersonListActivityTest {

    /**
     * Runs after each test, passed or failed, so the next test does not inherit this one's host
     * state.
     */
    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void aCategoryListsItsMachinesAndOpensOne() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class));
        // Taking this intent off the queue matters, because the next nextStarted call must return
        // the screen opened by the tap, not the card.
        assertEquals(SignActivity.class.getName(), AppHost.nextStarted(20000).getComponent().getClassName()); // the daily card first
        rows((RecyclerView) home.findViewById(R.id.rv_livelist)).get(0).findViewById(R.id.iv_cover).performClick();

        // The category screen is started from the intent the tap produced. Two seconds of app time
        // let its list answer arrive before the title is read.
        Activity category = AppHost.start(AppHost.nextStarted(1000));
        AppHost.run(2000);
        assertEquals("新手专区", ((TextView) category.findViewById(R.id.tv_title)).getText().toString());
        List<View> rows = rows((RecyclerView) category.findViewById(R.id.rv_livelist));
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        }
        // Names are read in child order after layout, so this checks the order of the machines as
        // well as which ones are listed.
        assertEquals(Arrays.asList("小黄鸭", "兔兔"), names);
        assertEquals("5币/次", ((TextView) rows.get(0).findViewById(R.id.tv_price)).getText().toString());

        rows.get(0).findViewById(R.id.iv_cover).performClick();
        Intent game = AppHost.nextStarted(1000);
        assertEquals(ZhuaWaWaWebActivity.class.getName(), game.getComponent().getClassName());
        String url = game.getStringExtra("url");
        // The trailing "&" pins the id exactly: a URL with "id=40&" would not pass this check.
        assertTrue(url, url.contains("zww/game.php?id=4&"));
        // The token must be the one stored on App when signIn ran, so the game page opens for the
        // signed-in account.
        assertTrue(url, url.contains("token=" + App.getApp().getUserInfo().token));
    }

    /** The rows of the list once the server's answer is in (at most 20 s of app time). */
    private static List<View> rows(RecyclerView list) throws InterruptedException {
        // Polls in 100 ms steps of app time and stops once the adapter has items or after 200
        // steps (20000 ms). If nothing arrives, the method returns an empty list.
        for (int t = 0; t < 20000 && list.getAdapter().getItemCount() == 0; t += 100) {
            AppHost.run(100);
        }
        // RecyclerView only creates child views during layout, so the list is measured and laid
        // out at an exact 1080 x 20000 px. At that height every row fits and becomes a child,
        // where a short height would yield only the rows in view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> out = new ArrayList<>();
        // Children are collected in the order the layout placed them, so index 0 is the first row
        // on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(list.getChildAt(i));
        }
        return out;
    }
}
