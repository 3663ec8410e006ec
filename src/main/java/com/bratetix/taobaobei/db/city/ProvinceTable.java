package com.bratetix.taobaobei.db.city;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/**
 * A province of the region picker. id is the local row id the cities point at; provinceid is the
 * server's id of the province, sent back when the user picks it.
 */
@Entity(tableName = "table_province")
public class ProvinceTable implements Serializable {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo
    public String name;

    @ColumnInfo
    public String code;

    @ColumnInfo
    public String pinyin;

    @ColumnInfo
    public String provinceid;
}
