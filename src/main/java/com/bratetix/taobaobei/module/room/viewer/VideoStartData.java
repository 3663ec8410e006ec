/*
 * Serializable type with no fields and only a no-argument constructor.
 */
package com.bratetix.taobaobei.module.room.viewer;

import java.io.Serializable;

public class VideoStartData implements Serializable {

    public VideoStartData() {
    }

}
