/*
 * Update-check response that adds the version, version_must and url strings to ResponseResult.
 */
package com.bratetix.taobaobei.pojo.launcher;

import com.bratetix.taobaobei.pojo.ResponseResult;

public class AppUpdate extends ResponseResult {

    public String version;
    public String version_must;
    public String url;

}
