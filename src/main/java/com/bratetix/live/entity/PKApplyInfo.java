package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * An anchor asks another (to) for a PK of time seconds (pk_fromzhubo); from and to are room
 * numbers.
 */
public class PKApplyInfo implements Serializable {
    public String from;
    public String to;
    public String time;
    public String from_nickname;
    public String to_nickname;
}
