/*
 * Event carrying today's and all-time live seconds to MyLiveTimeActivity's subscriber.
 */
package com.bratetix.taobaobei.module.personal.livetime;

import java.io.Serializable;

public class LiveTimeData implements Serializable {
    public long time1;
    public long time2;
}
