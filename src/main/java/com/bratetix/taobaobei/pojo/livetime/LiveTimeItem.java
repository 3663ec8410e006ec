/*
 * Serializable record of userid, roomnumber, total_time and isphone, all kept as strings.
 */
package com.bratetix.taobaobei.pojo.livetime;

import java.io.Serializable;

public class LiveTimeItem implements Serializable {
        public String userid;
        public String roomnumber;
        public String total_time;
        public String isphone;
}
