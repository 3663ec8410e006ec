/*
 * Empty serializable class with no fields or methods of its own.
 */
package com.bratetix.taobaobei.module.dynamic.detail;

import java.io.Serializable;

public class DynamicDetailData implements Serializable {
}
