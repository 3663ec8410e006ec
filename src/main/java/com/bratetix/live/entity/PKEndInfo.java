package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A PK ended (pk_end); winner is the winning room number.
 */
public class PKEndInfo implements Serializable {
    public String from;
    public String to;
    public String winner;
}
