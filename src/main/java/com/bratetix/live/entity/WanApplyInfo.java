/*
 * Carries one paid-game request: the game's id, title, description and price, and the asking
 * viewer's nickname, id and avatar, all as strings with plain getters and setters.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A viewer asks the anchor to play a paid game (wan_toshow).
 */
public class WanApplyInfo implements Serializable {
    /**
     * The id of the requested game, separate from userid below, which names the viewer.
     */
    private String id;
    private String title;
    private String introduce;
    /**
     * The price as text; parse it before showing or summing, and expect null when it was never
     * set.
     */
    private String money;
    private String nickname;
    private String userid;
    private String avatar;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
