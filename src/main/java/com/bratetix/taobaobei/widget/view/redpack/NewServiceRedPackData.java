package com.bratetix.taobaobei.widget.view.redpack;

import com.bratetix.live.entity.HBFInfo;

/**
 * EventBus event: a new service (site-wide) red packet arrived and is to be shown.
 */
public class NewServiceRedPackData {
    public HBFInfo hbfInfo;
}
