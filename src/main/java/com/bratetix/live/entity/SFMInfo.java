/*
 * Holds the eight values of one fly message as plain fields with getters and setters and no logic;
 * nothing is parsed or checked, so every number arrives as text.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A paid fly message (sendGiftResult SFM): the sender's balance after it (fromyue) and the anchor's
 * points and balance.
 */
public class SFMInfo implements Serializable {
    private String roomnumber;
    private String msg;
    private String fromid;
    private String fromname;
    /**
     * The sender's remaining balance as text; a screen showing it must parse it, and null means it
     * was never set.
     */
    private String fromyue;
    private String topoint;
    private String toyue;
    /**
     * The styling object is stored by reference, so it is shared with whoever set it; because
     * CostumFlyMsgExtra is Serializable, the whole message can still be serialized.
     */
    private CostumFlyMsgExtra extra;

    public String getRoomnumber() {
        return roomnumber;
    }

    public void setRoomnumber(String roomnumber) {
        this.roomnumber = roomnumber;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFromid() {
        return fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getFromname() {
        return fromname;
    }

    public void setFromname(String fromname) {
        this.fromname = fromname;
    }

    public String getFromyue() {
        return fromyue;
    }

    public void setFromyue(String fromyue) {
        this.fromyue = fromyue;
    }

    public String getTopoint() {
        return topoint;
    }

    public void setTopoint(String topoint) {
        this.topoint = topoint;
    }

    public String getToyue() {
        return toyue;
    }

    public void setToyue(String toyue) {
        this.toyue = toyue;
    }

    public CostumFlyMsgExtra getExtra() {
        return extra;
    }

    public void setExtra(CostumFlyMsgExtra extra) {
        this.extra = extra;
    }
}
