/*
 * Holds one gift event: twenty string fields for the packet's values, plus three primitive fields
 * for its local display (arrival time, and whether and how large its animation plays), and one
 * check, isValiedGift, that screens out packets naming no gift.
 */
package com.bratetix.live.entity;

import android.text.TextUtils;
import java.io.Serializable;

/**
 * A gift sent in the room (sendGiftResult SGG): the gift, how many (giftcount; attach is the
 * running total of a combo), sender and receiver with their balances after it, a jackpot multiple,
 * and the sender's custom badge (img, imgh). time is when it arrived here (ms); isflash and
 * flashscale say whether and how big its frame animation plays.
 */
public class SGGInfo implements Serializable {
    private String giftid;
    private String giftname;
    private String giftimg;
    private String giftflash;
    /**
     * The count of this send, as text; attach is the running total of the combo, so three sends of
     * giftcount "10" in one combo leave attach at "30".
     */
    private String giftcount;
    private String attach;
    private String fromid;
    private String fromname;
    private String fromlevel;
    private String fromyue;
    private String update_avatar_time;
    private String toid;
    private String toname;
    /**
     * The anchor's points and balance after the gift, kept as text like every packet value here.
     */
    private String topoint;
    private String toyue;
    private String toyueadd;
    /**
     * The jackpot multiple and money are both text and stay null unless set; parse them before
     * comparing, since as strings "10" sorts before "9".
     */
    private String reward_multiple;
    private String reward_money;
    /**
     * The sender's custom badge image and its height, both text and null when none was set.
     */
    private String img;
    private String imgh;
    /**
     * These primitives start at 0, 0.0f and false rather than null, so a gift whose setters never
     * ran has time 0, scale 0 and plays no frame animation.
     */
    private long time;
    private float flashscale;
    private boolean isflash;

    public String getGiftid() {
        return giftid;
    }

    public void setGiftid(String giftid) {
        this.giftid = giftid;
    }

    public String getGiftname() {
        return giftname;
    }

    public void setGiftname(String giftname) {
        this.giftname = giftname;
    }

    public String getGiftimg() {
        return giftimg;
    }

    public void setGiftimg(String giftimg) {
        this.giftimg = giftimg;
    }

    public String getGiftflash() {
        return giftflash;
    }

    public void setGiftflash(String giftflash) {
        this.giftflash = giftflash;
    }

    public String getGiftcount() {
        return giftcount;
    }

    public void setGiftcount(String giftcount) {
        this.giftcount = giftcount;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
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

    public String getFromlevel() {
        return fromlevel;
    }

    public void setFromlevel(String fromlevel) {
        this.fromlevel = fromlevel;
    }

    public String getFromyue() {
        return fromyue;
    }

    public void setFromyue(String fromyue) {
        this.fromyue = fromyue;
    }

    public String getUpdate_avatar_time() {
        return update_avatar_time;
    }

    public void setUpdate_avatar_time(String update_avatar_time) {
        this.update_avatar_time = update_avatar_time;
    }

    public String getToid() {
        return toid;
    }

    public void setToid(String toid) {
        this.toid = toid;
    }

    public String getToname() {
        return toname;
    }

    public void setToname(String toname) {
        this.toname = toname;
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

    public String getToyueadd() {
        return toyueadd;
    }

    public void setToyueadd(String toyueadd) {
        this.toyueadd = toyueadd;
    }

    public String getReward_multiple() {
        return reward_multiple;
    }

    public void setReward_multiple(String reward_multiple) {
        this.reward_multiple = reward_multiple;
    }

    public String getReward_money() {
        return reward_money;
    }

    public void setReward_money(String reward_money) {
        this.reward_money = reward_money;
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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getFlashscale() {
        return flashscale;
    }

    public void setFlashscale(float flashscale) {
        this.flashscale = flashscale;
    }

    public boolean isflash() {
        return isflash;
    }

    public void setIsflash(boolean isflash) {
        this.isflash = isflash;
    }

    /**
     * A gift packet that names a gift; only such a one is shown.
     */
    public boolean isValiedGift() {
        // TextUtils.isEmpty treats null and "" alike, so a giftid of null or "" gives false and
        // "12" gives true; a blank " " still counts as valid, and no other field is checked.
        return !TextUtils.isEmpty(giftid);
    }
}
