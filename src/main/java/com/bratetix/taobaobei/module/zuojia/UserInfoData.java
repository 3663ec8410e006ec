/*
 * Empty event object posted via EventBus when a nickname lookup finishes.
 */
package com.bratetix.taobaobei.module.zuojia;

import java.io.Serializable;

public class UserInfoData implements Serializable {

    public UserInfoData() {
    }
}
