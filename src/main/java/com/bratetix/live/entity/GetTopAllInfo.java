package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * The raw ranking JSON of userInfoUpdate gettopall.
 */
public class GetTopAllInfo implements Serializable {
    private String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
