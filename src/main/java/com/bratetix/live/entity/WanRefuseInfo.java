/*
 * Carries the anchor's refusal text and which game was refused, by title and price, as three
 * strings that stay null until set.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * The anchor refused a paid game (wan_jujue).
 */
public class WanRefuseInfo implements Serializable {
    private String msg;
    private String title;
    /**
     * The price stays text; parse it before any arithmetic.
     */
    private String money;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }
}
