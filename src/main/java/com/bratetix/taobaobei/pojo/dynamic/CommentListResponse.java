/*
 * Comment list answer; each CommentItem in data is one comment with its author.
 */
package com.bratetix.taobaobei.pojo.dynamic;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class CommentListResponse extends ResponseResult {
    public ArrayList<CommentItem> data;
}
