/*
 * Empty event type that signals the identity screen's tag request has finished.
 */
package com.bratetix.taobaobei.module.identity;

import java.io.Serializable;

public class TagListData implements Serializable {
}
