package com.bratetix.taobaobei.db.city;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/**
 * Room entity for table_city_all with five columns.
 */
@Entity(tableName = "table_city_all")
public class CityAllTable implements Serializable {
    /**
     * 0 marks an unsaved row, because the insert statement binds an id of 0 as NULL so SQLite
     * generates a new one.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo
    public String name;

    @ColumnInfo
    public String code;

    @ColumnInfo
    public String pinyin;

    @ColumnInfo
    public String cityid;
}
