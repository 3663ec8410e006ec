/*
 * Holds one picture's thum and large paths; Serializable for Intent extras.
 */
package com.bratetix.taobaobei.widget.activity.largepic;

import java.io.Serializable;

public class PicItem implements Serializable{
    public String thum;
    public String large;
}
