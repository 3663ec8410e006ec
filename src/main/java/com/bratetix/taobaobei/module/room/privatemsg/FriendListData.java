/*
 * Empty marker event posted on EventBus to refresh the friend list.
 */
package com.bratetix.taobaobei.module.room.privatemsg;

import java.io.Serializable;

public class FriendListData implements Serializable {

    public FriendListData() {
    }

}
