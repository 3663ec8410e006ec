package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A PK began (pk_start, pk_start_pc); a PC PK carries both anchors' video addresses.
 */
public class PKStartInfo implements Serializable {
    public String from;
    public String to;
    public String time;
    public String from_nickname;
    public String to_nickname;
    public String from_video;
    public String to_video;
    public boolean isPC;
}
