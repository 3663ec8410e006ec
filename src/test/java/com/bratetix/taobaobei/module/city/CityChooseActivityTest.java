/*
 * Walks the city switch end to end. The signed-in shell opens its home and fills the app database
 * with cities, and the city room list starts for one city code. Its location button asks the
 * chooser for a result, a search narrows the chooser and a tap returns the picked city. That
 * result is fed back to the room list, which reloads for the new city. rows waits for a list's
 * items and lays the list out so its rows exist as child views.
 */
package com.bratetix.taobaobei.module.city;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.home.HomeActivity;
import com.bratetix.taobaobei.module.home.city.CityLiveActivity;
import com.bratetix.taobaobei.module.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing another city on the city room list, from the cities the live shell loaded. */
@RunWith(RobolectricTestRunner.class)
public class CityChooseActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void aChosenCityShowsItsRooms() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        // the live shell loads the city table and opens its home
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(HomeActivity.class.getName(), AppHost.nextStarted(3000).getComponent().getClassName());
        // Waits up to 30000 of app time, in steps of 200, for at least five stored cities; if they
        // never come the loop just ends and the chooser checks below fail instead.
        for (int t = 0; t < 30000 && storedCities() < 5; t += 200) {
            AppHost.run(200);
        }

        // the near tab's city list, for the city the phone is in (Guangzhou: no room is live there)
        Intent guangzhou = new Intent(RuntimeEnvironment.getApplication(), CityLiveActivity.class);
        guangzhou.putExtra("citycode", "020");
        guangzhou.putExtra("cityname", "广州市");
        Activity city = AppHost.start(guangzhou);
        AppHost.run(1500);
        assertEquals(1, rows((RecyclerView) city.findViewById(R.id.rv_livelist)).size());
        // The only row has no tv_location view, so it is not a room row.
        assertEquals(null, rows((RecyclerView) city.findViewById(R.id.rv_livelist)).get(0).findViewById(R.id.tv_location));

        city.findViewById(R.id.locationLL).performClick();
        // Under Robolectric the click only records the start-for-result; the test starts the
        // chooser itself and later returns the result with the same recorded intent.
        ShadowActivity.IntentForResult ask = shadowOf(city).getNextStartedActivityForResult();
        assertEquals(CityChooseActivity.class.getName(), ask.intent.getComponent().getClassName());
        Activity choose = AppHost.start(ask.intent);
        AppHost.run(2000);
        assertEquals(Arrays.asList("广州市", "北京市", "广州市", "杭州市", "宁波市", "深圳市"),
                names(rows((RecyclerView) choose.findViewById(R.id.rv_citys))));

        ((EditText) choose.findViewById(R.id.et_search)).setText("hang");
        // rows waits for rv_search to get items, so the filtering may finish after setText
        // returns.
        List<View> found = rows((RecyclerView) choose.findViewById(R.id.rv_search));
        assertEquals(Arrays.asList("杭州市"), names(found));
        found.get(0).performClick();
        assertTrue(choose.isFinishing());
        Intent chosen = shadowOf(choose).getResultIntent();
        assertEquals("0571", chosen.getStringExtra("citycode"));

        // Delivers the chooser's result to the room list's onActivityResult as a RESULT_OK answer
        // to its own request.
        shadowOf(city).receiveResult(ask.intent, Activity.RESULT_OK, chosen);
        AppHost.run(1500);
        assertEquals("杭州市", ((TextView) city.findViewById(R.id.tv_city)).getText().toString());
        List<View> rooms = rows((RecyclerView) city.findViewById(R.id.rv_livelist));
        assertEquals(1, rooms.size());
        assertEquals("杭州市", ((TextView) rooms.get(0).findViewById(R.id.tv_location)).getText().toString());
    }

    /** The rows of the list once the server's answer is in (at most 20 s of app time). */
    /** How many cities the shell has put into the app's database (read off the main thread, as Room wants). */
    private static int storedCities() throws InterruptedException {
        // The one-slot array lets the anonymous Runnable hand the count back, since a captured
        // local cannot be assigned; join both waits for the query and makes the written value
        // visible here.
        final int[] count = new int[1];
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                count[0] = App.getApp().getAppDB().getCityAllDao().findAllCity().size();
            }
        });
        reader.start();
        reader.join();
        return count[0];
    }

    /**
     * Waits up to 20000 of app time for any items. It then measures and lays the list out 1080
     * wide and 20000 tall, so rows up to that height are bound as child views. The returned list
     * holds only those children and is empty if no item ever came.
     */
    private static List<View> rows(RecyclerView list) throws InterruptedException {
        for (int t = 0; t < 20000 && list.getAdapter().getItemCount() == 0; t += 100) {
            AppHost.run(100);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(list.getChildAt(i));
        }
        return out;
    }

    /**
     * Rows without a tv_city view are skipped, so there can be fewer names than rows.
     */
    private static List<String> names(List<View> rows) {
        List<String> out = new ArrayList<>();
        for (View row : rows) {
            TextView name = (TextView) row.findViewById(R.id.tv_city);
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }
}
