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
     * The messages with this partner above lastId, oldest first.
     */
    @Query("SELECT * FROM table_chat WHERE remoteid = :remoteid AND id > :lastId ORDER BY id ASC")
    List<ChatTable> findNewChat(String remoteid, long lastId);

    @Insert
    long insert(ChatTable chat);

    @Update
    void update(ChatTable chat);
}
