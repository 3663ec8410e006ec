package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Put out of the room (kickOut). tag: 1 no noble rank, 2 balance too low for fly messages, 0 other.
 */
public class KickOutInfo implements Serializable {
    private String code;
    private String msg;
    private int tag;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
