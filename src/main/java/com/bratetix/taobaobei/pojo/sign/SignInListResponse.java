/*
 * Server answer listing the user's signed days, plus a message string.
 */
package com.bratetix.taobaobei.pojo.sign;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class SignInListResponse extends ResponseResult {
    public String message;
    public ArrayList<Long> usersign_time; // seconds of each signed day
}
