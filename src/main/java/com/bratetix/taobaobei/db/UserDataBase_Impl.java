/*
 * Builds the SQLite open helper for a Room database of two tables, conversations and the chat rows
 * that belong to them, and hands out one lazily created DAO of each kind bound to this database.
 * createOpenHelper wraps a RoomOpenHelper whose delegate creates the schema on first open, turns
 * on foreign keys on every open, and checks a migrated schema against the expected layout. The
 * invalidation tracker watches the same two tables, so observers learn of writes made through the
 * DAOs. Both DAO getters lock on this object and return the same instance on every call after the
 * first.
 */
package com.bratetix.taobaobei.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.bratetix.taobaobei.db.message.ChatDao;
import com.bratetix.taobaobei.db.message.ChatDao_Impl;
import com.bratetix.taobaobei.db.message.ConversationDao;
import com.bratetix.taobaobei.db.message.ConversationDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class UserDataBase_Impl extends UserDataBase {
  /**
   * Volatile so that a DAO built inside the lock is fully visible to threads that read the field
   * outside the lock in the double-checked getter.
   */
  private volatile ConversationDao _conversationDao;

  private volatile ChatDao _chatDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1. The hash passed as the last argument must equal the
    // one written into room_master_table in createAllTables, or Room treats the stored schema as
    // changed.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_conversation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `remoteid` TEXT, `remotename` TEXT, `remoteavatar` TEXT, `unreadcount` INTEGER NOT NULL, `time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `text` TEXT, `file` TEXT, `latlng` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_chat` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversation_id` INTEGER NOT NULL, `remoteid` TEXT, `remotename` TEXT, `remoteavatar` TEXT, `time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `text` TEXT, `file` TEXT, `latlng` TEXT, `issend` INTEGER NOT NULL, `interval` INTEGER NOT NULL, `success` INTEGER NOT NULL, FOREIGN KEY(`conversation_id`) REFERENCES `table_conversation`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexing conversation_id keeps per-conversation lookups and cascade deletes from
        // scanning the whole chat table.
        _db.execSQL("CREATE  INDEX `index_table_chat_conversation_id` ON `table_chat` (`conversation_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single identity row, so running this again
        // overwrites that row instead of adding one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"222a6ca45d9280bc58d4e9f1b7600727\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `table_conversation`");
        _db.execSQL("DROP TABLE IF EXISTS `table_chat`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Guarded because the callback list can be null; each registered callback gets onCreate in
        // list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected TableInfo for each table and compares it with what TableInfo.read
        // finds on disk. Any difference in columns, types, nullability, primary key position,
        // foreign keys or indices throws, and the message shows both layouts. In each Column the
        // third argument is NOT NULL and the fourth is the primary key position, so id is 1 and
        // every other column is 0.
        final HashMap<String, TableInfo.Column> _columnsTableConversation = new HashMap<String, TableInfo.Column>(10);
        _columnsTableConversation.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTableConversation.put("remoteid", new TableInfo.Column("remoteid", "TEXT", false, 0));
        _columnsTableConversation.put("remotename", new TableInfo.Column("remotename", "TEXT", false, 0));
        _columnsTableConversation.put("remoteavatar", new TableInfo.Column("remoteavatar", "TEXT", false, 0));
        _columnsTableConversation.put("unreadcount", new TableInfo.Column("unreadcount", "INTEGER", true, 0));
        _columnsTableConversation.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
        _columnsTableConversation.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsTableConversation.put("text", new TableInfo.Column("text", "TEXT", false, 0));
        _columnsTableConversation.put("file", new TableInfo.Column("file", "TEXT", false, 0));
        _columnsTableConversation.put("latlng", new TableInfo.Column("latlng", "TEXT", false, 0));
        // table_conversation expects no foreign keys and no indices, so a migration that adds an
        // index to it fails this check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableConversation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableConversation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTableConversation = new TableInfo("table_conversation", _columnsTableConversation, _foreignKeysTableConversation, _indicesTableConversation);
        final TableInfo _existingTableConversation = TableInfo.read(_db, "table_conversation");
        if (! _infoTableConversation.equals(_existingTableConversation)) {
          throw new IllegalStateException("Migration didn't properly handle table_conversation(com.bratetix.taobaobei.db.message.Conversation).\n"
                  + " Expected:\n" + _infoTableConversation + "\n"
                  + " Found:\n" + _existingTableConversation);
        }
        final HashMap<String, TableInfo.Column> _columnsTableChat = new HashMap<String, TableInfo.Column>(13);
        _columnsTableChat.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTableChat.put("conversation_id", new TableInfo.Column("conversation_id", "INTEGER", true, 0));
        _columnsTableChat.put("remoteid", new TableInfo.Column("remoteid", "TEXT", false, 0));
        _columnsTableChat.put("remotename", new TableInfo.Column("remotename", "TEXT", false, 0));
        _columnsTableChat.put("remoteavatar", new TableInfo.Column("remoteavatar", "TEXT", false, 0));
        _columnsTableChat.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
        _columnsTableChat.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsTableChat.put("text", new TableInfo.Column("text", "TEXT", false, 0));
        _columnsTableChat.put("file", new TableInfo.Column("file", "TEXT", false, 0));
        _columnsTableChat.put("latlng", new TableInfo.Column("latlng", "TEXT", false, 0));
        _columnsTableChat.put("issend", new TableInfo.Column("issend", "INTEGER", true, 0));
        _columnsTableChat.put("interval", new TableInfo.Column("interval", "INTEGER", true, 0));
        _columnsTableChat.put("success", new TableInfo.Column("success", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableChat = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, the on-delete action (CASCADE), the on-update action
        // (NO ACTION), then the child and parent columns, matching the CREATE statement for
        // table_chat.
        _foreignKeysTableChat.add(new TableInfo.ForeignKey("table_conversation", "CASCADE", "NO ACTION",Arrays.asList("conversation_id"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTableChat = new HashSet<TableInfo.Index>(1);
        _indicesTableChat.add(new TableInfo.Index("index_table_chat_conversation_id", false, Arrays.asList("conversation_id")));
        final TableInfo _infoTableChat = new TableInfo("table_chat", _columnsTableChat, _foreignKeysTableChat, _indicesTableChat);
        final TableInfo _existingTableChat = TableInfo.read(_db, "table_chat");
        if (! _infoTableChat.equals(_existingTableChat)) {
          throw new IllegalStateException("Migration didn't properly handle table_chat(com.bratetix.taobaobei.db.message.ChatTable).\n"
                  + " Expected:\n" + _infoTableChat + "\n"
                  + " Found:\n" + _existingTableChat);
        }
      }
    }, "222a6ca45d9280bc58d4e9f1b7600727");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so the helper type is chosen by whoever built the
    // database, and the file name is configuration.name.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "table_conversation","table_chat");
  }

  @Override
  public ConversationDao getConversationDao() {
    // Double-checked locking: once the field is set, reads skip the lock. The second null check
    // inside the lock stops two racing threads from each creating a DAO.
    if (_conversationDao != null) {
      return _conversationDao;
    } else {
      synchronized(this) {
        if(_conversationDao == null) {
          _conversationDao = new ConversationDao_Impl(this);
        }
        return _conversationDao;
      }
    }
  }

  @Override
  public ChatDao getChatDao() {
    // Uses the same pattern and the same monitor as getConversationDao.
    if (_chatDao != null) {
      return _chatDao;
    } else {
      synchronized(this) {
        if(_chatDao == null) {
          _chatDao = new ChatDao_Impl(this);
        }
        return _chatDao;
      }
    }
  }
}
