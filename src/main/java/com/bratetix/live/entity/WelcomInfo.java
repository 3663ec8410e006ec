/*
 * Wraps the entering user and the mount in two nested Serializable classes that have only getters,
 * so Gson fills them by reflection on the private fields; only img and imgh have setters for code
 * to change afterwards.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Someone entered the room (welcome), read by Gson from the packet's "data": {"userinfo": {...},
 * "car": {...}}; img/imgh are the user's custom badge and its height.
 */
public class WelcomInfo implements Serializable {
    /**
     * Also null if "userinfo" is absent, so guard it the same way as car.
     */
    private UserInfo userinfo;
    /**
     * Null when the packet has no "car" object, since Gson leaves a missing key at its default;
     * check it before reading giftid or giftname.
     */
    private Car car;
    private String img;
    private String imgh;

    public UserInfo getUserinfo() {
        return userinfo;
    }

    public Car getCar() {
        return car;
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

    /**
     * The mount the user enters on.
     */
    public static class Car implements Serializable {
        private String giftid;
        private String giftname;

        public String getGiftid() {
            return giftid;
        }

        public String getGiftname() {
            return giftname;
        }
    }

    /**
     * The entering user.
     */
    public static class UserInfo implements Serializable {
        private String userid;
        private String usernumber;
        private String nickname;
        private String update_avatar_time;
        private String viplevel;
        private String richlevel;
        /**
         * Total spend and both levels are text; parse them before comparing, since as strings "10"
         * sorts before "9".
         */
        private String totalcost;

        public String getUserid() {
            return userid;
        }

        public String getUsernumber() {
            return usernumber;
        }

        public String getNickname() {
            return nickname;
        }

        public String getUpdate_avatar_time() {
            return update_avatar_time;
        }

        public String getViplevel() {
            return viplevel;
        }

        public String getRichlevel() {
            return richlevel;
        }

        public String getTotalcost() {
            return totalcost;
        }
    }
}
