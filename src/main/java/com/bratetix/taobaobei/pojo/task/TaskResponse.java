/*
 * Server answer whose data lists Task entries, each with its status.
 */
package com.bratetix.taobaobei.pojo.task;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class TaskResponse extends ResponseResult {
    public ArrayList<Task> data;
}
