/*
 * Response carrying a list of RankItem entries on top of ResponseResult.
 */
package com.bratetix.taobaobei.pojo.rank;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class RankListResponse extends ResponseResult {

    public ArrayList<RankItem> data;
}
