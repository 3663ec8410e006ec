/*
 * Checks that the claw home, opened with no user signed in, fills its banner and its list of tiles
 * from the server, and that each tap starts the right screen. A category tile starts the category
 * list with its tag and name. A machine tile starts login, and the banner page in view starts a
 * web page. The rows helper waits for the list's data and lays its children out. shownPage lays
 * out the banner and finds the page in view.
 */
package com.bratetix.taobaobei.module.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.login.LoginActivity;
import com.bratetix.taobaobei.widget.activity.WebActivity;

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
import static org.junit.Assert.assertTrue;

/** The claw home shows the server's banner and machine grid; a category opens its list. */
@RunWith(RobolectricTestRunner.class)
public class ZhuaWaWaActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    @Test
    public void theHomeShowsBannerAndMachinesAndOpensWhatIsTapped() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity home = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ZhuaWaWaActivity.class));
        ConvenientBanner banner = (ConvenientBanner) home.findViewById(R.id.cb_adv);
        // The banner only has an adapter once its data has been set, so this polls in 100 ms steps
        // for up to 20000 ms of app time.
        for (int t = 0; t < 20000 && banner.getAdapter() == null; t += 100) {
            AppHost.run(100);
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.advRL).getVisibility());
        // The server answer yields exactly two banner pages.
        assertEquals(2, banner.getAdapter().getCount());

        RecyclerView grid = (RecyclerView) home.findViewById(R.id.rv_livelist);
        List<View> rows = rows(grid);
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        }
        // The first tile is a category, listed together with the machines.
        assertEquals(Arrays.asList("新手专区", "皮卡丘", "小熊维尼"), names);
        // Row 1 is the first machine, so its price label is checked rather than the category's.
        assertEquals("20币/次", ((TextView) rows.get(1).findViewById(R.id.tv_price)).getText().toString());

        // a category (device "0") opens its own list
        rows.get(0).findViewById(R.id.iv_cover).performClick();
        Intent category = AppHost.nextStarted(1000);
        assertEquals(NewPersonListActivity.class.getName(), category.getComponent().getClassName());
        // The tag and name extras tell the category screen which list to load and what title to
        // show.
        assertEquals("1", category.getStringExtra("tag"));
        assertEquals("新手专区", category.getStringExtra("name"));

        // a machine needs a signed-in user: the login screen opens
        rows.get(1).findViewById(R.id.iv_cover).performClick();
        // This test never calls signIn, so tapping a machine starts login instead of a game.
        assertEquals(LoginActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());

        // the banner shown opens its page
        View page = shownPage(banner);
        // The banner may have turned by itself, so the expected title and URL follow the current
        // item. Item 0 expects the help page, and any other item expects the agreement page.
        boolean first = banner.getCurrentItem() == 0;
        page.performClick();
        Intent web = AppHost.nextStarted(1000);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(first ? "新手福利" : "用户协议", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").endsWith(first ? "zww/help.php" : "help_page.php?userid=4&type=new"));
    }

    /** The rows of the list once the server's answer is in (at most 20 s of app time). */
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
     * Lays the banner out at 1080 x 288 and returns the pager child whose left edge equals the
     * pager's scroll offset, which is the page in view. At scrollX 1080, for example, it returns
     * the child laid out at left 1080. If no child matches, it falls back to the first child.
     */
    private static View shownPage(ConvenientBanner banner) {
        ViewGroup pager = banner.getViewPager();
        banner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(288, View.MeasureSpec.EXACTLY));
        banner.layout(0, 0, 1080, 288);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        return pager.getChildAt(0);
    }
}
