package com.bratetix.taobaobei.module.personal.task;

import java.io.Serializable;

/**
 * 描述: 任务列表刷新事件
 */
public class TaskData implements Serializable {
}
