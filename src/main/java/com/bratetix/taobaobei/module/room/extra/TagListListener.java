package com.bratetix.taobaobei.module.room.extra;

/**
 * Told the name and id of the tag picked in TagListDialog.
 */
public interface TagListListener {
    void onSelected(String name, String id);
}
