package com.bratetix.taobaobei.module.room.extra;

import com.bratetix.live.entity.KickOutInfo;

import java.io.Serializable;

/**
 * Serializable holder that wraps one KickOutInfo; posted when the room server kicks this user out.
 */
public class KickOutData implements Serializable {
    public KickOutInfo info;
}
