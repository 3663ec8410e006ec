/*
 * Holds one gallery image's file path, display name, time and selection flag; equality and hashing
 * go by path, ignoring case.
 */
package com.bratetix.taobaobei.widget.activity.multipick;

import java.io.Serializable;

public class Image implements Serializable {
    public String path;
    public String name;
    public long time;
    public boolean selected;

    public Image(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
        this.selected = false;
    }

    /**
     * Two images are equal when their paths match ignoring case; a non-Image argument falls back
     * to identity comparison.
     */
    @Override
    public boolean equals(Object o) {
        boolean b;
        try {
            Image other = (Image) o;
            b = other == null ? false : this.path.equalsIgnoreCase(other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
            b = super.equals(o);
        }
        return b;
    }

    /**
     * Folds each character to lower case so that paths equal ignoring case hash the same.
     */
    @Override
    public int hashCode() {
        if (path == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < path.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
        }
        return h;
    }
}
