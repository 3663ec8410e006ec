/*
 * Carries one like: the room, the liker's id, name and level, and an optional badge image with its
 * height, all strings that stay null until set.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Someone liked the show (kickbackResult SKK).
 */
public class SKKInfo implements Serializable {
    private String roomnumber;
    private String userid;
    private String name;
    /**
     * The level arrives as text, so ranking likers by it means parsing first; as strings "10"
     * sorts before "9".
     */
    private String level;
    private String img;
    private String imgh;

    public String getRoomnumber() {
        return roomnumber;
    }

    public void setRoomnumber(String roomnumber) {
        this.roomnumber = roomnumber;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getImgh() {
        return imgh;
    }

    public void setImgh(String imgh) {
        this.imgh = imgh;
    }
}
