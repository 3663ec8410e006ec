/*
 * Room DAO for table_city that lists all cities or only those of one province, reports whether the
 * table exists, and inserts or updates rows with REPLACE on conflict.
 */
package com.bratetix.taobaobei.db.city;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface CityDao {
    @Query("SELECT * FROM table_city")
    List<CityTable> findAllCity();

    /**
     * Binds the parameter to province_id, so only rows with that exact value are returned.
     */
    @Query("SELECT * FROM table_city WHERE province_id = :provinceid")
    List<CityTable> findAllCityByProvince(long provinceid);

    /**
     * Counts sqlite_master entries that are tables named table_city, so the result is 1 when the
     * table exists and 0 otherwise.
     */
    @Query("SELECT COUNT(*) AS c FROM sqlite_master WHERE type='table' AND name='table_city'")
    int isExist();

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(CityTable table);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(CityTable table);
}
