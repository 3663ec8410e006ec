/*
 * Empty event type posted after each notice request to trigger the list's UI update.
 */
package com.bratetix.taobaobei.module.message.sys;

import java.io.Serializable;

public class SysListListData implements Serializable {
}
