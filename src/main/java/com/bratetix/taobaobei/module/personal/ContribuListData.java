/*
 * Empty serializable class with no fields or methods.
 */
package com.bratetix.taobaobei.module.personal;

import java.io.Serializable;

public class ContribuListData implements Serializable {
}
