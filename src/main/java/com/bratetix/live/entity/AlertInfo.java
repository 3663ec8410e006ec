package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A warning from the room server (infoAlert).
 */
public class AlertInfo implements Serializable {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
