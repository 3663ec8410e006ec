/*
 * Empty marker object, posted over EventBus when conversation loading finishes.
 */
package com.bratetix.taobaobei.module.message;

import java.io.Serializable;

public class ConversationListData implements Serializable{
}
