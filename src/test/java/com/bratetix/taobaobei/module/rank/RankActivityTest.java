package com.bratetix.taobaobei.module.rank;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.rank.action.ActionRankFragment;
import com.bratetix.taobaobei.module.rank.week.WeekRankFragment;
import com.bratetix.taobaobei.widget.view.InfoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weekly senders' board and the event-gift board with its gift and sender/receiver choices. */
@RunWith(RobolectricTestRunner.class)
public class RankActivityTest {

    @After
    public void end() throws Exception {
        AppHost.end();
        settle();
    }

    @Test
    public void theWeeklyAndEventGiftBoardsRankByTheGiftsSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.standIns();
        AppHost.launchedBefore();
        Activity rank = AppHost.start(new Intent(app, RankActivity.class));
        AppHost.run(2000);
        assertEquals("[500, 巡管, 125, 阿北]", rows(page(rank, WeekRankFragment.class)).toString());
        // the first row, with its medal: the nick has a width and the follow toggle lies inside the row
        View first = ((RecyclerView) page(rank, WeekRankFragment.class).findViewById(R.id.rv_users)).getChildAt(0);
        View status = first.findViewById(R.id.iv_status);
        assertTrue(((InfoView) first.findViewById(R.id.infoView)).getChildAt(0).getWidth() > 0);
        assertTrue(status.getWidth() > 0 && status.getRight() <= ((View) status.getParent()).getWidth());

        // the event board opens on its first event (roses, none sent yet); the sports-car event is chosen from its list
        rank.findViewById(R.id.eventRL).performClick();
        AppHost.run(2000);
        View event = page(rank, ActionRankFragment.class);
        assertEquals("玫瑰", ((TextView) event.findViewById(R.id.tv_tag)).getText().toString());
        assertEquals("[]", rows(event).toString());
        event.findViewById(R.id.tagLL).performClick();
        AppHost.run(300);
        PopupWindow tags = shadowOf(app).getLatestPopupWindow();
        ((RecyclerView) tags.getContentView().findViewById(R.id.rv_tags)).findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.run(1500);
        assertEquals("跑车", ((TextView) event.findViewById(R.id.tv_tag)).getText().toString());
        assertEquals("[500, 巡管]", rows(event).toString());

        event.findViewById(R.id.typeLL).performClick();
        AppHost.run(300);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_receive).performClick();
        AppHost.run(1500);
        assertEquals("收到榜", ((TextView) event.findViewById(R.id.tv_send)).getText().toString());
        assertEquals("[500, 小桃]", rows(event).toString());
    }

    private static View page(Activity a, Class<? extends Fragment> cls) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The amount and nick of each row of a board's list. */
    private static List<String> rows(View page) {
        List<String> out = new ArrayList<>();
        collect(page.findViewById(R.id.rv_users), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof InfoView) {
            out.add(((TextView) ((InfoView) v).getChildAt(0)).getText().toString()); // the nick
        } else if (v.getId() == R.id.tv_num) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Runs what the app still posted to the main looper while it was torn down. An event left queued there
     * would be dropped with the test and leave EventBus's main-thread poster waiting for it for good.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
