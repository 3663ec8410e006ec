/*
 * Serializable holder carrying one unread count as a public mutable int.
 */
package com.bratetix.taobaobei.module.room;

import java.io.Serializable;

public class UnreadCount implements Serializable {
    public int count;

    public UnreadCount(int count) {
        this.count = count;
    }
}
