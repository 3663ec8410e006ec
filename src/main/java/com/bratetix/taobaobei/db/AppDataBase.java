/*
 * Declares the Room database for app configuration and the province, city, district and all-city
 * lookup tables at schema version 5. AppDataBase_Impl subclasses it to build the tables and hand
 * out the four DAOs.
 */
package com.bratetix.taobaobei.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.bratetix.taobaobei.db.appconfig.AppConfig;
import com.bratetix.taobaobei.db.city.CityAllDao;
import com.bratetix.taobaobei.db.city.CityAllTable;
import com.bratetix.taobaobei.db.city.CityDao;
import com.bratetix.taobaobei.db.city.CityTable;
import com.bratetix.taobaobei.db.city.DistrictDao;
import com.bratetix.taobaobei.db.city.DistrictTable;
import com.bratetix.taobaobei.db.city.ProvinceDao;
import com.bratetix.taobaobei.db.city.ProvinceTable;

/**
 * Room checks this version against the stored database on open. Changing a listed entity's columns
 * without raising it leaves a stale schema identity on existing installs. AppConfig is stored here
 * but has no DAO accessor.
 */
@Database(entities = {AppConfig.class, ProvinceTable.class, CityTable.class, DistrictTable.class, CityAllTable.class}, version = 5, exportSchema = false)
public abstract class AppDataBase extends RoomDatabase {
    public abstract DistrictDao getDistrictDao();

    public abstract CityDao getCityDao();

    public abstract CityAllDao getCityAllDao();

    public abstract ProvinceDao getProvinceDao();
}
