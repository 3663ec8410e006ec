/*
 * Event telling whether the current user appears in the room's guard list.
 */
package com.bratetix.taobaobei.module.room.shouhu;

import java.io.Serializable;

public class ShouHuListData implements Serializable{
    public boolean isGuard;
}
