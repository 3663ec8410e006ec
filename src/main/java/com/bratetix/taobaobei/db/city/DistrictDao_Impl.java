/*
 * Holds the database for a district interface that declares no queries.
 */
package com.bratetix.taobaobei.db.city;

import android.arch.persistence.room.RoomDatabase;

public class DistrictDao_Impl implements DistrictDao {
  private final RoomDatabase __db;

  public DistrictDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
