package com.bratetix.live.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * How a custom fly message is drawn, read by Gson from the whole room packet: background image
 * (bg), text colour and size, colour ranges, paddings (pl, pr, sizeTop), how long it stays
 * (staytime, ms), height as a percent of the view (pos), avatar size and offsets, and the nine-
 * patch insets of the background (packet keys "9l", "9t", "9r", "9b", copied in by hand).
 * skiproomnumber: a room a tap opens.
 */
public class CostumFlyMsgExtra implements Serializable {
    private String bg;
    private String skiproomnumber;
    private String color;
    private ArrayList<ColorRange> colors;
    private String size;
    private String sizeTop;
    private String pl;
    private String pr;
    private String staytime;
    private String pos;
    private String asize;
    private String aleft;
    private String atop;
    private String nl;
    private String nt;
    private String nr;
    private String nb;

    public String getBg() {
        return bg;
    }

    public String getSkiproomnumber() {
        return skiproomnumber;
    }

    public void setSkiproomnumber(String skiproomnumber) {
        this.skiproomnumber = skiproomnumber;
    }

    public String getColor() {
        return color;
    }

    public ArrayList<ColorRange> getColors() {
        return colors;
    }

    public String getSize() {
        return size;
    }

    public String getSizeTop() {
        return sizeTop;
    }

    public String getPl() {
        return pl;
    }

    public String getPr() {
        return pr;
    }

    public String getStaytime() {
        return staytime;
    }

    public String getPos() {
        return pos;
    }

    public String getAsize() {
        return asize;
    }

    public String getAleft() {
        return aleft;
    }

    public String getAtop() {
        return atop;
    }

    public String getNl() {
        return nl;
    }

    public void setNl(String nl) {
        this.nl = nl;
    }

    public String getNt() {
        return nt;
    }

    public void setNt(String nt) {
        this.nt = nt;
    }

    public String getNr() {
        return nr;
    }

    public void setNr(String nr) {
        this.nr = nr;
    }

    public String getNb() {
        return nb;
    }

    public void setNb(String nb) {
        this.nb = nb;
    }

    /**
     * Colour (#RRGGBB) of the characters from start to end of the message.
     */
    public static class ColorRange implements Serializable {
        private String color;
        private String start;
        private String end;

        public String getColor() {
            return color;
        }

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }
    }
}
