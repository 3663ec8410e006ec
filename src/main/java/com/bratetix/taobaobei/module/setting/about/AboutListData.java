package com.bratetix.taobaobei.module.setting.about;

import java.io.Serializable;

/**
 * Data-free event posted after the about list request to trigger a list refresh.
 */
public class AboutListData implements Serializable {
}
