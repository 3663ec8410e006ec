/*
 * Signs in and buys two numbers through direct backend calls made with the user's token, then
 * opens the numbers screen from the personal centre grid. Both numbers must be listed, neither in
 * use, with about 30 days left on the first. Tapping the first number must mark it in use, leave
 * the other unmarked and set usernumber. Tapping "+" must then add 30 days to it and leave the
 * user balance at 3001. fromPersonalCentre finds the grid entry by its label, and cell finds a
 * list row by its number.
 */
package com.bratetix.taobaobei.module.personal.lianghao;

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

/** My pretty numbers are listed; tapping one puts it in use as my number, "+" renews the one in use. */
@RunWith(RobolectricTestRunner.class)
public class MyLiangHaoActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    /** Taps a function of the personal centre (the variant shells' "me" tab) and returns the screen it opens. */
    private static Intent fromPersonalCentre(int name) throws Exception {
        // 2000 ms lets the centre fill its grid before the entries are read.
        Activity centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class));
        AppHost.run(2000);
        RecyclerView grid = (RecyclerView) centre.findViewById(R.id.rv_function);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            AppHost.run(50);
            // Reads the holder at exactly position i after scrolling; if that position is not laid
            // out the holder is null and this line throws.
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            // The label is compared with getString(name), so it matches the resource text in
            // whatever language the app uses.
            if (centre.getString(name).equals(((TextView) cell.findViewById(R.id.tv_name)).getText().toString())) {
                cell.performClick();
                return AppHost.nextStarted(2000);
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no function " + centre.getString(name));
        return null;
    }

    /** A backend request as the signed-in user. */
    private static String call(String path) throws Exception {
        // The path is appended to NetConfig.HOST, and the token header makes the request on behalf
        // of the signed-in user.
        HttpURLConnection c = (HttpURLConnection) new URL(NetConfig.HOST + path).openConnection();
        c.setRequestProperty("token", App.getApp().getUserInfo().token);
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter makes next() return the whole body as one token; an error status
            // makes getInputStream throw, which fails the test.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static View cell(RecyclerView list, String number) {
        // Only attached children are searched, so both listed numbers are expected to be on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (number.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        fail("no number " + number);
        return null;
    }

    @Test
    public void aNumberIsPutInUseAndRenewed() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        // Each purchase must answer with a body containing "200" in quotes.
        assertTrue(call("w1/haoma/buy/10086?").contains("\"200\""));
        assertTrue(call("w1/haoma/buy/12345?").contains("\"200\""));
        Activity a = AppHost.start(fromPersonalCentre(R.string.Personal_txt_12));
        AppHost.run(1500);

        RecyclerView list = (RecyclerView) a.findViewById(R.id.rv_lianghaolist);
        assertEquals(2, list.getAdapter().getItemCount());
        View mine = cell(list, "10086");
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.iv_valid).getVisibility());
        int days = Integer.parseInt(((TextView) mine.findViewById(R.id.tv_day)).getText().toString());
        // Accepts 29 or 30, so a remaining time that rounds either way passes.
        assertTrue(String.valueOf(days), days >= 29 && days <= 30);

        mine.performClick();
        AppHost.run(2000);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        // The cells are found again after the tap, since the list may have rebound its rows.
        assertEquals(View.VISIBLE, cell(list, "10086").findViewById(R.id.iv_valid).getVisibility());
        assertEquals(View.INVISIBLE, cell(list, "12345").findViewById(R.id.iv_valid).getVisibility());
        assertEquals("10086", App.getApp().getUserInfo().usernumber);

        a.findViewById(R.id.tv_plus).performClick();
        AppHost.run(2000);
        // The renewal must add exactly 30 to the day count read before it.
        assertEquals(String.valueOf(days + 30), ((TextView) cell(list, "10086").findViewById(R.id.tv_day)).getText().toString());
        assertEquals("3001", App.getApp().getUserInfo().balance);
    }
}
