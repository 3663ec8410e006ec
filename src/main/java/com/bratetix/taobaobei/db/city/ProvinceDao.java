package com.bratetix.taobaobei.db.city;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface ProvinceDao {
    @Query("SELECT * FROM table_province")
    List<ProvinceTable> findAllProvince();

    /**
     * A row with the same id is replaced. With foreign keys on, replacing deletes the old row
     * first, and that delete cascades to its cities.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(ProvinceTable table);
}
