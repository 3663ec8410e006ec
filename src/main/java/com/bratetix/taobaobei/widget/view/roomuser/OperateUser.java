/*
 * Queue entry for RoomUserListRL's worker. Each constructor sets one field: welcomInfo for an
 * arriving viewer or byeUserId for one leaving.
 */
package com.bratetix.taobaobei.widget.view.roomuser;

import com.bratetix.live.entity.WelcomInfo;

import java.io.Serializable;

public class OperateUser implements Serializable {
    public WelcomInfo welcomInfo;
    public String byeUserId;

    public OperateUser(WelcomInfo welcomInfo) {
        this.welcomInfo = welcomInfo;
    }

    public OperateUser(String byeUserId) {
        this.byeUserId = byeUserId;
    }
}
