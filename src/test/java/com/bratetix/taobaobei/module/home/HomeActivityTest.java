/*
 * Checks the three live lists of the home pager against the local server: the hot page with its
 * banner, the followed page (also when it is empty), and the near page with its city list.
 * signedInHome prepares the host and signs in before starting HomeActivity. page finds a pager
 * fragment by class. rows waits for a list to fill, lays it out tall, and returns the row views so
 * their location text and clicks can be checked. The phone's position is supplied through the
 * app.lat and app.lng system properties.
 */
package com.bratetix.taobaobei.module.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.home.city.CityLiveActivity;
import com.bratetix.taobaobei.module.home.focus.FocusInHomeFragment;
import com.bratetix.taobaobei.module.home.hot.HotInHomeFragment;
import com.bratetix.taobaobei.module.home.near.NearInHomeFragment;
import com.bratetix.taobaobei.module.identity.IdentityActivity;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.module.user.UserInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.viewpager.banner.ConvenientBanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The live lists of the live-flavour home (hot with its banner, followed, newest with the city list). */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void stop() throws Exception {
        // System properties outlive a test in the same JVM, so the position set by one test is
        // cleared before the next.
        System.clearProperty("app.lat");
        System.clearProperty("app.lng");
        AppHost.end();
    }

    @Test
    public void hotRoomsShowUnderTheBannerAndOpenTheRoom() throws Exception {
        Activity home = signedInHome("13800000002");
        Fragment hot = page(home, HotInHomeFragment.class);
        ConvenientBanner banner = (ConvenientBanner) hot.getView().findViewById(R.id.cb_adv);
        // Polls every 100 ms for up to 20000 ms. If the adapter is still null after that, the next
        // line throws NullPointerException.
        for (int t = 0; t < 20000 && banner.getAdapter() == null; t += 100) {
            AppHost.run(100);
        }
        assertEquals(1, banner.getAdapter().getCount());
        assertEquals(View.VISIBLE, hot.getView().findViewById(R.id.advRL).getVisibility());
        List<View> rows = rows(hot);
        // Rows come in layout order, so this is the order of the server's hot list.
        assertEquals(Arrays.asList("深圳市", "杭州市"), locations(rows));

        // A cover click starts the room with its roomnumber, and a click on the anchor area starts
        // the user page with the userid extra.
        rows.get(0).findViewById(R.id.iv_cover).performClick();
        Intent room = AppHost.nextStarted(1000);
        assertEquals(WatchLiveActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("10001", room.getStringExtra("roomnumber"));
        rows.get(1).findViewById(R.id.userRL).performClick();
        Intent anchor = AppHost.nextStarted(1000);
        assertEquals(UserInfoActivity.class.getName(), anchor.getComponent().getClassName());
        assertEquals("1003", anchor.getStringExtra("userid"));

        // the banner asks an unverified user to verify as an anchor
        ViewGroup pager = banner.getViewPager();
        // The banner is measured and laid out at 1080 by 288 px so its pager lays out the first
        // page view before it is clicked.
        banner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(288, View.MeasureSpec.EXACTLY));
        banner.layout(0, 0, 1080, 288);
        pager.getChildAt(0).performClick();
        assertEquals(IdentityActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
    }

    @Test
    public void theFollowedTabListsTheRoomsOfFollowedAnchors() throws Exception {
        Activity home = signedInHome("13800000005"); // follows 小桃 only
        home.findViewById(R.id.tv_top_focus).performClick();
        // After the tab switch, 2000 ms of app time lets the followed list load; a single room is
        // expected.
        AppHost.run(2000);
        List<View> rows = rows(page(home, FocusInHomeFragment.class));
        assertEquals(Arrays.asList("深圳市"), locations(rows));
        rows.get(0).findViewById(R.id.iv_cover).performClick();
        assertEquals("10001", AppHost.nextStarted(1000).getStringExtra("roomnumber"));
    }

    /** Nobody followed yet, the empty tab leads to the hot rooms. */
    @Test
    public void anEmptyFollowedTabLeadsToTheHotRooms() throws Exception {
        Activity home = signedInHome("13800000003");
        ViewPager pager = (ViewPager) home.findViewById(R.id.vp_home);
        home.findViewById(R.id.tv_top_focus).performClick();
        AppHost.run(2000);
        // Tapping the followed tab leaves the pager at index 0, so that is the followed page.
        assertEquals(0, pager.getCurrentItem());
        List<View> rows = rows(page(home, FocusInHomeFragment.class));
        assertEquals(1, rows.size());
        // The single row of an empty followed list has no tv_location view, and tapping it moves
        // the pager to index 1.
        assertNull(rows.get(0).findViewById(R.id.tv_location));
        rows.get(0).performClick();
        AppHost.run(500);
        assertEquals(1, pager.getCurrentItem());
    }

    /** The newest rooms, and the rooms of the city the phone is in. */
    @Test
    public void theNearTabListsNewestRoomsAndOpensTheLocatedCity() throws Exception {
        System.setProperty("app.lat", "22.5415"); // the phone is in Shenzhen
        System.setProperty("app.lng", "114.055");
        Activity home = signedInHome("13800000002");
        home.findViewById(R.id.tv_top_near).performClick();
        AppHost.run(2000);
        Fragment near = page(home, NearInHomeFragment.class);
        // The near list comes in the reverse order of the hot list; the city label shows the city
        // found from the properties.
        assertEquals(Arrays.asList("杭州市", "深圳市"), locations(rows(near)));
        assertEquals("深圳市", ((TextView) near.getView().findViewById(R.id.tv_city)).getText().toString());

        near.getView().findViewById(R.id.cityLL).performClick();
        Intent open = AppHost.nextStarted(1000);
        assertEquals(CityLiveActivity.class.getName(), open.getComponent().getClassName());
        // nextStarted only returns the intent, so the test starts the city screen itself.
        Activity city = AppHost.start(open);
        AppHost.run(1500);
        assertEquals("深圳市", ((TextView) city.findViewById(R.id.tv_city)).getText().toString());
        List<View> rows = rows((RecyclerView) city.findViewById(R.id.rv_livelist));
        assertEquals(Arrays.asList("深圳市"), locations(rows));
        rows.get(0).findViewById(R.id.iv_cover).performClick();
        assertEquals("10001", AppHost.nextStarted(1000).getStringExtra("roomnumber"));
    }

    /**
     * The host set-up and sign-in come before the home is started; then 2000 ms of app time passes
     * before the test reads anything.
     */
    private static Activity signedInHome(String mobile) throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn(mobile, "123456");
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        AppHost.run(2000);
        return home;
    }

    /**
     * Returns the first fragment held by the support FragmentManager that is of class kind, and
     * fails with an AssertionError naming the class if the pager has not created one.
     */
    private static Fragment page(Activity home, Class<? extends Fragment> kind) {
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError(kind.getSimpleName() + " not in the pager");
    }

    private static List<View> rows(Fragment list) throws InterruptedException {
        return rows((RecyclerView) list.getView().findViewById(R.id.rv_livelist));
    }

    /** The rows of the list once the server's answer is in (at most 20 s of app time). */
    private static List<View> rows(RecyclerView list) throws InterruptedException {
        // An empty list after 20000 ms is not an error here; the caller's checks fail instead.
        for (int t = 0; t < 20000 && list.getAdapter().getItemCount() == 0; t += 100) {
            AppHost.run(100);
        }
        // Laid out exactly 20000 px high, so rows up to that total height are attached as children
        // and getChildAt returns them top to bottom.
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
     * Each row must hold a tv_location TextView, else NullPointerException; used only on lists of
     * room rows.
     */
    private static List<String> locations(List<View> rows) {
        List<String> out = new ArrayList<>();
        for (View row : rows) {
            out.add(((TextView) row.findViewById(R.id.tv_location)).getText().toString());
        }
        return out;
    }
}
