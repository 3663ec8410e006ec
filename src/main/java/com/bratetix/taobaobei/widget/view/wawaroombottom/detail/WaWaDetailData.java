/*
 * An empty event posted to signal that the detail image list was refilled.
 */
package com.bratetix.taobaobei.widget.view.wawaroombottom.detail;

import java.io.Serializable;

public class WaWaDetailData implements Serializable {
}
