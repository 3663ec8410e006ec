/*
 * Empty event object posted via EventBus when the item list request finishes.
 */
package com.bratetix.taobaobei.module.zuojia;

import java.io.Serializable;

public class ZuoJiaListData implements Serializable {
    public ZuoJiaListData() {
    }
}
