package com.bratetix.taobaobei.pojo.record;

public class WithDrawRecordItem {
    public String created_at;
    public String amount;
    public int status; // 0 in progress, 1 paid, other: failed
}
