/*
 * Server answer of a bind request, carrying the User in data.
 */
package com.bratetix.taobaobei.pojo.setting;

import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.User;

public class BindResponse extends ResponseResult {
    public User data;
}
