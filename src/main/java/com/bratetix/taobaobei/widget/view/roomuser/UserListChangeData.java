/*
 * Empty EventBus signal that makes RoomUserListRL refresh its adapter on the main thread.
 */
package com.bratetix.taobaobei.widget.view.roomuser;

import java.io.Serializable;

public class UserListChangeData implements Serializable{
}
