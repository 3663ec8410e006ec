/*
 * Empty EventBus event posted when the agent list request finishes, whether it succeeded or
 * failed.
 */
package com.bratetix.taobaobei.module.identity.agent;

import java.io.Serializable;

/**
 * 用戶列表更新了，可以取消刷新，取消等待
 */
public class AgentListData implements Serializable {
    public AgentListData() {
    }
}
