/*
 * Empty serializable marker type with no fields or methods.
 */
package com.bratetix.taobaobei.module.home.hot;

import java.io.Serializable;

public class AttentToHotEvent implements Serializable {
}
