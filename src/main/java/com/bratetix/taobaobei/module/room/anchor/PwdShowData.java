package com.bratetix.taobaobei.module.room.anchor;

import java.io.Serializable;

/**
 * Carries the room password the server gave the new show, so the push room shows it on the main
 * thread.
 */
public class PwdShowData implements Serializable {
    public String pwd;
}
