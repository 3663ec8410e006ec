/*
 * Empty event that tells the settings screen to reset its push switch to the stored value.
 */
package com.bratetix.taobaobei.module.setting;

import java.io.Serializable;

public class PushToggleData implements Serializable {
}
