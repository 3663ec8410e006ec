/*
 * Serializable holder of a like_num string and an isLike boolean flag.
 */
package com.bratetix.taobaobei.module.dynamic.detail;

import java.io.Serializable;

public class LikersListData implements Serializable {
    public String like_num;
    public boolean isLike;
}
