package com.bratetix.taobaobei.entity;

import android.content.res.Resources;
import android.text.TextUtils;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.pojo.login.User;

/**
 * The signed-in user as App keeps it (saved as JSON, posted on the bus when it changes): the
 * server's User plus what only the own account has, the token from login and the values the
 * server's user record carries under other names (App fills usernumber from haoma, point from
 * ticket, totalpoint, totalcost, ispushon from switchs, bindmobile and wxOAuth from oauths).
 * Verification states (person_verify, beibei_verify): "2" under review, "3" passed.
 */
public class UserInfo extends User {
    public String token;
    public String usernumber; // also the number of the own room
    public String point;
    public String totalpoint;
    public String totalcost;
    public String bindmobile;
    public boolean ispushon;
    public WXOAuth wxOAuth;

    public boolean isVerified() {
        return "3".equals(person_verify);
    }

    public boolean isVerifing() {
        return "2".equals(person_verify);
    }

    public boolean isPVerified() {
        return "3".equals(beibei_verify);
    }

    public boolean isPVerifing() {
        return "2".equals(beibei_verify);
    }

    public String getVerify_Txt(Resources res) {
        return verifyText(res, person_verify);
    }

    public String getPverify_Txt(Resources res) {
        return verifyText(res, beibei_verify);
    }

    private static String verifyText(Resources res, String state) {
        if ("3".equals(state)) {
            return res.getString(R.string.data_verify_pass);
        } else if ("2".equals(state)) {
            return res.getString(R.string.data_verify_ing);
        }
        return res.getString(R.string.data_verify_none);
    }

    public boolean isRootUser() {
        return "1".equals(isrootuser);
    }

    /**
     * True when the user may not open the own room from the app.
     */
    public boolean isNoPlay() {
        return "1".equals(is_no_play);
    }

    public String getConstellation() {
        return constellation == null ? "" : constellation;
    }

    /**
     * Number of users this one follows; 0 when follow_num is not a number.
     */
    public int getFavNumInt() {
        try {
            return Integer.valueOf(follow_num);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * VIP end time in seconds; 0 (not VIP) when vip_util is not a number.
     */
    public long getVipTimeUtilLong() {
        try {
            return Long.valueOf(vip_util);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The server asks for a referrer (tuijianrentip "1") and none is set yet.
     */
    public boolean shouldShowRecommendPage() {
        return "1".equals(tuijianrentip) && TextUtils.isEmpty(tuijianren);
    }

    public boolean canExitFromRecommentPage() {
        return !shouldShowRecommendPage();
    }
}
