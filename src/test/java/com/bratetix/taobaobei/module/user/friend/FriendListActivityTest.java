/*
 * Checks FriendListActivity's fans and follows pages and its type-to-search list after signing in
 * through the main shell. Following a fan back is done on one instance, and a second instance
 * opened on the follows page must show it, so the result has to come from the server. list() finds
 * a page's RecyclerView through the fragment manager. row() lays out a list so a row's view
 * exists, and texts() gathers every text that row shows. settle() steps the app until OkHttp's
 * dispatcher stays idle after each request.
 */
package com.bratetix.taobaobei.module.user.friend;

import android.app.Activity;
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
import com.bratetix.taobaobei.module.user.UserInfoActivity;
import com.bratetix.taobaobei.util.HttpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My fans and follows with follow toggles, and finding friends by typing a name. */
@RunWith(RobolectricTestRunner.class)
public class FriendListActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void aFanFollowedBackShowsUnderFollowsAndTypingFindsFriends() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        signIn("13800000001"); // 小桃: fans 阿北 and 小新, follows 阿北
        // The position extra picks the opening page: 0 here shows the FanListFragment page, and 1
        // below shows FavListFragment.
        Activity friends = open(0);
        RecyclerView fans = list(friends, FanListFragment.class);
        assertEquals(2, fans.getAdapter().getItemCount());
        assertTrue(texts(row(fans, 0)).contains("阿北"));
        // The second fan row is the one not yet followed back; its iv_status is the toggle tapped
        // next.
        View xin = row(fans, 1);
        assertTrue(texts(xin).contains("小新"));

        xin.findViewById(R.id.iv_status).performClick();
        settle();

        // the follows page, opened anew, reads both from the server
        Activity later = open(1);
        RecyclerView follows = list(later, FavListFragment.class);
        assertEquals(2, follows.getAdapter().getItemCount());
        // Names from both rows are collected so the check does not depend on the order the server
        // returns them in.
        List<String> names = new ArrayList<>();
        names.addAll(texts(row(follows, 0)));
        names.addAll(texts(row(follows, 1)));
        assertTrue(names.toString(), names.contains("阿北") && names.contains("小新"));

        // typing shows the friends found, whose rows open their profiles
        ((EditText) later.findViewById(R.id.et_search)).setText("糖");
        settle();
        RecyclerView found = list(later, UserListFragment.class);
        assertEquals(1, found.getAdapter().getItemCount());
        View tang = row(found, 0);
        assertTrue(texts(tang).contains("糖糖"));
        tang.performClick();
        Intent profile = AppHost.nextStarted(1000);
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The found row opens the profile of user 1003.
        assertEquals("1003", profile.getStringExtra("userid"));
    }

    private static Activity open(int position) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendListActivity.class);
        intent.putExtra("position", position);
        Activity a = AppHost.start(intent);
        settle();
        return a;
    }

    /** The list a page of the banner shows. */
    private static RecyclerView list(Activity a, Class<? extends Fragment> page) {
        // Returns the first fragment of the given class. f.getView() is null for a fragment with
        // no view yet, which throws here; no fragment of that class throws an AssertionError
        // naming it.
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return (RecyclerView) f.getView().findViewById(R.id.rv_users);
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** Signs in from the main shell, as in the app: when the login succeeds the shell fetches the signed-in user. */
    private static void signIn(String mobile) throws Exception {
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        AppHost.signIn(mobile, "123456");
        settle();
        // Clears the screens started during sign-in, so later nextStarted calls see only this
        // screen's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the app until the requests it sent (and those their answers sent) are answered and shown. */
    private static void settle() throws Exception {
        Field f = HttpUtils.class.getDeclaredField("mClient");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(HttpUtils.getInstance())).dispatcher();
        // Stops after 6 quiet 50 ms steps in a row (no running or queued call), or after 20000 ms
        // without failing; a new call resets the count.
        for (int t = 0, quiet = 0; t < 20000 && quiet < 6; t += 50) {
            AppHost.run(50);
            quiet = d.runningCallsCount() + d.queuedCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    private static View row(RecyclerView rv, int position) {
        // Rows below the 1920 px height limit get no view holder, so asking for one of them throws
        // a NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts a row shows. */
    private static List<String> texts(View v) {
        // Walks the view depth-first in child order. An EditText counts as a TextView, and views
        // that are neither TextView nor ViewGroup, such as images, add nothing.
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
