/*
 * Server answer holding a list of sent-gift rows, with a bullet_count string beside them.
 */
package com.bratetix.taobaobei.pojo.record;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class SendGiftRecordResponse extends ResponseResult {
    public String bullet_count;
    public ArrayList<SendRecordItem> items;
}
