/*
 * Carries the formatted DIR.ROOM size string from a worker thread to the main-thread subscriber.
 */
package com.bratetix.taobaobei.module.setting.cache;

import java.io.Serializable;

public class LuxCacheData implements Serializable{
    public String size;

}
