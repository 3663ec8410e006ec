/*
 * One row of the GameShouyi record: a name and its money, both as text.
 */
package com.bratetix.taobaobei.pojo.record;

public class GameShouyiRecordItem {
    public String name;
    public String money;
}
