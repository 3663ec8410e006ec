/*
 * Carries the formatted DIR.CACHE_GLIDE size string from a worker thread to the main-thread
 * subscriber.
 */
package com.bratetix.taobaobei.module.setting.cache;

import java.io.Serializable;

public class PicCacheData implements Serializable {
    public String size;
}
