package com.bratetix.taobaobei.module.room.anchor;

import java.io.Serializable;

/**
 * Has no fields: posted after the room's point total changed, the subscriber rereads it.
 */
public class RoomPointChangeData implements Serializable {
}
