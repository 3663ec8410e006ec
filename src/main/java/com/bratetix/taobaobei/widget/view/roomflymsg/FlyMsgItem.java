package com.bratetix.taobaobei.widget.view.roomflymsg;

import java.util.ArrayList;

/**
 * One custom fly-screen message: its text, sender avatar and the look read from the room
 * message's CostumFlyMsgExtra. Sizes and offsets are in pixels of the background image; it is
 * also the EventBus event that asks RoomFlyMsgFL to show it once the background is loaded.
 */
public class FlyMsgItem {
    /** Message kind; 2 is the default message that gets a default text when empty. */
    public int type;
    public String msg;
    /** Sender avatar url, null for a system message. */
    public String avatar;
    /** Room the message leads to when tapped, empty for none. */
    public String skiproomnumber;

    /** Background image: url, file name, local file, and whether it is ready. */
    public String bg_url;
    public String filename;
    public String bg_file;
    public boolean success;

    public Float txtsize;
    public String txtcolor;
    public ArrayList<MColor> colors;
    public Integer paddingleft;
    public Integer paddingright;
    public Integer paddingtop;
    /** Stretch insets of the background (nine-patch left, top, right, bottom). */
    public Integer nl;
    public Integer nt;
    public Integer nr;
    public Integer nb;
    public Integer avatarsize;
    public Integer avatar_marleft;
    public Integer avatar_martop;
    /** Vertical position in percent of the host height; outside 0..100 means random. */
    public float positiony;
    /** Time on screen in ms, slide-in and slide-out included. */
    public long staytime;
}
