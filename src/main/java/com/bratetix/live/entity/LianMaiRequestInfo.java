/*
 * Carries one co-stream request: the asking viewer's id, number and nickname, all strings that
 * stay null until set, and Serializable so it can be handed between components.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A viewer asks to co-stream (lianmai_message).
 */
public class LianMaiRequestInfo implements Serializable {
    private String userid;
    private String usernumber;
    /**
     * Nothing here checks that the three fields agree or are filled.
     */
    private String nickname;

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

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
