/*
 * Response result carrying two FaJiItem lists, one per shipping state as marked on each field.
 */
package com.bratetix.taobaobei.pojo.wawa.fahuojicun;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class FaJiListResponse extends ResponseResult {

    public ArrayList<FaJiItem> data_hold;//待发货
    public ArrayList<FaJiItem> data_delivered;//已发货
}
