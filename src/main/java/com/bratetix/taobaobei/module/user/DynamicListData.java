/*
 * Serializable type with no fields or methods, so instances carry only their type.
 */
package com.bratetix.taobaobei.module.user;

import java.io.Serializable;

public class DynamicListData implements Serializable {// 动态列表返回
}
