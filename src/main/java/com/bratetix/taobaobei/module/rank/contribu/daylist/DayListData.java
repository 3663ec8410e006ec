/*
 * Carries no data; a shared instance is posted on EventBus to ask DayRankFragment boards to redraw
 * their lists.
 */
package com.bratetix.taobaobei.module.rank.contribu.daylist;

import java.io.Serializable;

public class DayListData implements Serializable {

}
