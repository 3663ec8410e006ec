package com.bratetix.taobaobei.db.message;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface ConversationDao {
    /**
     * Newest conversation first.
     */
    @Query("SELECT * FROM table_conversation ORDER BY time DESC")
    List<Conversation> findAll();

    /**
     * The conversation with this partner, or null when there is none yet.
     */
    @Query("SELECT * FROM table_conversation WHERE remoteid = :remoteid LIMIT 1")
    Conversation findConversation(String remoteid);

    @Insert
    long insert(Conversation conversation);

    @Update
    void update(Conversation conversation);

    /**
     * Returns the number of rows deleted; the conversation's messages go with it.
     */
    @Delete
    int delete(Conversation conversation);
}
