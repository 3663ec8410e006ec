/*
 * Carries one private line as a sender id and the text, both strings that stay null until their
 * setters run.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A private line inside the room (getPrivateMessage).
 */
public class PrivateMsg implements Serializable {
    private String fromid;
    private String content;

    public String getFromid() {
        return fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
