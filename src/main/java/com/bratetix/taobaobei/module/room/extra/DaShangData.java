/*
 * Serializable holder for one GameWinInfo, exposed as a public field.
 */
package com.bratetix.taobaobei.module.room.extra;

import com.bratetix.live.entity.GameWinInfo;

import java.io.Serializable;

public class DaShangData implements Serializable {
    public GameWinInfo info;
}
