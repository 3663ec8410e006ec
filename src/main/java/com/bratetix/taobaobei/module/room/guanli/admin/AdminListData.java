/*
 * Empty serializable type whose instances are posted on EventBus to signal that the admin list
 * changed.
 */
package com.bratetix.taobaobei.module.room.guanli.admin;

import java.io.Serializable;

public class AdminListData implements Serializable {
}
