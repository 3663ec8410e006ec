/*
 * Empty serializable marker the fragment posts after each banner request ends.
 */
package com.bratetix.taobaobei.module.home.zhuawawa;

import java.io.Serializable;

public class AdvDataChange implements Serializable {
}
