/*
 * Carries the combined DIR.TEMP and DIR.ROOMTEMP size string from a worker thread to the
 * main-thread subscriber.
 */
package com.bratetix.taobaobei.module.setting.cache;

import java.io.Serializable;

public class TempCacheData implements Serializable{
    public String size;
}
