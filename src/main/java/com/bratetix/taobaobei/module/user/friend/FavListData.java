/*
 * Declares an empty serializable class with no fields or methods.
 */
package com.bratetix.taobaobei.module.user.friend;

import java.io.Serializable;

public class FavListData implements Serializable {
}
