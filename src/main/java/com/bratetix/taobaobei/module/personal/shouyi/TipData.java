/*
 * Serializable holder carrying a single tip string.
 */
package com.bratetix.taobaobei.module.personal.shouyi;

import java.io.Serializable;

public class TipData implements Serializable {

    public String tip;

}
