/*
 * Serializable value type holding one public remote id string, set through its constructor.
 */
package com.bratetix.taobaobei.module.message.event;

import java.io.Serializable;

public class NewXmppMessageEvent implements Serializable {
    public String remoteid;

    public NewXmppMessageEvent(String remoteid) {
        this.remoteid = remoteid;
    }
}
