/*
 * Empty marker event posted whenever the blacklist screen's rows change.
 */
package com.bratetix.taobaobei.module.setting.blacklist;

import java.io.Serializable;

public class UserListData implements Serializable {
}
