/*
 * Serializable holder for one ShangMaiInfo, which stays null until assigned.
 */
package com.bratetix.taobaobei.module.room.extra;

import com.bratetix.live.entity.ShangMaiInfo;

import java.io.Serializable;

public class ShangMaiData implements Serializable {
    public ShangMaiInfo info;
}
