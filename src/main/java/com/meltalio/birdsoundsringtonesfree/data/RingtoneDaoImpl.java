/*
 * Implements RingtoneDao on a RoomDatabase. The constructor builds one insertion adapter and one
 * update adapter, which are reused to bind a Ringtone's eleven column values to prepared
 * statements. Each query method maps cursor rows back into Ringtone objects. Both writes run
 * inside their own transaction and refuse to run from a suspending transaction. The four reads
 * return LiveData from the database's invalidation tracker. The tracker runs the query callable
 * while the LiveData is observed and again after any write to ringtones, so observers get fresh
 * results without polling.
 */
package com.meltalio.birdsoundsringtonesfree.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation", "KotlinInternal", "KotlinInternalInJava"})
public final class RingtoneDaoImpl implements RingtoneDao {
  // Every adapter, statement and LiveData source in this class is tied to this one database.
  private final RoomDatabase __db;

  // Holds one INSERT statement that is reused across calls. The id rule is explained in
  // createQuery below.
  private final EntityInsertionAdapter<Ringtone> __insertionAdapterOfRingtone;

  private final EntityDeletionOrUpdateAdapter<Ringtone> __updateAdapterOfRingtone;

  public RingtoneDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRingtone = new EntityInsertionAdapter<Ringtone>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next row id to a new
        // ringtone. Any nonzero id is inserted as given. OR ABORT makes a duplicate id fail the
        // statement with an exception.
        return "INSERT OR ABORT INTO `ringtones` (`id`,`fileName`,`categoryName`,`categoryIndex`,`locationOriginal`,`locationFilesystem`,`downloadId`,`isRewarded`,`isFavorite`,`isDownloaded`,`length`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          final Ringtone entity) {
        // Positions 1 to 11 follow the column list above. Nullable strings and the download id
        // bind SQL NULL when they are null.
        statement.bindLong(1, entity.getId());
        if (entity.getFileName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getFileName());
        }
        if (entity.getCategoryName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCategoryName());
        }
        statement.bindLong(4, entity.getCategoryIndex());
        if (entity.getLocationOriginal() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLocationOriginal());
        }
        if (entity.getLocationFilesystem() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLocationFilesystem());
        }
        if (entity.getDownloadId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDownloadId());
        }
        // Flags are stored as 1 or 0, which are the values the "= 1" filters in the queries below
        // match.
        final int _tmp = entity.isRewarded() ? 1 : 0;
        statement.bindLong(8, _tmp);
        final int _tmp_1 = entity.isFavorite() ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        final int _tmp_2 = entity.isDownloaded() ? 1 : 0;
        statement.bindLong(10, _tmp_2);
        statement.bindLong(11, entity.getLength());
      }
    };
    this.__updateAdapterOfRingtone = new EntityDeletionOrUpdateAdapter<Ringtone>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Rows are matched by id alone. A ringtone whose id is not in the table changes no row and
        // raises no error.
        return "UPDATE OR ABORT `ringtones` SET `id` = ?,`fileName` = ?,`categoryName` = ?,`categoryIndex` = ?,`locationOriginal` = ?,`locationFilesystem` = ?,`downloadId` = ?,`isRewarded` = ?,`isFavorite` = ?,`isDownloaded` = ?,`length` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          final Ringtone entity) {
        // Positions 1 to 11 bind as in the insert, and position 12 binds the id again for the
        // WHERE clause. SET id to the same value leaves the key unchanged.
        statement.bindLong(1, entity.getId());
        if (entity.getFileName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getFileName());
        }
        if (entity.getCategoryName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCategoryName());
        }
        statement.bindLong(4, entity.getCategoryIndex());
        if (entity.getLocationOriginal() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLocationOriginal());
        }
        if (entity.getLocationFilesystem() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLocationFilesystem());
        }
        if (entity.getDownloadId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDownloadId());
        }
        final int _tmp = entity.isRewarded() ? 1 : 0;
        statement.bindLong(8, _tmp);
        final int _tmp_1 = entity.isFavorite() ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        final int _tmp_2 = entity.isDownloaded() ? 1 : 0;
        statement.bindLong(10, _tmp_2);
        statement.bindLong(11, entity.getLength());
        statement.bindLong(12, entity.getId());
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE ringtones SET isRewarded = 0 where isRewarded = 1";
      }
    };
  }

  // No type converters are needed because every column holds a string, an integer or a boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final ArrayList<Ringtone> ringtones) {
    // Throws if called from within a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The whole list goes into one transaction. If any row aborts, endTransaction runs without the
    // success mark and the batch is rolled back, so a partial list is never stored.
    __db.beginTransaction();
    try {
      // Executes the statement once per element, in list order. An empty list runs no statement
      // and commits an empty transaction.
      __insertionAdapterOfRingtone.insert(ringtones);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<Ringtone>> getAll() {
    // ASC puts rows stored as 0 before rows stored as 1. The query sets no order among rows with
    // equal values.
    final String _sql = "SELECT * FROM ringtones ORDER BY isRewarded ASC";
    // The query has zero bind arguments. The pooled query object is released in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the callable is not wrapped in a transaction. Listing "ringtones" makes every
    // write to that table trigger a re-query.
    return __db.getInvalidationTracker().createLiveData(new String[] {"ringtones"}, false, new Callable<List<Ringtone>>() {
      @Override
      @Nullable
      public List<Ringtone> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, not once per row. A missing
          // column throws before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfCategoryIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIndex");
          final int _cursorIndexOfLocationOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "locationOriginal");
          final int _cursorIndexOfLocationFilesystem = CursorUtil.getColumnIndexOrThrow(_cursor, "locationFilesystem");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfIsRewarded = CursorUtil.getColumnIndexOrThrow(_cursor, "isRewarded");
          final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavorite");
          final int _cursorIndexOfIsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloaded");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          // Presized to the row count. An empty table yields an empty list, not null.
          final List<Ringtone> _result = new ArrayList<Ringtone>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Ringtone _item;
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpCategoryName;
            if (_cursor.isNull(_cursorIndexOfCategoryName)) {
              _tmpCategoryName = null;
            } else {
              _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            }
            final int _tmpCategoryIndex;
            _tmpCategoryIndex = _cursor.getInt(_cursorIndexOfCategoryIndex);
            final String _tmpLocationOriginal;
            if (_cursor.isNull(_cursorIndexOfLocationOriginal)) {
              _tmpLocationOriginal = null;
            } else {
              _tmpLocationOriginal = _cursor.getString(_cursorIndexOfLocationOriginal);
            }
            final String _tmpLocationFilesystem;
            if (_cursor.isNull(_cursorIndexOfLocationFilesystem)) {
              _tmpLocationFilesystem = null;
            } else {
              _tmpLocationFilesystem = _cursor.getString(_cursorIndexOfLocationFilesystem);
            }
            final Long _tmpDownloadId;
            // Without this isNull check, getLong would read a NULL download id as 0 instead of
            // null.
            if (_cursor.isNull(_cursorIndexOfDownloadId)) {
              _tmpDownloadId = null;
            } else {
              _tmpDownloadId = _cursor.getLong(_cursorIndexOfDownloadId);
            }
            final boolean _tmpIsRewarded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRewarded);
            // Any nonzero stored value reads as true, and 0 reads as false.
            _tmpIsRewarded = _tmp != 0;
            final boolean _tmpIsFavorite;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp_1 != 0;
            final boolean _tmpIsDownloaded;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsDownloaded);
            _tmpIsDownloaded = _tmp_2 != 0;
            final int _tmpLength;
            _tmpLength = _cursor.getInt(_cursorIndexOfLength);
            // The constructor has no id parameter, so the id is read separately and set on the new
            // object.
            _item = new Ringtone(_tmpFileName,_tmpCategoryName,_tmpCategoryIndex,_tmpLocationOriginal,_tmpLocationFilesystem,_tmpDownloadId,_tmpIsRewarded,_tmpIsFavorite,_tmpIsDownloaded,_tmpLength);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally releases the cursor even if mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query object to Room's pool only when the callable is collected, because
        // every re-query before then reuses it.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Ringtone>> getDownloaded() {
    // Uses the same row mapping as getAll, keeping only rows stored with isDownloaded = 1. The
    // query fixes no order.
    final String _sql = "SELECT * FROM ringtones WHERE isDownloaded = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Also re-runs after writes that touch no downloaded row, since invalidation is per table.
    return __db.getInvalidationTracker().createLiveData(new String[] {"ringtones"}, false, new Callable<List<Ringtone>>() {
      @Override
      @Nullable
      public List<Ringtone> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfCategoryIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIndex");
          final int _cursorIndexOfLocationOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "locationOriginal");
          final int _cursorIndexOfLocationFilesystem = CursorUtil.getColumnIndexOrThrow(_cursor, "locationFilesystem");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfIsRewarded = CursorUtil.getColumnIndexOrThrow(_cursor, "isRewarded");
          final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavorite");
          final int _cursorIndexOfIsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloaded");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final List<Ringtone> _result = new ArrayList<Ringtone>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Ringtone _item;
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpCategoryName;
            if (_cursor.isNull(_cursorIndexOfCategoryName)) {
              _tmpCategoryName = null;
            } else {
              _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            }
            final int _tmpCategoryIndex;
            _tmpCategoryIndex = _cursor.getInt(_cursorIndexOfCategoryIndex);
            final String _tmpLocationOriginal;
            if (_cursor.isNull(_cursorIndexOfLocationOriginal)) {
              _tmpLocationOriginal = null;
            } else {
              _tmpLocationOriginal = _cursor.getString(_cursorIndexOfLocationOriginal);
            }
            final String _tmpLocationFilesystem;
            if (_cursor.isNull(_cursorIndexOfLocationFilesystem)) {
              _tmpLocationFilesystem = null;
            } else {
              _tmpLocationFilesystem = _cursor.getString(_cursorIndexOfLocationFilesystem);
            }
            final Long _tmpDownloadId;
            if (_cursor.isNull(_cursorIndexOfDownloadId)) {
              _tmpDownloadId = null;
            } else {
              _tmpDownloadId = _cursor.getLong(_cursorIndexOfDownloadId);
            }
            final boolean _tmpIsRewarded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRewarded);
            _tmpIsRewarded = _tmp != 0;
            final boolean _tmpIsFavorite;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp_1 != 0;
            final boolean _tmpIsDownloaded;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsDownloaded);
            _tmpIsDownloaded = _tmp_2 != 0;
            final int _tmpLength;
            _tmpLength = _cursor.getInt(_cursorIndexOfLength);
            _item = new Ringtone(_tmpFileName,_tmpCategoryName,_tmpCategoryIndex,_tmpLocationOriginal,_tmpLocationFilesystem,_tmpDownloadId,_tmpIsRewarded,_tmpIsFavorite,_tmpIsDownloaded,_tmpLength);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Ringtone>> getFavorites() {
    // Keeps only rows with isFavorite = 1. Passing a ringtone with a changed favorite flag to
    // update makes this LiveData emit the new list.
    final String _sql = "SELECT * FROM ringtones WHERE isFavorite = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same callable shape as getAll, with the same null handling and id assignment per row.
    return __db.getInvalidationTracker().createLiveData(new String[] {"ringtones"}, false, new Callable<List<Ringtone>>() {
      @Override
      @Nullable
      public List<Ringtone> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfCategoryIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIndex");
          final int _cursorIndexOfLocationOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "locationOriginal");
          final int _cursorIndexOfLocationFilesystem = CursorUtil.getColumnIndexOrThrow(_cursor, "locationFilesystem");
          final int _cursorIndexOfDownloadId = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadId");
          final int _cursorIndexOfIsRewarded = CursorUtil.getColumnIndexOrThrow(_cursor, "isRewarded");
          final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavorite");
          final int _cursorIndexOfIsDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloaded");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final List<Ringtone> _result = new ArrayList<Ringtone>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Ringtone _item;
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final String _tmpCategoryName;
            if (_cursor.isNull(_cursorIndexOfCategoryName)) {
              _tmpCategoryName = null;
            } else {
              _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            }
            final int _tmpCategoryIndex;
            _tmpCategoryIndex = _cursor.getInt(_cursorIndexOfCategoryIndex);
            final String _tmpLocationOriginal;
            if (_cursor.isNull(_cursorIndexOfLocationOriginal)) {
              _tmpLocationOriginal = null;
            } else {
              _tmpLocationOriginal = _cursor.getString(_cursorIndexOfLocationOriginal);
            }
            final String _tmpLocationFilesystem;
            if (_cursor.isNull(_cursorIndexOfLocationFilesystem)) {
              _tmpLocationFilesystem = null;
            } else {
              _tmpLocationFilesystem = _cursor.getString(_cursorIndexOfLocationFilesystem);
            }
            final Long _tmpDownloadId;
            if (_cursor.isNull(_cursorIndexOfDownloadId)) {
              _tmpDownloadId = null;
            } else {
              _tmpDownloadId = _cursor.getLong(_cursorIndexOfDownloadId);
            }
            final boolean _tmpIsRewarded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRewarded);
            _tmpIsRewarded = _tmp != 0;
            final boolean _tmpIsFavorite;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp_1 != 0;
            final boolean _tmpIsDownloaded;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsDownloaded);
            _tmpIsDownloaded = _tmp_2 != 0;
            final int _tmpLength;
            _tmpLength = _cursor.getInt(_cursorIndexOfLength);
            _item = new Ringtone(_tmpFileName,_tmpCategoryName,_tmpCategoryIndex,_tmpLocationOriginal,_tmpLocationFilesystem,_tmpDownloadId,_tmpIsRewarded,_tmpIsFavorite,_tmpIsDownloaded,_tmpLength);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void update(final Ringtone... ringtones) {
    // Like insert, this refuses to run from a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the UPDATE once per argument in one transaction, so an abort rolls all of them back.
      // The returned count of changed rows is discarded. Passing no arguments still opens and
      // commits an empty transaction.
      __updateAdapterOfRingtone.handleMultiple(ringtones);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<Integer> countDownloaded() {
    // Counts only rows whose flag is stored as 1.
    final String _sql = "SELECT COUNT(*) FROM ringtones WHERE isDownloaded = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Emits an Integer rather than a list, and re-counts after every write to ringtones.
    return __db.getInvalidationTracker().createLiveData(new String[] {"ringtones"}, false, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always returns exactly one non-NULL row, so this branch runs and an empty
          // table gives 0 rather than null.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the pooled count query when the callable is collected, as in the other reads.
        _statement.release();
      }
    });
  }
}
