/*
 * Implements CityAllDao against a RoomDatabase. The constructor builds one insert adapter and one
 * update adapter, each pairing a fixed SQL statement with a bind method that copies the entity's
 * five fields into positional parameters and binds null strings as SQL NULL. insert and update run
 * those adapters inside a transaction. findAllCity maps each cursor row into a new CityAllTable by
 * column name.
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

public class CityAllDao_Impl implements CityAllDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCityAllTable;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCityAllTable;

  public CityAllDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCityAllTable = new EntityInsertionAdapter<CityAllTable>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next autoincrement id. For
        // example, a new CityAllTable whose id is still 0 gets a fresh row, while one with id 5
        // replaces row 5.
        return "INSERT OR REPLACE INTO `table_city_all`(`id`,`name`,`code`,`pinyin`,`cityid`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CityAllTable value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.code == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.code);
        }
        if (value.pinyin == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.pinyin);
        }
        if (value.cityid == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.cityid);
        }
      }
    };
    this.__updateAdapterOfCityAllTable = new EntityDeletionOrUpdateAdapter<CityAllTable>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, once to SET id (parameter 1) and once to WHERE id (parameter 6),
        // so the row keeps its id. OR REPLACE resolves any constraint clash by deleting the
        // conflicting row.
        return "UPDATE OR REPLACE `table_city_all` SET `id` = ?,`name` = ?,`code` = ?,`pinyin` = ?,`cityid` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CityAllTable value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.code == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.code);
        }
        if (value.pinyin == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.pinyin);
        }
        if (value.cityid == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.cityid);
        }
        stmt.bindLong(6, value.id);
      }
    };
  }

  @Override
  public long insert(CityAllTable table) {
    // The transaction is committed only if setTransactionSuccessful is reached. An exception skips
    // that call, and endTransaction in finally rolls back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfCityAllTable.insertAndReturnId(table);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(CityAllTable table) {
    __db.beginTransaction();
    try {
      // handle reports how many rows changed, but update discards that count, so a missing id
      // passes silently.
      __updateAdapterOfCityAllTable.handle(table);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<CityAllTable> findAllCity() {
    final String _sql = "SELECT * FROM table_city_all";
    // Acquired with zero bind arguments. The pooled statement and the cursor are both released in
    // finally, even if a column lookup throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are looked up by name, so a missing column throws instead of reading the wrong
      // index.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
      final int _cursorIndexOfPinyin = _cursor.getColumnIndexOrThrow("pinyin");
      final int _cursorIndexOfCityid = _cursor.getColumnIndexOrThrow("cityid");
      // Presized to the cursor's row count. An empty table returns an empty list, never null.
      final List<CityAllTable> _result = new ArrayList<CityAllTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CityAllTable _item;
        _item = new CityAllTable();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.code = _cursor.getString(_cursorIndexOfCode);
        _item.pinyin = _cursor.getString(_cursorIndexOfPinyin);
        _item.cityid = _cursor.getString(_cursorIndexOfCityid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
