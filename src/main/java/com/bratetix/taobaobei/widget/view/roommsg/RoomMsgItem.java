/*
 * Holds one room message as a serializable set of public fields: an integer kind code, sender id
 * and level, styled text content, and an image string with a float height.
 */
package com.bratetix.taobaobei.widget.view.roommsg;

import android.text.SpannableString;

import java.io.Serializable;

public class RoomMsgItem implements Serializable {

    /**
     * The message kind codes run consecutively from 0 through 8.
     */
    public static final int PUB = 0;
    public static final int SYS = 1;
    public static final int ALERT = 2;
    public static final int SKK = 3;
    public static final int SGG = 4;
    public static final int SFM = 5;
    public static final int SAN = 6;
    public static final int WELCOME = 7;
    public static final int BYE = 8;
    public int type;
    public String userid;
    public String level;
    public SpannableString content;
    public String costumImg;
    public float costumImgh;
}
