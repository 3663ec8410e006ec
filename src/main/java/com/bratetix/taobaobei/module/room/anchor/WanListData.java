/*
 * Empty marker event, posted after the entry list is reloaded.
 */
package com.bratetix.taobaobei.module.room.anchor;

import java.io.Serializable;

public class WanListData implements Serializable {
}
