/*
 * Serializable class that declares no fields or methods of its own.
 */
package com.bratetix.taobaobei.module.user.search;

import java.io.Serializable;

public class SearchKeyListData implements Serializable {

}
