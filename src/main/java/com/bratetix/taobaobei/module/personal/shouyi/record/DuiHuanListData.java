/*
 * Empty event posted by DuiHuanRecordActivity to refresh its exchange list.
 */
package com.bratetix.taobaobei.module.personal.shouyi.record;

import java.io.Serializable;

public class DuiHuanListData implements Serializable{
}
