package com.bratetix.taobaobei.db.city;

import android.arch.persistence.room.Dao;

/**
 * Districts are only created as a table so far; no screen reads or writes them.
 */
@Dao
public interface DistrictDao {
}
