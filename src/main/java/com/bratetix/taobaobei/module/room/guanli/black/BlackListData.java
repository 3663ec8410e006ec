/*
 * Carries no fields; BlackListFragment posts one instance on EventBus to signal a finished list
 * request.
 */
package com.bratetix.taobaobei.module.room.guanli.black;

import java.io.Serializable;

public class BlackListData implements Serializable {
}
