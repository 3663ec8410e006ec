package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A system line in the room chat (sendGiftResult SYS).
 */
public class SYSInfo implements Serializable {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
