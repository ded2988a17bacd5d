/*
 * Reads and writes update_record rows through Room. Each write is a suspend call that runs its
 * adapter in one transaction. Each query binds its arguments into a pooled statement and passes it
 * to first or all, which run read on Room's dispatcher. read maps every row to a FileUpdateRecord
 * by column name and releases the statement. Inserts replace rows on conflict, and deletes match a
 * record by path, device id and user.
 */
package com.telvevel.client.base.data.data_source;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telvevel.client.base.domain.model.FileUpdateRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Written by hand in the shape Room generates for FileUpdateRecordDao (no annotation processor runs).
 */
public final class FileUpdateRecordDaoImpl implements FileUpdateRecordDao {
  /**
   * Database that every statement, adapter and transaction below runs against.
   */
  private final RoomDatabase __db;

  /**
   * Binds all eight columns of a record in the order the INSERT lists them.
   */
  private final EntityInsertionAdapter<FileUpdateRecord> __insertionAdapterOfFileUpdateRecord;

  /**
   * Matches rows on path, device id and user only; the other fields of the passed record play no
   * part.
   */
  private final EntityDeletionOrUpdateAdapter<FileUpdateRecord> __deletionAdapterOfFileUpdateRecord;

  /**
   * One compiled DELETE, reused across deleteAll calls through acquire and release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FileUpdateRecordDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFileUpdateRecord = new EntityInsertionAdapter<FileUpdateRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE: a row that conflicts with a unique or primary key replaces the stored one
        // instead of failing the batch.
        return "INSERT OR REPLACE INTO `update_record` (`remote_device_id`,`remote_device_user`,`path`,`file_md5`,`upload_time`,`remote_ptah`,`create_time`,`update_time`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final FileUpdateRecord entity) {
        statement.bindString(1, entity.getRemoteDeviceId());
        statement.bindString(2, entity.getRemoteDeviceUser());
        statement.bindString(3, entity.getPath());
        statement.bindString(4, entity.getFileMd5());
        statement.bindLong(5, entity.getUploadTime());
        // Remote path is the only column that may be bound as NULL; every other text column is
        // bound as a string.
        if (entity.getRemotePath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRemotePath());
        }
        statement.bindLong(7, entity.getCreateTime());
        statement.bindLong(8, entity.getUpdateTime());
      }
    };
    this.__deletionAdapterOfFileUpdateRecord = new EntityDeletionOrUpdateAdapter<FileUpdateRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `update_record` WHERE `path` = ? AND `remote_device_id` = ? AND `remote_device_user` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final FileUpdateRecord entity) {
        // The placeholder order here is path, device id, user, unlike the insert's column order,
        // so these binds follow the WHERE clause.
        statement.bindString(1, entity.getPath());
        statement.bindString(2, entity.getRemoteDeviceId());
        statement.bindString(3, entity.getRemoteDeviceUser());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM update_record";
      }
    };
  }

  @Override
  public Object insert(final FileUpdateRecord[] statics, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The whole array is one transaction. If any row throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back the rows already written; an empty array commits
        // nothing.
        __db.beginTransaction();
        try {
          __insertionAdapterOfFileUpdateRecord.insert(statics);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final FileUpdateRecord[] statics, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handleMultiple runs the DELETE once per record. A record that matches no row changes
          // nothing, and the count of deleted rows is dropped.
          __deletionAdapterOfFileUpdateRecord.handleMultiple(statics);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Taken before the transaction and released in the outer finally, so the shared statement
        // goes back even when the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getFileRecord(final String md5, final Continuation<? super FileUpdateRecord> continuation) {
    // Several records can share one MD5; with no ORDER BY, SQLite decides which of them first
    // returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM update_record WHERE file_md5=?", 1);
    _statement.bindString(1, md5);
    return first(_statement, continuation);
  }

  @Override
  public Object getFileRecordBy(final String deviceId, final String user, final Continuation<? super List<FileUpdateRecord>> continuation) {
    // upload_time>0 leaves out records whose upload time is 0 or negative.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM update_record WHERE remote_device_id=? AND remote_device_user=? AND upload_time>0", 2);
    _statement.bindString(1, deviceId);
    _statement.bindString(2, user);
    return all(_statement, continuation);
  }

  @Override
  public Object getFileRecordByRemotePath(final String deviceId, final String remotePath, final String user, final Continuation<? super FileUpdateRecord> continuation) {
    // remotePath is compared with the remote_ptah column, the same column the insert fills from
    // getRemotePath.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM update_record WHERE remote_device_id=? AND remote_ptah=? AND remote_device_user=?", 3);
    _statement.bindString(1, deviceId);
    _statement.bindString(2, remotePath);
    _statement.bindString(3, user);
    return first(_statement, continuation);
  }

  @Override
  public Object getFileRecordByPath(final String deviceId, final String filePath, final String user, final Continuation<? super List<FileUpdateRecord>> continuation) {
    // Unlike the remote-path lookup, this returns every matching record as a list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM update_record WHERE remote_device_id=? AND path=? AND remote_device_user=?", 3);
    _statement.bindString(1, deviceId);
    _statement.bindString(2, filePath);
    _statement.bindString(3, user);
    return all(_statement, continuation);
  }

  @Override
  public Object getRecentestFileRecord(final Continuation<? super FileUpdateRecord> continuation) {
    // The row with the latest upload_time wins. Among equal times any one row may come back, and
    // an empty table yields null through first.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM update_record ORDER BY upload_time DESC LIMIT 1", 0);
    return first(_statement, continuation);
  }

  /**
   * Shared by the single-record queries; runs the read outside a transaction.
   */
  private Object first(final RoomSQLiteQuery _statement, final Continuation<? super FileUpdateRecord> continuation) {
    return CoroutinesRoom.execute(__db, false, DBUtil.createCancellationSignal(), new Callable<FileUpdateRecord>() {
      @Override
      public FileUpdateRecord call() throws Exception {
        final List<FileUpdateRecord> _result = read(_statement);
        // No rows give null; otherwise the first row in cursor order.
        return _result.isEmpty() ? null : _result.get(0);
      }
    }, continuation);
  }

