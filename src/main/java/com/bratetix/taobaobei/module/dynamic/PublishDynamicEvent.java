/*
 * Serializable event posted on EventBus after a successful publish, carrying the chosen tag id.
 */
package com.bratetix.taobaobei.module.dynamic;

import java.io.Serializable;

public class PublishDynamicEvent implements Serializable {
	public String tagId;
}
