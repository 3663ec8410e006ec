/*
 * Empty marker event posted whenever the ranked user list must be redrawn.
 */
package com.bratetix.taobaobei.module.rank.action;

import java.io.Serializable;

public class ActionListData implements Serializable {
}
