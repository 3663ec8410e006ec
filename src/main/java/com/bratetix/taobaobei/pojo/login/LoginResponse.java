/*
 * Login result with token and is_reg strings plus a nested User object.
 */
package com.bratetix.taobaobei.pojo.login;

import com.bratetix.taobaobei.pojo.ResponseResult;

public class LoginResponse extends ResponseResult {

    public String token;
    public String is_reg;
    public User user;
}
