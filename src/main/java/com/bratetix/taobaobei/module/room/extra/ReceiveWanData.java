/*
 * Serializable class with no fields; instances carry only their type.
 */
package com.bratetix.taobaobei.module.room.extra;

import java.io.Serializable;

public class ReceiveWanData implements Serializable {
}
