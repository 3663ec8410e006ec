/*
 * Drives the promotion screen end to end under Robolectric. A signed-in user opens the screen from
 * the personal centre's function grid, and the test checks the invite code shown. Taps on the QR
 * picture and on the share button are checked by the Intents they start. The share link is then
 * fetched over HTTP, and its page must name the inviter. AppHost.end runs after the test.
 */
package com.bratetix.taobaobei.module.personal.tuiguang;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.host.AppHost;
import com.bratetix.taobaobei.module.personal.PersonalActivity;
import com.bratetix.taobaobei.widget.activity.ShareActivity;
import com.bratetix.taobaobei.widget.activity.largepic.LargePicActivity;
import com.bratetix.taobaobei.widget.activity.largepic.PicItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** My promotion page shows my invite code and QR picture, opens the picture full screen and shares my invite link. */
@RunWith(RobolectricTestRunner.class)
public class MyTuiGuangActivityTest {

    @After
    public void stop() throws Exception {
        // This runs after the test even when an assertion stops it early, because JUnit runs After
        // methods on failure too.
        AppHost.end();
    }

    /** Taps a function of the personal centre (the variant shells' "me" tab) and returns the screen it opens. */
    private static Intent fromPersonalCentre(int name) throws Exception {
        // The centre is started anew and given 2000 ms of app time to fill its grid before the
        // grid is searched.
        Activity centre = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class));
        AppHost.run(2000);
        RecyclerView grid = (RecyclerView) centre.findViewById(R.id.rv_function);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Scrolling each position into view first makes the RecyclerView bind a holder for it.
            // findViewHolderForAdapterPosition returns null for a position that is not laid out,
            // and reading itemView on that null would throw.
            grid.scrollToPosition(i);
            AppHost.run(50);
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            // Cells are matched by their shown label against the string resource, so the search
            // follows the text and not the grid order.
            if (centre.getString(name).equals(((TextView) cell.findViewById(R.id.tv_name)).getText().toString())) {
                cell.performClick();
                // This returns the first Intent started within 2000 ms of the click, and the
                // caller checks which screen it names.
                return AppHost.nextStarted(2000);
            }
        }
        // This is reached only if no label matches. fail throws, so the null return never reaches
        // a caller.
        fail("no function " + centre.getString(name));
        return null;
    }

    @Test
    public void myCodeAndQrAreShownAndTheInviteLinkIsShared() throws Exception {
        AppHost.standIns();
        AppHost.launchedBefore();
        AppHost.signIn("13800000001", "123456");
        Intent open = fromPersonalCentre(R.string.Personal_txt_8);
        assertEquals(MyTuiGuangActivity.class.getName(), open.getComponent().getClassName());
        Activity a = AppHost.start(open);
        AppHost.run(1500);
        assertEquals("1001", ((TextView) a.findViewById(R.id.tv_code)).getText().toString());

        a.findViewById(R.id.iv_code).performClick();
        Intent pic = AppHost.nextStarted(2000);
        assertEquals(LargePicActivity.class.getName(), pic.getComponent().getClassName());
        // The picture reaches the large-picture screen as a serialized PicItem under the extra
        // picpath. Only the end of its large path is checked, so the host part of the path may
        // differ.
        assertTrue(((PicItem) pic.getSerializableExtra("picpath")).large.endsWith("/static_data/qrcode/10001.png"));

        a.findViewById(R.id.iv_share).performClick();
        Intent share = AppHost.nextStarted(2000);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The -1 fallback applies when the extra is missing, so the assertion fails instead of
        // matching a default.
        assertEquals(ShareActivity.MODE_OTHER_SHARE, share.getIntExtra("mode", -1));
        String link = share.getStringExtra("shareurl");
        // The link is passed as the message, so a failure shows the actual URL.
        assertTrue(link, link.endsWith("invite.php?tuijianren=10001"));
        try (InputStream in = new URL(link).openStream()) {
            // The \A delimiter makes Scanner return the whole body as one token. The page must
            // contain both the nick and the id.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page, page.contains("小桃") && page.contains("10001"));
        }
    }
}
