/*
 * Empty serializable type with no fields or methods.
 */
package com.bratetix.taobaobei.module.personal.shouyi.record;

import java.io.Serializable;

public class TiXianListData implements Serializable {
}
