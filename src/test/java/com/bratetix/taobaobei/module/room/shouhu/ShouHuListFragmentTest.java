/*
 * Enters a room as a viewer and drives the guard flow: the guard icon opens a list fragment whose
 * button leads to a purchase activity offering four plans. Buying a plan debits the viewer's
 * balance, which is read back from the server's users endpoint, and the list then shows the viewer
 * with a remaining time and a renew label. The second test picks a plan priced above the balance.
 * It checks that the refusal toast appears, that the balance is unchanged and that the server's
 * guard list for the room stays empty.
 */
package com.bratetix.taobaobei.module.room.shouhu;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.room.shouhu.kaitong.KaiShouHu2Activity;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static com.bratetix.taobaobei.host.RoomHost.enterRoom;
import static com.bratetix.taobaobei.host.RoomHost.fragment;
import static com.bratetix.taobaobei.host.RoomHost.http;
import static com.bratetix.taobaobei.host.RoomHost.texts;
import static com.bratetix.taobaobei.host.RoomHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The room's guard icon lists the anchor's guards and leads to buying a guard with the balance. */
@RunWith(RobolectricTestRunner.class)
public class ShouHuListFragmentTest {

    /**
     * As a new app process: the EventBus of the last test may hold a main-thread event that its ended looper never
     * ran, and would then deliver none from other threads again.
     */
    @Before
    public void newProcess() throws Exception {
        // Setting the static field to null makes the next EventBus.getDefault() call build a new
        // bus instead of reusing the previous test's bus.
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void end() throws Exception {
        // JUnit calls this after every test, whether it passed or failed.
        AppHost.end();
    }

    @Test
    public void aViewerBuysAGuardAndIsListedAsOne() throws Exception {
        AppHost.standIns();
        Activity room = enterRoom("13800000002", "10001");
        room.findViewById(R.id.iv_shouhu).performClick();
        AppHost.run(1500);
        ShouHuListFragment guards = fragment(room, ShouHuListFragment.class);
        assertEquals("开通守护", ((TextView) guards.getView().findViewById(R.id.tv_kaitong)).getText().toString());
        // Before buying, the viewer is not listed, and the button offers opening.
        assertFalse(texts(guards.getView()).contains("阿北"));

        guards.getView().findViewById(R.id.tv_kaitong).performClick();
        Intent open = AppHost.nextStarted(3000);
        assertEquals(KaiShouHu2Activity.class.getName(), open.getComponent().getClassName());
        Activity buy = AppHost.start(open);
        AppHost.run(1500);
        assertEquals("小桃(10001)", ((TextView) buy.findViewById(R.id.tv_user)).getText().toString());
        RecyclerView plans = (RecyclerView) buy.findViewById(R.id.rv_list);
        assertEquals(4, plans.getChildCount());
        // With no plan tapped, the first plan is shown: 500 for one month.
        assertEquals("500", ((TextView) buy.findViewById(R.id.tv_price)).getText().toString()); // the first plan is chosen
        assertEquals("1个月", ((TextView) buy.findViewById(R.id.tv_time)).getText().toString());

        buy.findViewById(R.id.tv_kaitong).performClick();
        AppHost.run(1500);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        // The balance starts at 1000, the amount the second test finds untouched, so buying the
        // 500 plan leaves 1000 - 500 = 500.
        assertEquals("500", http("w1/users?token=" + token("13800000002")).get("balance").getAsString());

        // The purchase activity is finished by hand before the icon is tapped again. The list
        // fragment is then fetched anew instead of reusing the old reference.
        buy.finish();
        room.findViewById(R.id.iv_shouhu).performClick();
        AppHost.run(1500);
        guards = fragment(room, ShouHuListFragment.class);
        List<String> shown = texts(guards.getView());
        // The one-month plan shows 30 days remaining, and the button now offers renewal.
        assertTrue(shown.toString(), shown.contains("阿北") && shown.contains("剩余：30天"));
        assertEquals("续费守护", ((TextView) guards.getView().findViewById(R.id.tv_kaitong)).getText().toString());
    }

    @Test
    public void aPlanAboveTheBalanceIsRefusedAndNothingIsTaken() throws Exception {
        AppHost.standIns();
        Activity room = enterRoom("13800000002", "10001");
        room.findViewById(R.id.iv_shouhu).performClick();
        AppHost.run(1500);
        fragment(room, ShouHuListFragment.class).getView().findViewById(R.id.tv_kaitong).performClick();
        Activity buy = AppHost.start(AppHost.nextStarted(3000));
        AppHost.run(1500);
        RecyclerView plans = (RecyclerView) buy.findViewById(R.id.rv_list);
        // Index 2 is the third plan, priced at 2000, which is twice the 1000 balance.
        plans.getChildAt(2).performClick();
        AppHost.run(300);
        assertEquals("2000", ((TextView) buy.findViewById(R.id.tv_price)).getText().toString());

        buy.findViewById(R.id.tv_kaitong).performClick();
        AppHost.run(1500);
        assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast());
        assertEquals("1000", http("w1/users?token=" + token("13800000002")).get("balance").getAsString());
        // getuserlist with guard=1 is fetched without a token, and its user array must be empty,
        // so no guard was recorded for the room.
        JsonObject list = http("iumobile/apis/index.php?action=getuserlist&roomnumber=10001&guard=1");
        assertEquals(0, list.getAsJsonArray("user").size());
    }
}
