/*
 * Empty serializable class with no fields or methods.
 */
package com.bratetix.taobaobei.module.guizu;

import java.io.Serializable;

public class GuiZuBuyListData implements Serializable {
}
