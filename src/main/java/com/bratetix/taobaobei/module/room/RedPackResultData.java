/*
 * Serializable carrier for one HBQInfo value.
 */
package com.bratetix.taobaobei.module.room;

import com.bratetix.live.entity.HBQInfo;

import java.io.Serializable;

public class RedPackResultData implements Serializable {

    public HBQInfo hbqInfo;//红包券信息

}
