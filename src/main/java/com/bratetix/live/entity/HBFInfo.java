/*
 * Serializable value object for one message record: eight String fields, an extra payload and a
 * flag, each read and written by a plain getter and setter with no checks or conversion, so time
 * and avatartime stay raw strings.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

public class HBFInfo implements Serializable {

    private String roomnumber;
    private String fromid;
    private String fromname;
    private String word;
    private String fromyue;
    private String time;
    private String avatartime;
    private String uuid;
    /**
     * Serializing an HBFInfo with a non-null extra succeeds only if CostumFlyMsgExtra is itself
     * Serializable, otherwise writing throws NotSerializableException.
     */
    private CostumFlyMsgExtra extra;
    private boolean isService;//是否是服务端返回的

    /**
     * Under JavaBeans naming, isService and setService describe a property called service, not
     * isService.
     */
    public boolean isService() {
        return isService;
    }

    public void setService(boolean service) {
        isService = service;
    }

    public CostumFlyMsgExtra getExtra() {
        return extra;
    }

    public void setExtra(CostumFlyMsgExtra extra) {
        this.extra = extra;
    }

    public String getAvatartime() {
        return avatartime;
    }

    public void setAvatartime(String avatartime) {
        this.avatartime = avatartime;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getRoomnumber() {
        return roomnumber;
    }

    public void setRoomnumber(String roomnumber) {
        this.roomnumber = roomnumber;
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

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getFromyue() {
        return fromyue;
    }

    public void setFromyue(String fromyue) {
        this.fromyue = fromyue;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
