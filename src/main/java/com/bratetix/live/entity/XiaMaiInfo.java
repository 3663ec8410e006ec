package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A user left the mic (lianmai_user); index is the slot, null when the packet names none.
 */
public class XiaMaiInfo implements Serializable {
    private Integer index;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
