/*
 * Event naming, by view id, the gift display slot to free.
 */
package com.bratetix.taobaobei.widget.view.showinggift;

import java.io.Serializable;

public class GiftHideData implements Serializable {
    public int viewId;
}
