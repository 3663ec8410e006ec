/*
 * Empty marker event posted on EventBus to refresh the conversation list.
 */
package com.bratetix.taobaobei.module.room.privatemsg;

import java.io.Serializable;

public class ConversationListData implements Serializable {
    public ConversationListData() {
    }

}
