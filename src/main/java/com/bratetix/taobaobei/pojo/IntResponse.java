package com.bratetix.taobaobei.pojo;

/**
 * An answer whose data is a single number (e.g. whether a post is liked: 1 yes, 0 no).
 */
public class IntResponse extends ResponseResult {
    public int data;
}
