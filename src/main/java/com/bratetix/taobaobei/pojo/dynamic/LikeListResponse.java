/*
 * Likes answer: number is kept as text, and likepeople holds each liking user as a LikeItem.
 */
package com.bratetix.taobaobei.pojo.dynamic;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class LikeListResponse extends ResponseResult {
    public String number;
    public ArrayList<LikeItem> likepeople;
}
