/*
 * Empty marker type posted on the event bus to signal that the gift list load finished.
 */
package com.bratetix.taobaobei.module.rank.gift;

import java.io.Serializable;

public class GiftTagData implements Serializable {

}
