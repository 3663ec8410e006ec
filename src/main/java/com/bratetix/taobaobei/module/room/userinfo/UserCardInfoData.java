/*
 * Empty marker event posted on EventBus to tell UserCardFragment that its data changed.
 */
package com.bratetix.taobaobei.module.room.userinfo;

import java.io.Serializable;

public class UserCardInfoData implements Serializable {
}
