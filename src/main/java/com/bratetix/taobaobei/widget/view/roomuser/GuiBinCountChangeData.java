/*
 * Viewer count text posted and displayed by RoomUserListRL via EventBus.
 */
package com.bratetix.taobaobei.widget.view.roomuser;

import java.io.Serializable;

public class GuiBinCountChangeData implements Serializable{
    public String count;
}
