/*
 * Concrete Room database behind RingtonesDB. It creates the ringtones table and Room's master
 * table holding the identity hash, checks the table against the eleven expected columns, and hands
 * out the DAO. Room's open helper drives the delegate: createAllTables for a new file,
 * onPreMigrate and the registered migrations on upgrade, dropAllTables for a destructive
 * migration, onValidateSchema to check the result, and onOpen once the database is ready.
 * Callbacks registered on the builder, such as the prefill in RingtonesDB, are forwarded from
 * onCreate, onOpen and dropAllTables.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RingtonesDB_Impl extends RingtonesDB {
  // volatile, combined with the synchronized check in ringtoneDao, lets every thread see the one
  // DAO instance once it exists.
  private volatile RingtoneDao _ringtoneDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(4) ties the helper to schema version 4, matching RingtonesDB; the two hash strings
    // passed after the delegate are compared with the hash stored in room_master_table when the
    // database is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT makes SQLite track the highest id in sqlite_sequence, which Migration3To4
        // clears. The columns and their types here must agree with onValidateSchema, or opening
        // fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ringtones` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `categoryIndex` INTEGER NOT NULL, `locationOriginal` TEXT, `locationFilesystem` TEXT, `downloadId` INTEGER, `isRewarded` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `isDownloaded` INTEGER NOT NULL, `length` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single master row, holding the identity hash that later opens
        // compare against.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8e989fca65524da5305745b876c26ef2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the ringtones table is dropped; each registered callback is then told about the
        // destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `ringtones`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and change tracking is started before the callbacks run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears Room's full-text sync triggers before the migrations change tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape of the table: each Column gives its name, type, not-null flag and
        // primary-key position (1 only for id). The table read back from the database must equal
        // this description, so a migration that leaves any column different fails here.
        final HashMap<String, TableInfo.Column> _columnsRingtones = new HashMap<String, TableInfo.Column>(11);
        _columnsRingtones.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRingtones.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRingtones.put("categoryName", new TableInfo.Column("categoryName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRingtones.put("categoryIndex", new TableInfo.Column("categoryIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRingtones.put("locationOriginal", new TableInfo.Column("locationOriginal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRingtones.put("locationFilesystem", new TableInfo.Column("locationFilesystem", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRingtones.put("downloadId", new TableInfo.Column("downloadId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRingtones.put("isRewarded", new TableInfo.Column("isRewarded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRingtones.put("isFavorite", new TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRingtones.put("isDownloaded", new TableInfo.Column("isDownloaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRingtones.put("length", new TableInfo.Column("length", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRingtones = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRingtones = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRingtones = new TableInfo("ringtones", _columnsRingtones, _foreignKeysRingtones, _indicesRingtones);
        final TableInfo _existingRingtones = TableInfo.read(_db, "ringtones");
        // On a mismatch, the result carries both descriptions; Room then throws with this text, so
        // a faulty upgrade stops at open instead of running against the wrong table.
        if (! _infoRingtones.equals(_existingRingtones)) {
          return new RoomOpenHelper.ValidationResult(false, "ringtones(com.meltalio.birdsoundsringtonesfree.data.Ringtone).\n"
                  + " Expected:\n" + _infoRingtones + "\n"
                  + " Found:\n" + _existingRingtones);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "8e989fca65524da5305745b876c26ef2", "eb35e55243f3e3c5fba59b16f1f9409e");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The helper comes from the configured factory, with this delegate wrapped as its callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the ringtones table is watched, with no shadow tables or views, so observed queries
    // refresh when it changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ringtones");
  }

  @Override
  public void clearAllTables() {
    // Must not run on the main thread. It deletes every row inside a transaction, then checkpoints
    // the write-ahead log and, if no outer transaction is open, vacuums to shrink the file.
    // sqlite_sequence is left as it is, so ids keep counting up.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ringtones`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RingtoneDao ringtoneDao() {
    // Double-checked creation: the fast path skips the lock once the DAO exists, and the second
    // null check inside the lock stops two threads from each building one.
    if (_ringtoneDao != null) {
      return _ringtoneDao;
    } else {
      synchronized(this) {
        if(_ringtoneDao == null) {
          _ringtoneDao = new RingtoneDaoImpl(this);
        }
        return _ringtoneDao;
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the type converters it needs, so Room can check that they were supplied.
    _typeConvertersMap.put(RingtoneDao.class, RingtoneDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
