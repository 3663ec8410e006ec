package com.bratetix.taobaobei.module.room.anchor;

import java.io.Serializable;

/**
 * Posted when a play (玩法) save or delete request has ended; needClose is true when it succeeded
 * and the edit page should close.
 */
public class WanEditDoneData implements Serializable {
    public boolean needClose;
}
