/*
 * Empty serializable class with no fields or methods of its own.
 */
package com.bratetix.taobaobei.module.dynamic.mine;

import java.io.Serializable;

public class DynamicListData implements Serializable {
}
