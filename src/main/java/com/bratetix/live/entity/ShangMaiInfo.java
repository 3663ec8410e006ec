/*
 * Carries who took a mic slot, the address of their video and the slot number.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A user took mic slot index (lianmai_user).
 */
public class ShangMaiInfo implements Serializable {
    private String usernumber;
    private String videourl;
    /**
     * A boxed Integer that stays null until set; unboxing null into an int throws
     * NullPointerException, so check it first.
     */
    private Integer index;

    public String getUsernumber() {
        return usernumber;
    }

    public void setUsernumber(String usernumber) {
        this.usernumber = usernumber;
    }

    public String getVideourl() {
        return videourl;
    }

    public void setVideourl(String videourl) {
        this.videourl = videourl;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
