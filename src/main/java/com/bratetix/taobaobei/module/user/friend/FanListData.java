/*
 * Empty serializable class; FanListFragment posts its instances on EventBus to signal a fan-list
 * redraw.
 */
package com.bratetix.taobaobei.module.user.friend;

import java.io.Serializable;

public class FanListData implements Serializable {
}
