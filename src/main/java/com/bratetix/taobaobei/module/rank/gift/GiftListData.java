/*
 * Empty marker type posted on the event bus to signal that the gift ranking rows changed and need
 * redrawing.
 */
package com.bratetix.taobaobei.module.rank.gift;

import java.io.Serializable;

public class GiftListData implements Serializable {
}
