/*
 * Empty marker object, posted over EventBus when the system notice fetch finishes.
 */
package com.bratetix.taobaobei.module.message;

import java.io.Serializable;

public class NewsListData implements Serializable {
}
