/*
 * Empty event type signalling that a VIP list request has finished.
 */
package com.bratetix.taobaobei.module.vip;

import java.io.Serializable;

public class VipListData implements Serializable {
}
