/*
 * Wraps one Config object and a list of Level entries, alongside the inherited ResponseResult
 * fields.
 */
package com.bratetix.taobaobei.pojo.launcher;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class ConfigResponse extends ResponseResult {

    public Config config;
    public ArrayList<Level> data;
}
