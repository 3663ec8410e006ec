/*
 * Empty serializable marker the fragment posts once each list request finishes.
 */
package com.bratetix.taobaobei.module.home.zhuawawa;

import java.io.Serializable;

public class ListDataChange implements Serializable {
}
