/*
 * Serializable type with no fields or methods of its own.
 */
package com.bratetix.taobaobei.module.room.extra;

import java.io.Serializable;

public class DianZanData implements Serializable {
}
