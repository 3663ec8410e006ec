/*
 * Declares an empty serializable class that has no state or behaviour.
 */
package com.bratetix.taobaobei.module.message.chat;

import java.io.Serializable;

public class UserInfoData implements Serializable {
}
