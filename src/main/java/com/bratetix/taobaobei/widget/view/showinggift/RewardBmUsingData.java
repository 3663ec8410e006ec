/*
 * Serializable flag object whose one boolean the caller fixes at construction.
 */
package com.bratetix.taobaobei.widget.view.showinggift;

import java.io.Serializable;

public class RewardBmUsingData implements Serializable {
    public boolean add;

    public RewardBmUsingData(boolean add) {
        this.add = add;
    }
}
