/*
 * Agent list answer; the agents arrive in content rather than data, and success is read from
 * result.
 */
package com.bratetix.taobaobei.pojo.iden;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class AgentListResponse extends ResponseResult {
    public String result; // "200" on success
    public ArrayList<Agent> content;
}
