/*
 * Signs in and opens the live-time screen from the personal centre grid, then its history screen.
 * It checks today's time and the total time, then queries date ranges on the history screen.
 * history returns the history screen and hands the live-time screen back through a one-element
 * array. pick sets a date relative to today in the date dialog behind a field. The second test
 * checks that three bad ranges are refused by toast and that the result text does not change.
 */
package com.bratetix.taobaobei.module.personal.livetime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.personal.PersonalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** My live time today and in total, and the live time of a chosen date range. */
@RunWith(RobolectricTestRunner.class)
public class MyLiveTimeActivityTest {

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    /** Taps "live time" in the personal centre (the variant shells' "me" tab), then "history" on the screen it opens. */
    private static Activity history(Activity[] liveTime) throws Exception {
        Activity centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class));
        AppHost.run(2000);
        RecyclerView grid = (RecyclerView) centre.findViewById(R.id.rv_function);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            AppHost.run(50);
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            if (centre.getString(R.string.Personal_txt_18).equals(((TextView) cell.findViewById(R.id.tv_name)).getText().toString())) {
                cell.performClick();
                Intent open = AppHost.nextStarted(2000);
                assertEquals(MyLiveTimeActivity.class.getName(), open.getComponent().getClassName());
                liveTime[0] = AppHost.start(open);
                // 1500 ms lets the totals load before "history" is tapped.
                AppHost.run(1500);
                liveTime[0].findViewById(R.id.lv_history_time).performClick();
                Intent more = AppHost.nextStarted(2000);
                assertEquals(HistoryLiveTimeActivity.class.getName(), more.getComponent().getClassName());
                return AppHost.start(more);
            }
        }
        fail("no function");
        return null;
    }

    /** Picks the day that is days away from today in the date dialog behind the given field. */
    private static void pick(Activity a, int field, int days) {
        a.findViewById(field).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Calendar.add carries the change across month and year, so an offset of -40 lands on the
        // right earlier date.
        c.add(Calendar.DATE, days);
        ((DatePicker) d.findViewById(R.id.dp_date)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.findViewById(R.id.tv_confirm).performClick();
    }

    @Test
    public void todayTotalAndAChosenRangeAreShown() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        Activity[] liveTime = new Activity[1];
        Activity h = history(liveTime);
        assertEquals("0秒", ((TextView) liveTime[0].findViewById(R.id.tv_today_time)).getText().toString());
        assertEquals("1时0分0秒", ((TextView) liveTime[0].findViewById(R.id.tv_history_time)).getText().toString());

        // A start two days back gives a range that covers the hour in the total; moving the start
        // to today then gives 0 seconds, the same as today's time.
        pick(h, R.id.start_time_ll, -2);
        h.findViewById(R.id.tv_query).performClick();
        AppHost.run(1500);
        assertEquals("直播时长：1时0分0秒", ((TextView) h.findViewById(R.id.tv_time)).getText().toString());

        pick(h, R.id.start_time_ll, 0);
        h.findViewById(R.id.tv_query).performClick();
        AppHost.run(1500);
        assertEquals("直播时长：0秒", ((TextView) h.findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void aWrongRangeIsRefusedBeforeAnyQuery() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        Activity h = history(new Activity[1]);
        TextView result = (TextView) h.findViewById(R.id.tv_time);
        String before = result.getText().toString();

        // With the start left untouched, an end of yesterday must be refused as earlier than the
        // start.
        pick(h, R.id.end_time_ll, -1);
        h.findViewById(R.id.tv_query).performClick();
        assertEquals("开始时间不能晚于结束时间", ShadowToast.getTextOfLatestToast());

        // An end of tomorrow must be refused as later than today.
        pick(h, R.id.end_time_ll, 1);
        h.findViewById(R.id.tv_query).performClick();
        assertEquals("结束时间不能晚于今天", ShadowToast.getTextOfLatestToast());

        // From 40 days back to today spans 40 days, over the 30-day limit.
        pick(h, R.id.start_time_ll, -40);
        pick(h, R.id.end_time_ll, 0);
        h.findViewById(R.id.tv_query).performClick();
        assertEquals("查询范围不能超过30天", ShadowToast.getTextOfLatestToast());

        // The run gives any request that had been sent time to answer; an unchanged result text
        // shows that none changed it.
        AppHost.run(1500);
        assertEquals(before, result.getText().toString());
    }
}
