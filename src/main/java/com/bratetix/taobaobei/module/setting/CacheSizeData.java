/*
 * Event that carries the computed cache-size text from the worker thread to the settings screen.
 */
package com.bratetix.taobaobei.module.setting;

import java.io.Serializable;

public class CacheSizeData implements Serializable {
    public String totalsize;//带单位后缀
}
