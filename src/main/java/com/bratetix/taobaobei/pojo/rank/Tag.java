/*
 * Serializable tag that ties a gift id and gift name to a long start_time and end_time window,
 * plus a name and a url.
 */
package com.bratetix.taobaobei.pojo.rank;

import java.io.Serializable;

public class Tag implements Serializable {
    public String gift_id;
    public String gift_name;
    public long start_time;
    public long end_time;
    public String name;
    public String url;
}
