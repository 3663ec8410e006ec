/*
 * Viewer count text posted and displayed by AnchorInfoRL via EventBus.
 */
package com.bratetix.taobaobei.widget.view.roomuser;

import java.io.Serializable;

public class ViewCountChangeData implements Serializable{
    public String count;
}
