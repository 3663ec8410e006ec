/*
 * Server answer whose data is a plain list of User, without any wrapper row.
 */
package com.bratetix.taobaobei.pojo.user;

import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.login.User;

import java.util.ArrayList;

public class UserListResponse extends ResponseResult {
    public ArrayList<User> data;
}
