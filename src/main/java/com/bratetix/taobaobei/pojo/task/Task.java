package com.bratetix.taobaobei.pojo.task;

public class Task {
    public String id;
    public String name;
    public String btntxt;
    public int status; // 0 to do, 1 reward to claim, 2 claimed
}
