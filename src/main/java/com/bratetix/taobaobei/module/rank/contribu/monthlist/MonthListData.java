/*
 * An empty serializable object posted on the event bus as the signal that the monthly list must be
 * redrawn.
 */
package com.bratetix.taobaobei.module.rank.contribu.monthlist;

import java.io.Serializable;

public class MonthListData implements Serializable {

}
