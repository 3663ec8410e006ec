/*
 * Empty event type posted each time a live-list request ends, successful or not.
 */
package com.bratetix.taobaobei.module.home.focus;

import java.io.Serializable;

public class ListDataChange implements Serializable {
}
