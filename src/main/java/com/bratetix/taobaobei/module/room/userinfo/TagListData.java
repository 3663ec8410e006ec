/*
 * Empty event posted once tags load, prompting the tag list redraw.
 */
package com.bratetix.taobaobei.module.room.userinfo;

import java.io.Serializable;

public class TagListData implements Serializable {

    public TagListData() {
    }
}
