/*
 * One exchange record: its time, the amount exchanged and the amount received, all as text.
 */
package com.bratetix.taobaobei.pojo.record;

public class ExchangeRecordItem {
    public String created_at;
    public String exchange_amount;
    public String receive_amount;
}
