/*
 * One grid cell: a photo path when isPhoto is true, otherwise the add placeholder.
 */
package com.bratetix.taobaobei.module.dynamic.publish;

import java.io.Serializable;

public class PhotoDataItem implements Serializable {
    public String path;
    public boolean isPhoto= false;


    public PhotoDataItem() {
    }

    public PhotoDataItem(String path) {
        isPhoto=true;
        this.path = path;
    }
}
