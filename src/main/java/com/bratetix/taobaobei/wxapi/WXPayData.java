package com.bratetix.taobaobei.wxapi;

import java.io.Serializable;

/**
 * Result of a WeChat payment, posted by WXPayEntryActivity; success is true only for a paid order.
 */
public class WXPayData implements Serializable {

    public boolean success;

    public WXPayData(boolean suc) {
        this.success = suc;
    }
}
