package com.bratetix.taobaobei.module.room.anchor;

import java.io.Serializable;

/**
 * Reply of the start-show request: showid "0" means the show was refused and msg says why; roompwd
 * is the room password when the show has one.
 */
public class StartShowResult implements Serializable {
    public String showid;
    public String roompwd;
    public String msg;
}
