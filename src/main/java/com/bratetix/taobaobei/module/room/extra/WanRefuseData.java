package com.bratetix.taobaobei.module.room.extra;

import com.bratetix.live.entity.WanRefuseInfo;

import java.io.Serializable;

/**
 * The anchor refused this viewer's play request; wraps that WanRefuseInfo.
 */
public class WanRefuseData implements Serializable {
    public WanRefuseInfo info;
}
