/*
 * Serializable holder for one PKValueInfo, which stays null until assigned.
 */
package com.bratetix.taobaobei.module.room.extra;

import com.bratetix.live.entity.PKValueInfo;

import java.io.Serializable;

public class PKValueData implements Serializable {
    public PKValueInfo info;
}
