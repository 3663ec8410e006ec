/*
 * Holds a picture folder's name, path, cover Image, selected flag and count, with equality and
 * hashing on the path ignoring case, like VFolder.
 */
package com.bratetix.taobaobei.widget.activity.multipick;

import java.io.Serializable;

public class PFolder implements Serializable {

    public String name;
    public String path;
    public Image cover;
    public boolean isselected;
    public int count;

    @Override
    public boolean equals(Object o) {

        try {
            PFolder other = (PFolder) o;
            return this.path.equalsIgnoreCase(other.path);

        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        if (path == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < path.length(); i++) {
            // Passing each char through upper and then lower case gives paths that differ only in
            // case the same hash, as equalsIgnoreCase needs: "/a" and "/A" both give 31*47+97 =
            // 1554.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
        }
        return h;
    }
}
