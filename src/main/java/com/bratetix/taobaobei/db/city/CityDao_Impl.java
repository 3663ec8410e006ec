/*
 * Implements the city queries on the database. Inserts and updates go through two statement
 * adapters, built once in the constructor and shared by every call. Each adapter binds a
 * CityTable's fields by position, and each write runs inside its own transaction. Reads take a
 * pooled query, map every cursor row into a new CityTable, then close the cursor and release the
 * query however the read ends. isExist checks SQLite's schema table to see whether table_city has
 * been created yet.
 */
package com.bratetix.taobaobei.db.city;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CityDao_Impl implements CityDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCityTable;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCityTable;

  public CityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCityTable = new EntityInsertionAdapter<CityTable>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next row id. A nonzero id that
        // already exists replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `table_city`(`id`,`province_id`,`province_name`,`name`,`code`,`cityid`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CityTable value) {
        // Positions 1 to 6 follow the column list in the query above. Null strings are bound with
        // bindNull, because bindString takes no null.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.province_id);
        if (value.province_name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.province_name);
        }
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        if (value.code == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.code);
        }
        if (value.cityid == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.cityid);
        }
      }
    };
    this.__updateAdapterOfCityTable = new EntityDeletionOrUpdateAdapter<CityTable>(__db) {
      @Override
      public String createQuery() {
        // Every column is set, id included, on the row whose id is the seventh parameter. If the
        // new values break a uniqueness rule, OR REPLACE removes the conflicting row instead of
        // failing the update.
        return "UPDATE OR REPLACE `table_city` SET `id` = ?,`province_id` = ?,`province_name` = ?,`name` = ?,`code` = ?,`cityid` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CityTable value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.province_id);
        if (value.province_name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.province_name);
        }
        if (value.name == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.name);
        }
        if (value.code == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.code);
        }
        if (value.cityid == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.cityid);
        }
        // The WHERE clause uses the entity's own id, so a CityTable whose id is 0 or not in the
        // table changes no row.
        stmt.bindLong(7, value.id);
      }
    };
  }

  @Override
  public long insert(CityTable table) {
    // setTransactionSuccessful is reached only if the insert didn't throw. endTransaction then
    // commits, and otherwise rolls back.
    __db.beginTransaction();
    try {
      // The result is the row id of the inserted row. For an id of 0 on an empty table it is 1.
      long _result = __insertionAdapterOfCityTable.insertAndReturnId(table);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(CityTable table) {
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, and that number is dropped here, so the caller
      // can't tell whether any row matched.
      __updateAdapterOfCityTable.handle(table);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<CityTable> findAllCity() {
    final String _sql = "SELECT * FROM table_city";
    // The query comes from a shared pool with no arguments. It has to go back through release in
    // the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws
      // IllegalArgumentException before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfProvinceId = _cursor.getColumnIndexOrThrow("province_id");
      final int _cursorIndexOfProvinceName = _cursor.getColumnIndexOrThrow("province_name");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
      final int _cursorIndexOfCityid = _cursor.getColumnIndexOrThrow("cityid");
      // The list is sized to the row count up front. An empty table gives an empty list, never
      // null.
      final List<CityTable> _result = new ArrayList<CityTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CityTable _item;
        _item = new CityTable();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.province_id = _cursor.getLong(_cursorIndexOfProvinceId);
        _item.province_name = _cursor.getString(_cursorIndexOfProvinceName);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.code = _cursor.getString(_cursorIndexOfCode);
        _item.cityid = _cursor.getString(_cursorIndexOfCityid);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CityTable> findAllCityByProvince(long provinceid) {
    final String _sql = "SELECT * FROM table_city WHERE province_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The argument is matched against province_id, which holds the local row id of a
    // ProvinceTable, not its server provinceid string.
    _statement.bindLong(_argIndex, provinceid);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfProvinceId = _cursor.getColumnIndexOrThrow("province_id");
      final int _cursorIndexOfProvinceName = _cursor.getColumnIndexOrThrow("province_name");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
      final int _cursorIndexOfCityid = _cursor.getColumnIndexOrThrow("cityid");
      final List<CityTable> _result = new ArrayList<CityTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CityTable _item;
        _item = new CityTable();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.province_id = _cursor.getLong(_cursorIndexOfProvinceId);
        _item.province_name = _cursor.getString(_cursorIndexOfProvinceName);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.code = _cursor.getString(_cursorIndexOfCode);
        _item.cityid = _cursor.getString(_cursorIndexOfCityid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int isExist() {
    // sqlite_master holds one row per table, so the count is 1 once table_city exists and 0 before
    // that.
    final String _sql = "SELECT COUNT(*) AS c FROM sqlite_master WHERE type='table' AND name='table_city'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // A COUNT query always returns one row. The else branch only covers a cursor that comes back
      // empty.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
