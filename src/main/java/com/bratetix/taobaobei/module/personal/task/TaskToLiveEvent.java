/*
 * Event posted from the task page, carrying an int tag that names the navigation; MyTaskActivity
 * sends TASK_TO_PERSONAL.
 */
package com.bratetix.taobaobei.module.personal.task;

import java.io.Serializable;

/**
 * 描述: 从任务页跳转的事件
 */
public class TaskToLiveEvent implements Serializable {
    public static final int TASK_TO_PERSONAL = 0;
    public static final int PERSONAL_TO_HOME = 1;

    public int tag;

    public TaskToLiveEvent(int tag) {
        this.tag = tag;
    }
}
