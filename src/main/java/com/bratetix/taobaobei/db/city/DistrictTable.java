/*
 * The district row for the region picker's third level.
 */
package com.bratetix.taobaobei.db.city;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/**
 * A district under the city whose local row id is city_id; deleted with that city.
 */
@Entity(tableName = "table_district",
        foreignKeys = @ForeignKey(entity = CityTable.class, parentColumns = "id", childColumns = "city_id",
                onDelete = ForeignKey.CASCADE),
        indices = @Index("city_id"))
public class DistrictTable implements Serializable {
    /**
     * An id of 0 lets SQLite assign the row id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * Holds CityTable's local row id, not the server's cityid. It is indexed for the foreign key
     * lookup.
     */
    @ColumnInfo
    public long city_id;

    @ColumnInfo
    public String city_name;

    @ColumnInfo
    public String name;

    @ColumnInfo
    public String code;

    /**
     * The server's id of the district, kept as text.
     */
    @ColumnInfo
    public String districtid;
}
