/*
 * Holds one room viewer, parsed from the user-list response or built from an enter event, plus a
 * lazily built ranking key.
 */
package com.bratetix.taobaobei.widget.view.roomuser;

import android.text.TextUtils;

import java.io.Serializable;

public class RoomUser implements Serializable {

    public String userid;
    public String nickname;
    public String update_avatar_time;
    public String clantype;
    public String usertype;
    public String richlevel;
    public String totalcost;
    public String viplevel;
    public String usernumber;
    public String tietiao;
    public String guizhu;
    public String guard_time;
    public String anum;
    public String sortvalue;
    public String medalname;
    public String medalvalid;


    /**
     * 排序规则：贵族等级>财富等级>消费总额>用户号（越小越靠前）
     */
    public String getSortvalue(){
        // Built once and cached. For example, vip "2", rich "5", cost "300" and number "1000" give
        // "2,|5,|300,|2147482647". Null fields concatenate as "null".
        if (TextUtils.isEmpty(sortvalue)){
            sortvalue=viplevel+",|"+richlevel+",|"+totalcost+",|"+(Integer.MAX_VALUE
                    -Long.valueOf(usernumber));
        }
        return sortvalue;
    }

}
