package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * The anchor started charging for the room (beginPayMode).
 */
public class BeginPayInfo implements Serializable {
    private String price;

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