  private Object all(final RoomSQLiteQuery _statement, final Continuation<? super List<FileUpdateRecord>> continuation) {
    return CoroutinesRoom.execute(__db, false, DBUtil.createCancellationSignal(), new Callable<List<FileUpdateRecord>>() {
      @Override
      @NonNull
      public List<FileUpdateRecord> call() throws Exception {
        // No rows give an empty list, never null.
        return read(_statement);
      }
    }, continuation);
  }

  private List<FileUpdateRecord> read(final RoomSQLiteQuery _statement) {
    // The statement is released in the finally below, so each acquired query serves exactly one
    // read.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by name once per query; a missing column throws before any row is
      // read.
      final int _cursorIndexOfRemoteDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_device_id");
      final int _cursorIndexOfRemoteDeviceUser = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_device_user");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfFileMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "file_md5");
      final int _cursorIndexOfUploadTime = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_time");
      final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_ptah");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      // Sized to the row count up front.
      final List<FileUpdateRecord> _result = new ArrayList<FileUpdateRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Arguments follow FileUpdateRecord's constructor order; remote path is the only column
        // read with a NULL check.
        _result.add(new FileUpdateRecord(
            _cursor.getString(_cursorIndexOfRemoteDeviceId),
            _cursor.getString(_cursorIndexOfRemoteDeviceUser),
            _cursor.getString(_cursorIndexOfPath),
            _cursor.getString(_cursorIndexOfFileMd5),
            _cursor.getLong(_cursorIndexOfUploadTime),
            _cursor.isNull(_cursorIndexOfRemotePath) ? null : _cursor.getString(_cursorIndexOfRemotePath),
            _cursor.getLong(_cursorIndexOfCreateTime),
            _cursor.getLong(_cursorIndexOfUpdateTime)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
