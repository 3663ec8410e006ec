/*
 * Carries no data; one instance is reused as the EventBus event that tells ChargeRecordFragment a
 * charge-record request has finished.
 */
package com.bratetix.taobaobei.module.personal.record.charge;

import java.io.Serializable;

public class ChargeListData implements Serializable {
}
