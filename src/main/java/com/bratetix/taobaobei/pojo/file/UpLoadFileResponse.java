package com.bratetix.taobaobei.pojo.file;

import com.bratetix.taobaobei.pojo.ResponseResult;

/**
 * Answer of the upload address (upload_file_api_address) for one file.
 */
public class UpLoadFileResponse extends ResponseResult {
    public String file; // stored name
    public String url; // address to read it back
}
