/*
 * Holds the two ids of a viewer who left as plain strings, null until set; being Serializable, it
 * can be put in a Bundle or Intent.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A viewer left the room (bye).
 */
public class ByeInfo implements Serializable {
    private String userid;
    private String usernumber;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsernumber() {
        return usernumber;
    }

    public void setUsernumber(String usernumber) {
        this.usernumber = usernumber;
    }
}
