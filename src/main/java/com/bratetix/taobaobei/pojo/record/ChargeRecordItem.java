/*
 * One recharge record; amount and balanceadd are both kept as text.
 */
package com.bratetix.taobaobei.pojo.record;

public class ChargeRecordItem {
    public String created_at;
    public String amount;
    public String balanceadd;
    public int status; // 1 paid, other: failed
}
