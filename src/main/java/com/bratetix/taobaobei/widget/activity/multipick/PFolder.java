package com.bratetix.taobaobei.widget.activity.multipick;

import java.io.Serializable;

public class PFolder implements Serializable {

    public String name;
    public String path;
    public Image cover;
    public boolean isselected;
    public int count;

    /**
     * Two folders are equal when their paths match ignoring case. Other types fall back to
     * identity.
     */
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
}
