/*
 * Response carrying a list of NoticeItem entries on top of ResponseResult.
 */
package com.bratetix.taobaobei.pojo.message;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class NoticeListResponse extends ResponseResult {

    public ArrayList<NoticeItem> data;
}
