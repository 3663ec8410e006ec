package com.bratetix.taobaobei.db.city;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/**
 * A city of the region picker, under the province whose local row id is province_id. Deleting
 * that province deletes its cities. cityid is the server's id of the city.
 */
@Entity(tableName = "table_city",
        foreignKeys = @ForeignKey(entity = ProvinceTable.class, parentColumns = "id", childColumns = "province_id",
                onDelete = ForeignKey.CASCADE),
        indices = @Index("province_id"))
public class CityTable implements Serializable {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo
    public long province_id;

    @ColumnInfo
    public String province_name;

    @ColumnInfo
    public String name;

    @ColumnInfo
    public String code;

    @ColumnInfo
    public String cityid;
}
