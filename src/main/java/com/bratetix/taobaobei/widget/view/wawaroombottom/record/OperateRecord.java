/*
 * Serializable queued item holding either a joining user's welcome info or a leaving user's id,
 * depending on which constructor was used.
 */
package com.bratetix.taobaobei.widget.view.wawaroombottom.record;

import com.bratetix.live.entity.WelcomInfo;

import java.io.Serializable;

public class OperateRecord implements Serializable{

    public WelcomInfo welcomInfo;
    public String byeUserId;

    public OperateRecord(WelcomInfo welcomInfo) {
        this.welcomInfo = welcomInfo;
    }

    public OperateRecord(String userid) {
        this.byeUserId = userid;
    }
}
