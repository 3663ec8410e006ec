/*
 * Implements the province inserts and the province listing. The insertion adapter is built once in
 * the constructor. It binds a ProvinceTable by position into an INSERT OR REPLACE, which runs
 * inside a transaction. findAllProvince maps every row of table_province into a new ProvinceTable,
 * then closes the cursor and releases the pooled query.
 */
package com.bratetix.taobaobei.db.city;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ProvinceDao_Impl implements ProvinceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfProvinceTable;

  public ProvinceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProvinceTable = new EntityInsertionAdapter<ProvinceTable>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL through nullif, so a new row id is assigned. An existing nonzero
        // id replaces that row.
        return "INSERT OR REPLACE INTO `table_province`(`id`,`name`,`code`,`pinyin`,`provinceid`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProvinceTable value) {
        // Positions 1 to 5 follow the column list above. Null strings go in as SQL NULL through
        // bindNull.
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
        if (value.provinceid == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.provinceid);
        }
      }
    };
  }

  @Override
  public long insert(ProvinceTable table) {
    // The insert commits only if it finished without throwing. Otherwise endTransaction rolls it
    // back.
    __db.beginTransaction();
    try {
      // The returned row id is the id that CityTable.province_id has to hold for cities of this
      // province.
      long _result = __insertionAdapterOfProvinceTable.insertAndReturnId(table);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ProvinceTable> findAllProvince() {
    final String _sql = "SELECT * FROM table_province";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
      final int _cursorIndexOfPinyin = _cursor.getColumnIndexOrThrow("pinyin");
      final int _cursorIndexOfProvinceid = _cursor.getColumnIndexOrThrow("provinceid");
      // The list is sized to the row count. It is empty, never null, when there are no provinces.
      final List<ProvinceTable> _result = new ArrayList<ProvinceTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProvinceTable _item;
        _item = new ProvinceTable();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.code = _cursor.getString(_cursorIndexOfCode);
        _item.pinyin = _cursor.getString(_cursorIndexOfPinyin);
        _item.provinceid = _cursor.getString(_cursorIndexOfProvinceid);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
