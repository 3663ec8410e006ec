package com.bratetix.taobaobei.widget.view.roomflymsg;

/**
 * A colour for the characters [start, end) of a fly message; color is a "#RRGGBB" string.
 */
public class MColor {
    public String color;
    public Integer start;
    public Integer end;
}
