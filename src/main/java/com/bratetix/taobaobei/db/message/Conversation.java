package com.bratetix.taobaobei.db.message;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/**
 * One private chat partner with the newest message (type, text, file, latlng, time) and the
 * number of messages not read yet. Deleting it deletes its ChatTable rows.
 */
@Entity(tableName = "table_conversation")
public class Conversation implements Serializable {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo
    public String remoteid;

    @ColumnInfo
    public String remotename;

    @ColumnInfo
    public String remoteavatar;

    @ColumnInfo
    public int unreadcount;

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
}
