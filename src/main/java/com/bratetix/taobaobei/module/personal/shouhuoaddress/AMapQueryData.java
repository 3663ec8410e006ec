/*
 * Empty serializable type with no fields or behavior of its own.
 */
package com.bratetix.taobaobei.module.personal.shouhuoaddress;

import java.io.Serializable;

public class AMapQueryData implements Serializable {
}
