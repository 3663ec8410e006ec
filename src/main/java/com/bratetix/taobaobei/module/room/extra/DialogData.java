/*
 * Event object whose tag names one room notice; each post method sets tag to its constant and
 * posts this same instance on the default EventBus.
 */
package com.bratetix.taobaobei.module.room.extra;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

public class DialogData implements Serializable {
    public static final int PUSH_DISCONNECT = 0;//推流断开提醒
    public static final int ROOM_DISCONNECT = 1;//聊天服务器断开提醒
    public static final int PAYMODE_IN_TIP = 2;//收费房正在计费
    public static final int PAYMODE_BEGIN_TIP = 3;//收费房开始计费
    public static final int PAYMODE_END_TIP = 4;//收费房结束计费
    public static final int DEVICE_ERROR = 5;//硬件问题提示
    public static final int CUT_OFF = 6;//被斩了
    public static final int FORCE_CLOSE = 7;//强制关闭

    /**
     * Holds one of the constants 0 to 7; its default value 0 equals PUSH_DISCONNECT.
     */
    public int tag;

    /**
     * The instance itself is posted, so a later call to another post method on it overwrites tag
     * on the object a subscriber already received.
     */
    public void postPushDisconnect() {
        this.tag = PUSH_DISCONNECT;
        EventBus.getDefault().post(this);
    }

    public void postRoomDisconnect() {
        this.tag = ROOM_DISCONNECT;
        EventBus.getDefault().post(this);
    }

    public void postPayModeInTip() {
        this.tag = PAYMODE_IN_TIP;
        EventBus.getDefault().post(this);
    }

    public void postPayModeBeginTip() {
        this.tag = PAYMODE_BEGIN_TIP;
        EventBus.getDefault().post(this);
    }

    public void postPayModeEndTip() {
        this.tag = PAYMODE_END_TIP;
        EventBus.getDefault().post(this);
    }

    public void postDeviceError() {
        this.tag = DEVICE_ERROR;
        EventBus.getDefault().post(this);
    }

    public void postCutOff() {
        this.tag = CUT_OFF;
        EventBus.getDefault().post(this);
    }

    public void postForceColse() {
        this.tag = FORCE_CLOSE;
        EventBus.getDefault().post(this);
    }
}
