/*
 * Carries one chat line: the sender's id, name and level, the addressee name, the text and an
 * optional badge, all as strings that start null and change only through their setters.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A chat line (getMessage); toname is "ALL" for everyone. img/imgh: a custom badge and its height.
 */
public class PublicMsg implements Serializable {
    private String fromid;
    private String fromname;
    private String fromlevel;
    /**
     * A line for everyone carries the literal "ALL" here, so calling "ALL".equals(toname) tells
     * the two cases apart and also gives false, not an exception, when toname is null.
     */
    private String toname;
    private String content;
    private String img;
    /**
     * The badge height is text; parse it before use, and expect null when no badge was set.
     */
    private String imgh;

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

    public String getToname() {
        return toname;
    }

    public void setToname(String toname) {
        this.toname = toname;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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
