/*
 * Empty marker event posted after each city live-list request finishes.
 */
package com.bratetix.taobaobei.module.home.city;

import java.io.Serializable;

public class ListDataChange implements Serializable {
}
