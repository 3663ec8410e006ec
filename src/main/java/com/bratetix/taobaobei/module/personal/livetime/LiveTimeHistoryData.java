/*
 * Event carrying HistoryLiveTimeActivity's queried total live seconds to its subscriber.
 */
package com.bratetix.taobaobei.module.personal.livetime;

import java.io.Serializable;

public class LiveTimeHistoryData implements Serializable {
    public long time;
}
