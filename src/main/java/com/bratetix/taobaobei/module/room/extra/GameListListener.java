package com.bratetix.taobaobei.module.room.extra;

import com.bratetix.taobaobei.pojo.game.GameItem;

/**
 * Told which game was picked in GameListDialog.
 */
public interface GameListListener {
    void onSelected(GameItem game);
}
