/*
 * Tests the my-mounts screen reached from the personal centre's function grid. The first test buys
 * two mounts through the backend, then rides one by tapping it and renews it with the plus button.
 * It checks the ridden marker, the server's record, the day count and the balance. The second test
 * signs in as a user without mounts, whose list has a single row; tapping it finishes this screen
 * and the centre and opens the shop. The centre is kept in a field so the second test can check
 * that it finished.
 */
package com.bratetix.taobaobei.module.personal.zuojia;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.personal.PersonalActivity;
import com.bratetix.taobaobei.module.shop.ShopActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** My mounts are listed; tapping one rides it, "+" renews the one ridden; with none, a tap leads to the shop. */
@RunWith(RobolectricTestRunner.class)
public class MyZuoJiaActivityTest {

    /**
     * myMounts sets this field, and the no-mount test reads it once the shop has opened.
     */
    private Activity centre;

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    /** Taps "my mounts" in the personal centre (the variant shells' "me" tab) and shows the screen it opens. */
    private Activity myMounts() throws Exception {
        centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class));
        // The centre gets 2000 ms to fill its grid before it is searched.
        AppHost.run(2000);
        RecyclerView grid = (RecyclerView) centre.findViewById(R.id.rv_function);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to before its holder is read, because a position that is
            // not laid out has no holder.
            grid.scrollToPosition(i);
            AppHost.run(50);
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            if (centre.getString(R.string.Personal_txt_13).equals(((TextView) cell.findViewById(R.id.tv_name)).getText().toString())) {
                cell.performClick();
                Intent open = AppHost.nextStarted(2000);
                // Clicking the matched cell must start MyZuoJiaActivity, which is then started and
                // given 1500 ms to load.
                assertEquals(MyZuoJiaActivity.class.getName(), open.getComponent().getClassName());
                Activity a = AppHost.start(open);
                AppHost.run(1500);
                return a;
            }
        }
        fail("no function");
        return null;
    }

    /** A backend request as the signed-in user. */
    private static String call(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(NetConfig.HOST + path).openConnection();
        // Callers pass paths ending in a bare ?, so the token travels only in the token header.
        c.setRequestProperty("token", App.getApp().getUserInfo().token);
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter returns the whole body as one string.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static View cell(RecyclerView list, String name) {
        // Only children already laid out are searched, so the named row must be on screen, and
        // fail ends the test otherwise.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        fail("no mount " + name);
        return null;
    }

    @Test
    public void aMountIsRiddenAndRenewed() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        // A quoted "200" in the body marks success. Buying mounts 1 and 3 gives the list its two
        // rows.
        assertTrue(call("w1/horse/buy/1?").contains("\"200\""));
        assertTrue(call("w1/horse/buy/3?").contains("\"200\""));
        Activity a = myMounts();

        RecyclerView list = (RecyclerView) a.findViewById(R.id.rv_horselist);
        assertEquals(2, list.getAdapter().getItemCount());
        View bike = cell(list, "自行车");
        assertEquals(View.INVISIBLE, bike.findViewById(R.id.iv_valid).getVisibility());
        // The day count is read before renewal so the added days can be checked.
        int days = Integer.parseInt(((TextView) bike.findViewById(R.id.tv_day)).getText().toString());

        bike.performClick();
        AppHost.run(2000);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        // After riding, only the bike's marker shows and the car's stays hidden.
        assertEquals(View.VISIBLE, cell(list, "自行车").findViewById(R.id.iv_valid).getVisibility());
        assertEquals(View.INVISIBLE, cell(list, "跑车").findViewById(R.id.iv_valid).getVisibility());
        // The server must now record mount 1 as the user's ridden mount.
        assertTrue(call("w1/users?").contains("\"horse_id\":\"1\""));

        a.findViewById(R.id.tv_plus).performClick();
        AppHost.run(2000);
        // Renewal adds 30 days, so a bike showing 7 must then show 37.
        assertEquals(String.valueOf(days + 30), ((TextView) cell(list, "自行车").findViewById(R.id.tv_day)).getText().toString());
        // The balance in the app's user info must read 1800 after the two purchases and the
        // renewal.
        assertEquals("1800", App.getApp().getUserInfo().balance);
    }

    @Test
    public void withNoMountATapOnTheEmptyListOpensTheMountShop() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity a = myMounts();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.rv_horselist);
        // With no mounts the adapter still holds one item, the row that leads to the shop.
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        AppHost.run(500);
        assertTrue(a.isFinishing());
        Intent shop = AppHost.nextStarted(2000);
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(0, shop.getIntExtra("position", -1));
        // The shop's tab position must be 0, and the centre that opened this screen must be
        // finishing too.
        assertTrue(centre.isFinishing());
    }
}
