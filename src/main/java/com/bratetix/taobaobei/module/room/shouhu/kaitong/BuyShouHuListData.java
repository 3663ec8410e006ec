/*
 * Empty marker event posted on EventBus after the guard package list reloads.
 */
package com.bratetix.taobaobei.module.room.shouhu.kaitong;

import java.io.Serializable;

public class BuyShouHuListData implements Serializable {
}
