package com.bratetix.taobaobei.db.message;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface ChatDao {
    /**
     * One page of older messages with this partner: the pageNum newest ones below firstId,
     * newest first.
     */
    @Query("SELECT * FROM table_chat WHERE remoteid = :remoteid AND id < :firstId ORDER BY id DESC LIMIT :pageNum")
    List<ChatTable> findChat(String remoteid, long firstId, int pageNum);

    /**
     * The messages received from this partner above lastId, oldest first (the own ones are already
     * listed when they are sent).
     */
    @Query("SELECT * FROM table_chat WHERE remoteid = :remoteid AND id > :lastId AND issend = 0 ORDER BY id ASC")
    List<ChatTable> findNewChat(String remoteid, long lastId);

    @Insert
    long insert(ChatTable chat);

    @Update
    void update(ChatTable chat);
}
