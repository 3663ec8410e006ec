/*
 * Serializable value type carrying one public, mutable user id string.
 */
package com.bratetix.taobaobei.module.message.event;

import java.io.Serializable;

public class FileReceiveEvent implements Serializable {
    public String userid;
}
