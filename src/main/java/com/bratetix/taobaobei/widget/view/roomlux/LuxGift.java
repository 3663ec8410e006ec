/*
 * Serializable description of a luxury gift animation: data files, scale, sound and repeat count.
 */
package com.bratetix.taobaobei.widget.view.roomlux;

import java.io.Serializable;

public class LuxGift implements Serializable {
    public String plist;
    public String flajson;
    public float scale;
    public String mp3;
    public int repeat;
}
