/*
 * Event that carries the status text BindWxActivity shows after a WeChat bind attempt.
 */
package com.bratetix.taobaobei.module.setting.bindwx;

import java.io.Serializable;

public class WxResultData implements Serializable {
    public String info;
}
