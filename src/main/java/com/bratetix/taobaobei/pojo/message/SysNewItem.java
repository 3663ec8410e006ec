/*
 * Serializable news entry of string fields. Its getter fills in the current time whenever strdate
 * is missing.
 */
package com.bratetix.taobaobei.pojo.message;

import android.text.TextUtils;

import java.io.Serializable;

import lib.util.DateUtil;

public class SysNewItem implements Serializable {

    public String id;
    public String title;
    public String http_address;
    public String date;
    public String pic;
    public String num;
    public String strdate;

    /**
     * TextUtils.isEmpty is true for null or "", and in that case DateUtil formats the present
     * moment. The fallback is never stored, so each call returns a fresh time, and reading the
     * public field directly skips it.
     */
    public String getStrdate() {
        if (TextUtils.isEmpty(strdate)) {
            return DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
        }
        return strdate;
    }
}
