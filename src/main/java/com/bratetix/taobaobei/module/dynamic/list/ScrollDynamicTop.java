/*
 * Empty serializable class with no fields or methods of its own.
 */
package com.bratetix.taobaobei.module.dynamic.list;

import java.io.Serializable;

public class ScrollDynamicTop implements Serializable {
}
