package com.bratetix.taobaobei.module.room.extra;

import com.bratetix.live.entity.PKApplyInfo;

import java.io.Serializable;

/**
 * Another anchor asked this anchor for a PK; wraps that PKApplyInfo.
 */
public class PKFromZhuBoData implements Serializable {
    public PKApplyInfo info;
}
