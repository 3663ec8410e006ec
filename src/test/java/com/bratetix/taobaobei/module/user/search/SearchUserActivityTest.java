/*
 * Checks SearchUserActivity two ways after signing in through the main shell. Typed keywords list
 * matches inline in a UserListFragment. Chosen gender and active-time filters are submitted to
 * SearchResultActivity, whose rows open profiles. Star and age filters are refused to a user
 * without VIP: they show a dialog whose confirm closes the form and leads to ShopActivity's VIP
 * page. Helpers find fragments, lay out rows, collect row texts and run the app until OkHttp's
 * dispatcher stays idle.
 */
package com.bratetix.taobaobei.module.user.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.main.Main2Activity;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.shop.ShopActivity;
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.util.HttpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding users by a keyword, or by gender and active time on the result screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchUserActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void aKeywordFindsUsersInlineAndFiltersListTheMatches() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000002"); // 阿北
        Activity search = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SearchUserActivity.class));
        ((EditText) search.findViewById(R.id.et_search)).setText("小");
        settle();
        RecyclerView found = (RecyclerView) fragment(search, UserListFragment.class).getView().findViewById(R.id.rv_users);
        assertEquals(2, found.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        names.addAll(texts(row(found, 0)));
        names.addAll(texts(row(found, 1)));
        assertTrue(names.toString(), names.contains("小桃") && names.contains("小新"));
        ((EditText) search.findViewById(R.id.et_search)).setText("");
        AppHost.run(100);
        assertTrue(fragment(search, UserListFragment.class).isHidden());

        // girls active within three days
        search.findViewById(R.id.tv_gender_girl).performClick();
        search.findViewById(R.id.tv_time_3d).performClick();
        assertTrue(search.findViewById(R.id.tv_gender_girl).isSelected());
        search.findViewById(R.id.tv_submit).performClick();
        Intent toResult = AppHost.nextStarted(1000);
        assertEquals(SearchResultActivity.class.getName(), toResult.getComponent().getClassName());
        // The captured intent is started through AppHost.start, so the result screen runs with the
        // extras the form put in it.
        Activity result = AppHost.start(toResult);
        settle();
        RecyclerView users = (RecyclerView) result.findViewById(R.id.rv_users);
        // Row order is asserted here: row 0 and row 1 each hold a set name.
        assertEquals(2, users.getAdapter().getItemCount());
        assertTrue(texts(row(users, 0)).contains("小桃"));
        assertTrue(texts(row(users, 1)).contains("糖糖"));
        row(users, 1).performClick();
        Intent profile = AppHost.nextStarted(1000);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1003", profile.getStringExtra("userid"));
    }

    @Test
    public void ageAndStarFiltersNeedVipAndLeadToTheVipShop() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000002"); // no VIP
        // ZhuaWaWaActivity is started and settled before the search form; the loop at the end
        // skips any intents that come before ShopActivity's.
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class));
        settle();
        Activity search = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SearchUserActivity.class));
        search.findViewById(R.id.tv_star).performClick();
        Dialog vip = ShadowDialog.getLatestDialog();
        assertTrue(vip.isShowing());
        vip.findViewById(R.id.tv_cancel).performClick();
        search.findViewById(R.id.tv_age).performClick();
        // The age filter reuses the very dialog instance the star filter showed, and shows it
        // again after cancel.
        assertEquals(vip, ShadowDialog.getLatestDialog());
        assertTrue(vip.isShowing());
        // Confirm has to leave the search form finishing within 300 ms.
        vip.findViewById(R.id.tv_confirm).performClick();
        AppHost.run(300);
        assertTrue(search.isFinishing());
        Intent next = AppHost.nextStarted(2000);
        // Takes intents one by one, each with a 1000 ms wait, until one targets ShopActivity or
        // none is returned; the next line fails on none.
        while (next != null && !ShopActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = AppHost.nextStarted(1000);
        }
        assertNotSame(null, next);
        // The -1 default makes a missing position extra fail rather than pass.
        assertEquals(2, next.getIntExtra("position", -1)); // the VIP page
    }

    private static Fragment fragment(Activity a, Class<? extends Fragment> kind) {
        // Returns the first fragment of the given class, or throws an AssertionError naming it
        // when there is none.
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /** Signs in from the main shell, as in the app: when the login succeeds the shell fetches the signed-in user. */
    private static void signIn(String mobile) throws Exception {
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        // Clears the screens started during sign-in, so later nextStarted calls see only this
        // test's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the app until the requests it sent (and those their answers sent) are answered and shown. */
    private static void settle() throws Exception {
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        // Steps 50 ms at a time and stops after 6 quiet steps in a row, or after 20000 ms without
        // failing.
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    private static View row(RecyclerView rv, int position) {
        // Rows below the 1920 px height limit have no view holder, and reading them throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts a row shows. */
    private static List<String> texts(View v) {
        // Collects texts depth-first in child order, skipping views that are neither TextView nor
        // ViewGroup.
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
