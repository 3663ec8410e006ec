/*
 * An empty serializable type, posted as the event object that triggers a list redraw.
 */
package com.bratetix.taobaobei.module.rank.contribu.totallist;

import java.io.Serializable;

public class TotalListData implements Serializable {
}
