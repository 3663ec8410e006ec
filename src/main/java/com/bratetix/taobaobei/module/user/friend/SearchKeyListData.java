/*
 * Declares no fields or methods, so an instance carries only its type.
 */
package com.bratetix.taobaobei.module.user.friend;

import java.io.Serializable;

public class SearchKeyListData implements Serializable {
}
