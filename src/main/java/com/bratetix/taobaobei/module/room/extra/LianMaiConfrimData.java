package com.bratetix.taobaobei.module.room.extra;

import com.bratetix.live.entity.LianMaiRequestInfo;

import java.io.Serializable;

/**
 * 连麦邀请: wraps the LianMaiRequestInfo that the anchor sent, so the viewer room can ask on the
 * main thread.
 */
public class LianMaiConfrimData implements Serializable {
    public LianMaiRequestInfo info;
}
