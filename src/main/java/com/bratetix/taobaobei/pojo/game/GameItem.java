package com.bratetix.taobaobei.pojo.game;

/**
 * A game that a room can show under (or over) its video.
 */
public class GameItem {
    public String gameid;
    public String name;
    public String roomnumber;
    public String imgbig;
    public String online;
    public String full; // "1": the game page fills the room
    public String height;
    public String touch_height;
}
