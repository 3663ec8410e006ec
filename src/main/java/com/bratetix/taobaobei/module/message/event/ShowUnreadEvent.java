/*
 * Serializable value type holding one public integer count, set by its constructor.
 */
package com.bratetix.taobaobei.module.message.event;

import java.io.Serializable;

public class ShowUnreadEvent implements Serializable {
    public int count;

    public ShowUnreadEvent(int count) {
        this.count = count;
    }
}
