/*
 * Response whose data is a String, so callers must parse it before treating it as a number.
 */
package com.bratetix.taobaobei.pojo.message;

import com.bratetix.taobaobei.pojo.ResponseResult;

public class NoticeUnread extends ResponseResult {
    public String data;// 未读数量
}
