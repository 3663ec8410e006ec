/*
 * Owned haoma entry that pairs its own id, active int and expiration string with the nested
 * LiangHao in haoma_info.
 */
package com.bratetix.taobaobei.pojo.mulianghao;

import java.io.Serializable;

public class MyLiangHaoItem implements Serializable {


    public String id;
    public String haoma;
    public int active;//是否已激活
    public String expiration;//有效期
    public LiangHao haoma_info;
}
