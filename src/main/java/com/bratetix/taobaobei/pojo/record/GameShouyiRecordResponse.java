/*
 * Answer listing GameShouyiRecordItem rows in data, each a name with money.
 */
package com.bratetix.taobaobei.pojo.record;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class GameShouyiRecordResponse extends ResponseResult {
    public ArrayList<GameShouyiRecordItem> data;
}
