package com.bratetix.taobaobei.pojo.shouyi;

import com.bratetix.taobaobei.pojo.ResponseResult;

/**
 * Earnings of one kind, posted to the earnings pages once loaded.
 */
public class PointDetailResponse extends ResponseResult {
    public String total;
    public String choushui;
    public String gailv;
    public String taifei;
    public String xingtan_chongzhi;
    public String xingtan_tixian;
}
