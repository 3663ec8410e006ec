/*
 * Serializable holder of a single view id, with no other state.
 */
package com.bratetix.taobaobei.widget.view.showinggift;

import java.io.Serializable;

public class HideGiftData implements Serializable {
    public int viewId;

}
