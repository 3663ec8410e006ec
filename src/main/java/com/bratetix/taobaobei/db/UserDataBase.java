/*
 * Declares a separate Room database at schema version 1 that stores conversations and chat
 * messages, with one DAO accessor for each entity.
 */
package com.bratetix.taobaobei.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.bratetix.taobaobei.db.message.ChatDao;
import com.bratetix.taobaobei.db.message.ChatTable;
import com.bratetix.taobaobei.db.message.Conversation;
import com.bratetix.taobaobei.db.message.ConversationDao;

@Database(entities = {Conversation.class, ChatTable.class}, version = 1, exportSchema = false)
public abstract class UserDataBase extends RoomDatabase {
    public abstract ConversationDao getConversationDao();

    public abstract ChatDao getChatDao();
}
