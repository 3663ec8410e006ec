package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * The two sides' PK scores (pk_value).
 */
public class PKValueInfo implements Serializable {
    public String from;
    public String to;
}
