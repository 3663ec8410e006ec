/*
 * Carries no data; one instance is reused as the EventBus event that tells ReceiveListFragment a
 * received-gift request has finished.
 */
package com.bratetix.taobaobei.module.personal.record.receive;

import java.io.Serializable;

public class ReceiveListData implements Serializable {
}
