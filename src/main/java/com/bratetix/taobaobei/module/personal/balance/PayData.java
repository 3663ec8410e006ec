/*
 * Serializable type with no fields or methods, so it carries no data.
 */
package com.bratetix.taobaobei.module.personal.balance;

import java.io.Serializable;

public class PayData implements Serializable {
}
