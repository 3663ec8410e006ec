/*
 * Carries no data; an instance is posted on the event bus to signal that a send-record page
 * request has completed.
 */
package com.bratetix.taobaobei.module.personal.record.send;

import java.io.Serializable;

public class SendListData implements Serializable {
}
