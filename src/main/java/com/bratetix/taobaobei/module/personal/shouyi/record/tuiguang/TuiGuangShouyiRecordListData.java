/*
 * Empty serializable type with no fields or behavior of its own.
 */
package com.bratetix.taobaobei.module.personal.shouyi.record.tuiguang;

import java.io.Serializable;

public class TuiGuangShouyiRecordListData implements Serializable {
}
