package com.bratetix.taobaobei.widget.activity.multipick;

import java.io.Serializable;

/**
 * One local video of the picker; the video counterpart of Image.
 */
public class Video implements Serializable {
    public String path;
    public String name;
    public long time;
    public boolean selected;

    public Video(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
        this.selected = false;
    }

    /**
     * Two videos are equal when their paths match ignoring case.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Video)) {
            return false;
        }
        return this.path.equalsIgnoreCase(((Video) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.toLowerCase().hashCode();
    }
}
