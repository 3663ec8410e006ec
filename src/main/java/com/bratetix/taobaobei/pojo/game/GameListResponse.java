/*
 * Game list answer; each GameItem in data is one game a room can show.
 */
package com.bratetix.taobaobei.pojo.game;

import com.bratetix.taobaobei.pojo.ResponseResult;

import java.util.ArrayList;

public class GameListResponse extends ResponseResult {
    public ArrayList<GameItem> data;
}
