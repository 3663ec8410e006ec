/*
 * Serializable event carrying an int tag, with constants for the search-to-home and home-to-shop
 * tags.
 */
package com.bratetix.taobaobei.module.user.search;

import java.io.Serializable;

public class SearchToVipEvent implements Serializable {
    public int tag;
    public static final int SEARCH_TO_HOME = 0;
    public static final int HOME_TO_SHOP = 1;

    public SearchToVipEvent(int t) {
        tag = t;
    }
}
