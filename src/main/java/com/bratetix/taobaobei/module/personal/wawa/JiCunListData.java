/*
 * Event type for the held-item list, carrying no data.
 */
package com.bratetix.taobaobei.module.personal.wawa;

import java.io.Serializable;

public class JiCunListData implements Serializable {
}
