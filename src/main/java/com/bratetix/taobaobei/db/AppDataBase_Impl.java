/*
 * Builds AppDataBase on top of Room. createOpenHelper gives RoomOpenHelper a delegate that creates
 * the five tables and Room's master row on first open, and turns on foreign keys on every open.
 * After a migration, the delegate compares each table's live columns, foreign keys and indices
 * with the expected shape. createInvalidationTracker names the same five tables so observers hear
 * about writes to them. Each of the four DAO getters creates its DAO lazily, once, bound to this
 * database.
 */
package com.bratetix.taobaobei.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.bratetix.taobaobei.db.city.CityAllDao;
import com.bratetix.taobaobei.db.city.CityAllDao_Impl;
import com.bratetix.taobaobei.db.city.CityDao;
import com.bratetix.taobaobei.db.city.CityDao_Impl;
import com.bratetix.taobaobei.db.city.DistrictDao;
import com.bratetix.taobaobei.db.city.DistrictDao_Impl;
import com.bratetix.taobaobei.db.city.ProvinceDao;
import com.bratetix.taobaobei.db.city.ProvinceDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AppDataBase_Impl extends AppDataBase {
  /**
   * All four DAO fields are volatile so a thread that reads one without the lock sees a fully
   * constructed instance.
   */
  private volatile CityAllDao cityAllDao;

  private volatile CityDao cityDao;

  private volatile DistrictDao districtDao;

  private volatile ProvinceDao provinceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 5 here must match the @Database version. The hash passed as the last argument must equal
    // the one written into room_master_table, because RoomOpenHelper compares the two when it
    // opens an existing file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // chongzhi_bili is the only column besides id declared NOT NULL, and validateMigration
        // expects exactly that nullability.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppConfig` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chongzhi_bili` REAL NOT NULL, `balance_name` TEXT, `point_name` TEXT, `need_person_verify` TEXT, `kefu_phone_number` TEXT, `quanfu_hongbao_price` TEXT, `flymsg_price` TEXT, `announce_price` TEXT, `upload_file_type` TEXT, `upload_file_api_address` TEXT, `upload_file_aliyun_oss_domain` TEXT, `upload_file_aliyun_oss_name` TEXT, `upload_file_aliyun_access_id` TEXT, `upload_file_aliyun_access_key` TEXT, `default_kaibo_title` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_province` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `code` TEXT, `pinyin` TEXT, `provinceid` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_city` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `province_id` INTEGER NOT NULL, `province_name` TEXT, `name` TEXT, `code` TEXT, `cityid` TEXT, FOREIGN KEY(`province_id`) REFERENCES `table_province`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the foreign-key column so that lookups by province and cascading deletes do not
        // scan the whole table. validateMigration expects this exact index name.
        _db.execSQL("CREATE  INDEX `index_table_city_province_id` ON `table_city` (`province_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_district` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `city_id` INTEGER NOT NULL, `city_name` TEXT, `name` TEXT, `code` TEXT, `districtid` TEXT, FOREIGN KEY(`city_id`) REFERENCES `table_city`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_table_district_city_id` ON `table_district` (`city_id`)");
        // table_city_all has no foreign keys, so it is filled and cleared independently of the
        // province/city/district chain.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_city_all` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `code` TEXT, `pinyin` TEXT, `cityid` TEXT)");
        // Room's bookkeeping table holds a single row with id 42. INSERT OR REPLACE keeps it at
        // one row when the identity hash is rewritten.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"cfb7c7ed9bee02f0e215c14421e74227\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the five entity tables are dropped. room_master_table stays, and createAllTables
        // overwrites its row when the tables are rebuilt.
        _db.execSQL("DROP TABLE IF EXISTS `AppConfig`");
        _db.execSQL("DROP TABLE IF EXISTS `table_province`");
        _db.execSQL("DROP TABLE IF EXISTS `table_city`");
        _db.execSQL("DROP TABLE IF EXISTS `table_district`");
        _db.execSQL("DROP TABLE IF EXISTS `table_city_all`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards first-time creation to callbacks in the order they were registered. mCallbacks
        // is null when none were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is stored before any other step so that DAO queries and the tracker set up on
        // the next lines use this open connection.
        mDatabase = _db;
        // SQLite leaves foreign-key enforcement off per connection. Without this line, the CASCADE
        // deletes and reference checks on table_city and table_district would never fire.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // The tracker is prepared on this connection before the user onOpen callbacks run, so
        // writes those callbacks make can reach observers.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The same pattern repeats for each table: build the expected TableInfo, read the real one
        // with TableInfo.read, and throw IllegalStateException with both on any mismatch. The
        // Column arguments are name, SQL type, not-null flag and primary-key position (1 for id, 0
        // for every other column).
        final HashMap<String, TableInfo.Column> _columnsAppConfig = new HashMap<String, TableInfo.Column>(16);
        _columnsAppConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        // The not-null flag is true to match REAL NOT NULL in the CREATE statement. A migration
        // that leaves this column nullable fails the check below.
        _columnsAppConfig.put("chongzhi_bili", new TableInfo.Column("chongzhi_bili", "REAL", true, 0));
        _columnsAppConfig.put("balance_name", new TableInfo.Column("balance_name", "TEXT", false, 0));
        _columnsAppConfig.put("point_name", new TableInfo.Column("point_name", "TEXT", false, 0));
        _columnsAppConfig.put("need_person_verify", new TableInfo.Column("need_person_verify", "TEXT", false, 0));
        _columnsAppConfig.put("kefu_phone_number", new TableInfo.Column("kefu_phone_number", "TEXT", false, 0));
        _columnsAppConfig.put("quanfu_hongbao_price", new TableInfo.Column("quanfu_hongbao_price", "TEXT", false, 0));
        _columnsAppConfig.put("flymsg_price", new TableInfo.Column("flymsg_price", "TEXT", false, 0));
        _columnsAppConfig.put("announce_price", new TableInfo.Column("announce_price", "TEXT", false, 0));
        _columnsAppConfig.put("upload_file_type", new TableInfo.Column("upload_file_type", "TEXT", false, 0));
        _columnsAppConfig.put("upload_file_api_address", new TableInfo.Column("upload_file_api_address", "TEXT", false, 0));
        _columnsAppConfig.put("upload_file_aliyun_oss_domain", new TableInfo.Column("upload_file_aliyun_oss_domain", "TEXT", false, 0));
        _columnsAppConfig.put("upload_file_aliyun_oss_name", new TableInfo.Column("upload_file_aliyun_oss_name", "TEXT", false, 0));
        _columnsAppConfig.put("upload_file_aliyun_access_id", new TableInfo.Column("upload_file_aliyun_access_id", "TEXT", false, 0));
        _columnsAppConfig.put("upload_file_aliyun_access_key", new TableInfo.Column("upload_file_aliyun_access_key", "TEXT", false, 0));
        _columnsAppConfig.put("default_kaibo_title", new TableInfo.Column("default_kaibo_title", "TEXT", false, 0));
        // The foreign-key and index sets are empty, so a migration that adds any index or key to
        // AppConfig makes the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppConfig = new TableInfo("AppConfig", _columnsAppConfig, _foreignKeysAppConfig, _indicesAppConfig);
        final TableInfo _existingAppConfig = TableInfo.read(_db, "AppConfig");
        // Equality covers columns, foreign keys and indices. For example, a migration that adds a
        // sixteenth column to AppConfig produces a live table with 17 entries against the expected
        // 16, and this throws.
        if (! _infoAppConfig.equals(_existingAppConfig)) {
          throw new IllegalStateException("Migration didn't properly handle AppConfig(com.bratetix.taobaobei.db.appconfig.AppConfig).\n"
                  + " Expected:\n" + _infoAppConfig + "\n"
                  + " Found:\n" + _existingAppConfig);
        }
        final HashMap<String, TableInfo.Column> _columnsTableProvince = new HashMap<String, TableInfo.Column>(5);
        _columnsTableProvince.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTableProvince.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsTableProvince.put("code", new TableInfo.Column("code", "TEXT", false, 0));
        _columnsTableProvince.put("pinyin", new TableInfo.Column("pinyin", "TEXT", false, 0));
        _columnsTableProvince.put("provinceid", new TableInfo.Column("provinceid", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableProvince = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableProvince = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTableProvince = new TableInfo("table_province", _columnsTableProvince, _foreignKeysTableProvince, _indicesTableProvince);
        final TableInfo _existingTableProvince = TableInfo.read(_db, "table_province");
        if (! _infoTableProvince.equals(_existingTableProvince)) {
          throw new IllegalStateException("Migration didn't properly handle table_province(com.bratetix.taobaobei.db.city.ProvinceTable).\n"
                  + " Expected:\n" + _infoTableProvince + "\n"
                  + " Found:\n" + _existingTableProvince);
        }
        final HashMap<String, TableInfo.Column> _columnsTableCity = new HashMap<String, TableInfo.Column>(6);
        _columnsTableCity.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTableCity.put("province_id", new TableInfo.Column("province_id", "INTEGER", true, 0));
        _columnsTableCity.put("province_name", new TableInfo.Column("province_name", "TEXT", false, 0));
        _columnsTableCity.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsTableCity.put("code", new TableInfo.Column("code", "TEXT", false, 0));
        _columnsTableCity.put("cityid", new TableInfo.Column("cityid", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableCity = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the on-delete action, the on-update action, the
        // local columns and the referenced columns. They must mirror the FOREIGN KEY clause in
        // createAllTables for table_city.
        _foreignKeysTableCity.add(new TableInfo.ForeignKey("table_province", "CASCADE", "NO ACTION", Arrays.asList("province_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTableCity = new HashSet<TableInfo.Index>(1);
        // false marks the index as non-unique, so many cities may share one province_id.
        _indicesTableCity.add(new TableInfo.Index("index_table_city_province_id", false, Arrays.asList("province_id")));
        final TableInfo _infoTableCity = new TableInfo("table_city", _columnsTableCity, _foreignKeysTableCity, _indicesTableCity);
        final TableInfo _existingTableCity = TableInfo.read(_db, "table_city");
        if (! _infoTableCity.equals(_existingTableCity)) {
          throw new IllegalStateException("Migration didn't properly handle table_city(com.bratetix.taobaobei.db.city.CityTable).\n"
                  + " Expected:\n" + _infoTableCity + "\n"
                  + " Found:\n" + _existingTableCity);
        }
        final HashMap<String, TableInfo.Column> _columnsTableDistrict = new HashMap<String, TableInfo.Column>(6);
        _columnsTableDistrict.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTableDistrict.put("city_id", new TableInfo.Column("city_id", "INTEGER", true, 0));
        _columnsTableDistrict.put("city_name", new TableInfo.Column("city_name", "TEXT", false, 0));
        _columnsTableDistrict.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsTableDistrict.put("code", new TableInfo.Column("code", "TEXT", false, 0));
        _columnsTableDistrict.put("districtid", new TableInfo.Column("districtid", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableDistrict = new HashSet<TableInfo.ForeignKey>(1);
        // The district-to-city key uses the same CASCADE / NO ACTION pair as city-to-province.
        // Removing a city therefore removes its districts.
        _foreignKeysTableDistrict.add(new TableInfo.ForeignKey("table_city", "CASCADE", "NO ACTION", Arrays.asList("city_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTableDistrict = new HashSet<TableInfo.Index>(1);
        // The index name must match the CREATE INDEX statement for table_district, or validation
        // fails even when the columns agree.
        _indicesTableDistrict.add(new TableInfo.Index("index_table_district_city_id", false, Arrays.asList("city_id")));
        final TableInfo _infoTableDistrict = new TableInfo("table_district", _columnsTableDistrict, _foreignKeysTableDistrict, _indicesTableDistrict);
        final TableInfo _existingTableDistrict = TableInfo.read(_db, "table_district");
        if (! _infoTableDistrict.equals(_existingTableDistrict)) {
          throw new IllegalStateException("Migration didn't properly handle table_district(com.bratetix.taobaobei.db.city.DistrictTable).\n"
                  + " Expected:\n" + _infoTableDistrict + "\n"
                  + " Found:\n" + _existingTableDistrict);
        }
        final HashMap<String, TableInfo.Column> _columnsTableCityAll = new HashMap<String, TableInfo.Column>(5);
        _columnsTableCityAll.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTableCityAll.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsTableCityAll.put("code", new TableInfo.Column("code", "TEXT", false, 0));
        _columnsTableCityAll.put("pinyin", new TableInfo.Column("pinyin", "TEXT", false, 0));
        _columnsTableCityAll.put("cityid", new TableInfo.Column("cityid", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableCityAll = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableCityAll = new HashSet<TableInfo.Index>(0);
        // table_city_all is expected with no foreign keys and no indices, matching its CREATE
        // statement.
        final TableInfo _infoTableCityAll = new TableInfo("table_city_all", _columnsTableCityAll, _foreignKeysTableCityAll, _indicesTableCityAll);
        final TableInfo _existingTableCityAll = TableInfo.read(_db, "table_city_all");
        if (! _infoTableCityAll.equals(_existingTableCityAll)) {
          throw new IllegalStateException("Migration didn't properly handle table_city_all(com.bratetix.taobaobei.db.city.CityAllTable).\n"
                  + " Expected:\n" + _infoTableCityAll + "\n"
                  + " Found:\n" + _existingTableCityAll);
        }
      }
    }, "cfb7c7ed9bee02f0e215c14421e74227");
    // The database file name and the context come from the Room configuration. The callback built
    // above is attached so that creation, opening and migration all pass through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the factory carried in the configuration, not from a fixed class, so
    // the SQLite implementation behind Room is chosen by whoever built the configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the CREATE TABLE names exactly. A table left out here would not
    // notify observers when its rows change.
    return new InvalidationTracker(this, "AppConfig","table_province","table_city","table_district","table_city_all");
  }

  @Override
  public DistrictDao getDistrictDao() {
    // Reads the volatile field without locking for the common case. If it is null, a second check
    // inside the lock ensures that two racing threads build only one DistrictDao_Impl.
    if (districtDao != null) {
      return districtDao;
    } else {
      synchronized(this) {
        if(districtDao == null) {
          districtDao = new DistrictDao_Impl(this);
        }
        return districtDao;
      }
    }
  }

  @Override
  public CityDao getCityDao() {
    // Same lazy, once-only construction as getDistrictDao, for CityDao.
    if (cityDao != null) {
      return cityDao;
    } else {
      synchronized(this) {
        if(cityDao == null) {
          cityDao = new CityDao_Impl(this);
        }
        return cityDao;
      }
    }
  }

  @Override
  public CityAllDao getCityAllDao() {
    // Same lazy, once-only construction, for CityAllDao.
    if (cityAllDao != null) {
      return cityAllDao;
    } else {
      synchronized(this) {
        if(cityAllDao == null) {
          cityAllDao = new CityAllDao_Impl(this);
        }
        return cityAllDao;
      }
    }
  }

  @Override
  public ProvinceDao getProvinceDao() {
    // Same lazy, once-only construction, for ProvinceDao. All four getters lock on this database
    // instance.
    if (provinceDao != null) {
      return provinceDao;
    } else {
      synchronized(this) {
        if(provinceDao == null) {
          provinceDao = new ProvinceDao_Impl(this);
        }
        return provinceDao;
      }
    }
  }
}
