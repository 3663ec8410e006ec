/*
 * Room row in table_chat for one chat message, tied to its Conversation by a foreign key that
 * cascades deletes and indexed on conversation_id so that lookups and cascades by conversation do
 * not scan the whole table.
 */
package com.bratetix.taobaobei.db.message;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/**
 * One private message of the conversation conversation_id. issend marks the own messages,
 * success whether sending worked; interval is a voice message's length in ms.
 */
@Entity(tableName = "table_chat",
        foreignKeys = @ForeignKey(entity = Conversation.class, parentColumns = "id", childColumns = "conversation_id",
                onDelete = ForeignKey.CASCADE),
        indices = @Index("conversation_id"))
public class ChatTable implements Serializable {
    /**
     * An id of 0 on insert lets Room assign the next key.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * Must name an existing Conversation id for the foreign key to hold; deleting that
     * conversation removes this row.
     */
    @ColumnInfo
    public long conversation_id;

    @ColumnInfo
    public String remoteid;

    @ColumnInfo
    public String remotename;

    @ColumnInfo
    public String remoteavatar;

    @ColumnInfo
    public long time;

    @ColumnInfo
    public int type;

    @ColumnInfo
    public String text;

    @ColumnInfo
    public String file;

    @ColumnInfo
    public String latlng;

    @ColumnInfo
    public boolean issend;

    @ColumnInfo
    public long interval;

    @ColumnInfo
    public boolean success;
}
