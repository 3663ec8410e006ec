/*
 * Empty event type whose posting makes GameShouyiRecordActivity redraw its record list.
 */
package com.bratetix.taobaobei.module.personal.shouyi.record.game;

import java.io.Serializable;

public class GameShouyiRecordListData implements Serializable {


    public GameShouyiRecordListData() {
    }

}
