/*
 * Implements ConversationDao over a Room database by binding Conversation fields to SQL statements
 * and reading cursor rows back into new Conversation objects. The constructor builds the three
 * write adapters once and every call reuses them. Each write method wraps its adapter call in a
 * transaction that commits only when the call returns without throwing. The two queries borrow a
 * pooled RoomSQLiteQuery, bind their arguments, map each row column by column and hand back the
 * cursor and statement in a finally block. The insert, update and read paths must all list the
 * same ten Conversation columns.
 */
package com.bratetix.taobaobei.db.message;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ConversationDao_Impl implements ConversationDao {
  /**
   * Every adapter, query and transaction runs against this database.
   */
  private final RoomDatabase __db;

  /**
   * Compiles its INSERT once and binds one Conversation per call; only insert uses it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfConversation;

  /**
   * Deletes by primary key alone, so only the id of the passed object matters.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfConversation;

  /**
   * Rewrites every column of the row whose id equals the object's id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfConversation;

  public ConversationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConversation = new EntityInsertionAdapter<Conversation>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new key to a fresh
        // Conversation while a non-zero id is stored as given; OR ABORT makes a clash with an
        // existing id throw instead of replacing that row.
        return "INSERT OR ABORT INTO `table_conversation`(`id`,`remoteid`,`remotename`,`remoteavatar`,`unreadcount`,`time`,`type`,`text`,`file`,`latlng`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conversation value) {
        // Parameter positions follow the column list in createQuery; each String field binds NULL
        // when it is null, because bindString rejects null.
        stmt.bindLong(1, value.id);
        if (value.remoteid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.remoteid);
        }
        if (value.remotename == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.remotename);
        }
        if (value.remoteavatar == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.remoteavatar);
        }
        // unreadcount, time and type are primitives and cannot be null, so they are bound directly
        // as integers.
        stmt.bindLong(5, value.unreadcount);
        stmt.bindLong(6, value.time);
        stmt.bindLong(7, value.type);
        if (value.text == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.text);
        }
        if (value.file == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.file);
        }
        if (value.latlng == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.latlng);
        }
      }
    };
    this.__deletionAdapterOfConversation = new EntityDeletionOrUpdateAdapter<Conversation>(__db) {
      @Override
      public String createQuery() {
        // A row is deleted whenever its id matches, even if every other field of the passed object
        // differs.
        return "DELETE FROM `table_conversation` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conversation value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfConversation = new EntityDeletionOrUpdateAdapter<Conversation>(__db) {
      @Override
      public String createQuery() {
        // The id is set to itself, so the key never changes; if no row has this id the statement
        // touches nothing and raises no error.
        return "UPDATE OR ABORT `table_conversation` SET `id` = ?,`remoteid` = ?,`remotename` = ?,`remoteavatar` = ?,`unreadcount` = ?,`time` = ?,`type` = ?,`text` = ?,`file` = ?,`latlng` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conversation value) {
        // Position 1 feeds SET id and position 11 feeds the WHERE clause, and both take the same
        // id.
        stmt.bindLong(1, value.id);
        if (value.remoteid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.remoteid);
        }
        if (value.remotename == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.remotename);
        }
        if (value.remoteavatar == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.remoteavatar);
        }
        stmt.bindLong(5, value.unreadcount);
        stmt.bindLong(6, value.time);
        stmt.bindLong(7, value.type);
        if (value.text == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.text);
        }
        if (value.file == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.file);
        }
        if (value.latlng == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.latlng);
        }
        // This last binding selects the row to overwrite.
        stmt.bindLong(11, value.id);
      }
    };
  }

  @Override
  public long insert(Conversation conversation) {
    // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction rolls
    // the insert back.
    __db.beginTransaction();
    try {
      // The new row's id, or the given id when it was non-zero.
      long _result = __insertionAdapterOfConversation.insertAndReturnId(conversation);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Conversation conversation) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the rows affected: 1 when a row with this id existed, 0 when none did.
      _total +=__deletionAdapterOfConversation.handle(conversation);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Conversation conversation) {
    __db.beginTransaction();
    try {
      // The affected-row count is dropped, so updating a row that does not exist passes silently.
      __updateAdapterOfConversation.handle(conversation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Conversation> findAll() {
    final String _sql = "SELECT * FROM table_conversation ORDER BY time DESC";
    // The query takes no arguments; the statement comes from a shared pool and must be released,
    // which the finally block does even when mapping throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved by name once, before the loop; a missing column throws here
      // rather than on each row.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRemoteid = _cursor.getColumnIndexOrThrow("remoteid");
      final int _cursorIndexOfRemotename = _cursor.getColumnIndexOrThrow("remotename");
      final int _cursorIndexOfRemoteavatar = _cursor.getColumnIndexOrThrow("remoteavatar");
      final int _cursorIndexOfUnreadcount = _cursor.getColumnIndexOrThrow("unreadcount");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      final int _cursorIndexOfFile = _cursor.getColumnIndexOrThrow("file");
      final int _cursorIndexOfLatlng = _cursor.getColumnIndexOrThrow("latlng");
      // Sized from the row count; an empty table yields an empty list, never null.
      final List<Conversation> _result = new ArrayList<Conversation>(_cursor.getCount());
      // Rows arrive newest first; rows with equal times come in no defined order.
      while(_cursor.moveToNext()) {
        final Conversation _item;
        _item = new Conversation();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.remoteid = _cursor.getString(_cursorIndexOfRemoteid);
        _item.remotename = _cursor.getString(_cursorIndexOfRemotename);
        _item.remoteavatar = _cursor.getString(_cursorIndexOfRemoteavatar);
        _item.unreadcount = _cursor.getInt(_cursorIndexOfUnreadcount);
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        _item.text = _cursor.getString(_cursorIndexOfText);
        _item.file = _cursor.getString(_cursorIndexOfFile);
        _item.latlng = _cursor.getString(_cursorIndexOfLatlng);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Conversation findConversation(String remoteid) {
    // LIMIT 1 has no ORDER BY, so if several rows share a remoteid, which one comes back is not
    // defined.
    final String _sql = "SELECT * FROM table_conversation WHERE remoteid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null remoteid binds NULL, and remoteid = NULL is never true in SQL, so this case always
    // returns null, even when rows with a NULL remoteid exist.
    if (remoteid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, remoteid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRemoteid = _cursor.getColumnIndexOrThrow("remoteid");
      final int _cursorIndexOfRemotename = _cursor.getColumnIndexOrThrow("remotename");
      final int _cursorIndexOfRemoteavatar = _cursor.getColumnIndexOrThrow("remoteavatar");
      final int _cursorIndexOfUnreadcount = _cursor.getColumnIndexOrThrow("unreadcount");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
      final int _cursorIndexOfFile = _cursor.getColumnIndexOrThrow("file");
      final int _cursorIndexOfLatlng = _cursor.getColumnIndexOrThrow("latlng");
      final Conversation _result;
      // On an empty result moveToFirst is false and the method returns null rather than an empty
      // object, so callers must check for null.
      if(_cursor.moveToFirst()) {
        _result = new Conversation();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.remoteid = _cursor.getString(_cursorIndexOfRemoteid);
        _result.remotename = _cursor.getString(_cursorIndexOfRemotename);
        _result.remoteavatar = _cursor.getString(_cursorIndexOfRemoteavatar);
        _result.unreadcount = _cursor.getInt(_cursorIndexOfUnreadcount);
        _result.time = _cursor.getLong(_cursorIndexOfTime);
        _result.type = _cursor.getInt(_cursorIndexOfType);
        _result.text = _cursor.getString(_cursorIndexOfText);
        _result.file = _cursor.getString(_cursorIndexOfFile);
        _result.latlng = _cursor.getString(_cursorIndexOfLatlng);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
