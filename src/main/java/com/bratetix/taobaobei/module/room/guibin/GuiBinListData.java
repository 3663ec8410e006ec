/*
 * Empty serializable class with no fields; an instance carries only its type.
 */
package com.bratetix.taobaobei.module.room.guibin;

import java.io.Serializable;

public class GuiBinListData implements Serializable {
}
