/*
 * Room DAO for table_city_all that reads every row and inserts or updates single rows with REPLACE
 * on conflict.
 */
package com.bratetix.taobaobei.db.city;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface CityAllDao {
    @Query("SELECT * FROM table_city_all")
    List<CityAllTable> findAllCity();

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(CityAllTable table);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(CityAllTable table);
}
