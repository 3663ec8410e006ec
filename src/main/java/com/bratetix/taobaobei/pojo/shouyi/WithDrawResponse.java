package com.bratetix.taobaobei.pojo.shouyi;

import com.bratetix.taobaobei.pojo.ResponseResult;

/**
 * Answer of a withdrawal request: only the code and message.
 */
public class WithDrawResponse extends ResponseResult {
}
