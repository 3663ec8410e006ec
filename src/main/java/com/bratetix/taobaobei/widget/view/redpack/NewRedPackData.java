package com.bratetix.taobaobei.widget.view.redpack;

import com.bratetix.live.entity.HBFInfo;

/**
 * EventBus event: a new room red packet arrived and is to be shown.
 */
public class NewRedPackData {
    public HBFInfo hbfInfo;
}
