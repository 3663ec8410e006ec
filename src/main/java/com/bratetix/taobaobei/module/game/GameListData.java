/*
 * Empty marker event telling GameFragment its game list has changed.
 */
package com.bratetix.taobaobei.module.game;

import java.io.Serializable;

public class GameListData implements Serializable {
}
