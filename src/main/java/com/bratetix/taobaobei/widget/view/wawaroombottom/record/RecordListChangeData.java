/*
 * Empty serializable type used only as an event signalling that the user list changed.
 */
package com.bratetix.taobaobei.widget.view.wawaroombottom.record;

import java.io.Serializable;

public class RecordListChangeData implements Serializable {

}
