/*
 * Response carrying a list of ContributionItem entries on top of ResponseResult.
 */
package com.bratetix.taobaobei.pojo.rank;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class ContributionResponse extends ResponseResult {

    public ArrayList<ContributionItem> data;
}
