/*
 * Empty event; posting it makes SearchResultActivity finish its pull indicators and redraw its
 * list.
 */
package com.bratetix.taobaobei.module.user.search;

import java.io.Serializable;

public class SearchResultListData implements Serializable {

}
