/*
 * Tests the my-tasks screen. Both tests reach it through myTasks, which finds the tasks entry in
 * the personal centre grid by its string resource and stores the centre activity in a field. Rows
 * are then found by task title through button. The first test claims a done task's reward, checks
 * the new button state and reads the experience back from the backend through call. The second
 * test taps undone tasks and checks where each one leads, including that the live task finishes
 * both the task screen and the centre.
 */
package com.bratetix.taobaobei.module.personal.task;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.home.HomeActivity;
import com.bratetix.taobaobei.module.personal.PersonalActivity;
import com.bratetix.taobaobei.module.personal.edit.EditInfoActivity;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A done task's reward is claimed for experience; an undone task's button leads to where it is done. */
@RunWith(RobolectricTestRunner.class)
public class MyTaskActivityTest {

    /**
     * Set by myTasks and kept so that a test can check afterwards whether the centre is finishing.
     */
    private Activity centre;

    @After
    public void stop() throws Exception {
        AppHost.end();
    }

    /** Taps "my tasks" in the personal centre (the variant shells' "me" tab) and shows the screen it opens. */
    private Activity myTasks() throws Exception {
        centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class));
        AppHost.run(2000);
        RecyclerView grid = (RecyclerView) centre.findViewById(R.id.rv_function);
        // The label is compared with the Personal_txt_14 resource rather than a literal, so the
        // test follows the resource text.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            AppHost.run(50);
            // Each position is scrolled into view first, because findViewHolderForAdapterPosition
            // returns null for a row that is not laid out.
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            if (centre.getString(R.string.Personal_txt_14).equals(((TextView) cell.findViewById(R.id.tv_name)).getText().toString())) {
                cell.performClick();
                Intent open = AppHost.nextStarted(2000);
                assertEquals(MyTaskActivity.class.getName(), open.getComponent().getClassName());
                Activity a = AppHost.start(open);
                AppHost.run(1500);
                return a;
            }
        }
        fail("no function");
        // Never reached, because fail throws; the return is needed for the method to compile.
        return null;
    }

    /** A backend request as the signed-in user. */
    private static String call(String path) throws Exception {
        // Unlike the balance reads in the sign-in test, the token is sent here as a request header
        // named token.
        HttpURLConnection c = (HttpURLConnection) new URL(NetConfig.HOST + path).openConnection();
        c.setRequestProperty("token", App.getApp().getUserInfo().token);
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // makes next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static TextView button(Activity a, String task) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.rv_tasks);
        // Only the rows now laid out are searched; a title that is not on screen fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (task.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_task)).getText().toString())) {
                return (TextView) list.getChildAt(i).findViewById(R.id.tv_status);
            }
        }
        fail("no task " + task);
        return null;
    }

    @Test
    public void theRewardOfADoneTaskIsClaimedOnce() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        Activity a = myTasks();
        // The list holds four tasks for this user.
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.rv_tasks)).getAdapter().getItemCount());
        TextView live = button(a, "完成一次直播");
        assertEquals("领取", live.getText().toString());
        assertTrue(live.isEnabled());

        live.performClick();
        AppHost.run(2000);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        // The button is looked up again after the claim instead of reusing the earlier reference,
        // in case the row was rebound.
        live = button(a, "完成一次直播");
        assertEquals("已完成", live.getText().toString());
        assertFalse(live.isEnabled());
        // The backend returns exp as a quoted string, so the match includes the quotes.
        assertTrue(call("w1/users?").contains("\"exp\":\"6100\""));
    }

    @Test
    public void anUndoneTaskLeadsToTheProfileOrToTheHomeTab() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000002", "123456");
        Activity a = myTasks();
        TextView profile = button(a, "完善资料（头像和简介）");
        assertEquals("去完成", profile.getText().toString());
        profile.performClick();
        assertEquals(EditInfoActivity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());

        button(a, "完成一次直播").performClick();
        // 500 ms gives the tap time to finish the task screen and start the home.
        AppHost.run(500);
        assertTrue(a.isFinishing());
        assertEquals(HomeActivity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());
        // The centre, opened earlier by myTasks, is finishing too.
        assertTrue(centre.isFinishing());
    }
}
