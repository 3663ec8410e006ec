/*
 * Connectivity event posted on EventBus; available defaults to true.
 */
package com.bratetix.taobaobei.module.main;

import java.io.Serializable;

public class NetWorkStatus implements Serializable {
    public boolean available=true;
}
