package com.bratetix.taobaobei.pojo.sign;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

/**
 * The sign-in card; passed to SignActivity as the "sign" extra.
 */
public class SignResponse extends ResponseResult {
    public ArrayList<Integer> give_money; // reward of each day of the week
    public int leiji; // days signed in a row
    public int is_sign_today; // 1 when already signed today

    public boolean isSignToday() {
        return is_sign_today == 1;
    }
}
