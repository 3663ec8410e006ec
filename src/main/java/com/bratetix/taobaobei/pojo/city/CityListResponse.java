/*
 * Region list answer; its City entries arrive in data.
 */
package com.bratetix.taobaobei.pojo.city;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class CityListResponse extends ResponseResult {
    public ArrayList<City> data;
}
