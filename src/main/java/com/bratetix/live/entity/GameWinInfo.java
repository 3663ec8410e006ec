/*
 * Carries one game prize as three strings, the gift's id, image and price, each null until its
 * setter fills it.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * A game prize won in the room (gamewintip).
 */
public class GameWinInfo implements Serializable {
    private String giftid;
    private String giftimg;
    /**
     * The price stays text, so a caller that sums or compares prices must parse it first.
     */
    private String giftprice;

    public String getGiftid() {
        return giftid;
    }

    public void setGiftid(String giftid) {
        this.giftid = giftid;
    }

    public String getGiftimg() {
        return giftimg;
    }

    public void setGiftimg(String giftimg) {
        this.giftimg = giftimg;
    }

    public String getGiftprice() {
        return giftprice;
    }

    public void setGiftprice(String giftprice) {
        this.giftprice = giftprice;
    }
}
