/*
 * Carries the id and nickname of the user who was cut off, both strings that stay null until their
 * setters run; no check ties them together.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A user cut off from the room (userInfoUpdate UAA).
 */
public class UAAInfo implements Serializable {
    private String userid;
    private String nickname;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
