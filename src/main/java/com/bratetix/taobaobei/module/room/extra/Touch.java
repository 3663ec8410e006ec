package com.bratetix.taobaobei.module.room.extra;

import java.io.Serializable;

/**
 * One recorded touch point of a room swipe: position in pixels and the time in ms it was taken.
 */
public class Touch implements Serializable {
    public float x;
    public float y;
    public long time;

    public Touch(float x, float y, long time) {
        this.x = x;
        this.y = y;
        this.time = time;
    }
}
