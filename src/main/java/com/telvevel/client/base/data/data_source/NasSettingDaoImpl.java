/*
 * Stores and reads NAS settings in the nas_setting table, one row per owner and device id, through
 * Room. insert writes a whole array inside one transaction using insert-or-replace, so a setting
 * whose (owner, device_id) key already exists overwrites the stored row. The two reads share
 * query(), which binds the device id and owner, and read(), which maps the first matching row. One
 * read is a one-shot suspend call; the other is a Flow that reruns whenever nas_setting is
 * invalidated. The suspend methods return Object and take a Continuation, following the Kotlin
 * calling convention for suspend functions.
 */
package com.telvevel.client.base.data.data_source;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telvevel.client.base.domain.model.NasSetting;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Written by hand in the shape Room generates for NasSettingDao (no annotation processor runs).
 */
public final class NasSettingDaoImpl implements NasSettingDao {
  /**
   * Database that runs every statement and transaction of this DAO.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused for every insert; it compiles the INSERT and calls
   * bind for each entity.
   */
  private final EntityInsertionAdapter<NasSetting> __insertionAdapterOfNasSetting;

  public NasSettingDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNasSetting = new EntityInsertionAdapter<NasSetting>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes the bind indices 1 to 11 below. With REPLACE, a row that has
        // the same owner and device_id primary key is deleted and the new one inserted.
        return "INSERT OR REPLACE INTO `nas_setting` (`device_id`,`owner`,`autoBackup`,`shareSpaceEnable`,`autoBackupRule`,`autoBackupRuleTime`,`spaceName`,`spacePath`,`backupPath`,`backupFileType`,`conflictCover`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final NasSetting entity) {
        statement.bindString(1, entity.getDeviceId());
        statement.bindString(2, entity.getOwner());
        // Booleans are stored as 1 or 0 and read back with != 0, so any nonzero value in the
        // column reads as true.
        statement.bindLong(3, entity.getAutoBackup() ? 1 : 0);
        statement.bindLong(4, entity.getShareSpaceEnable() ? 1 : 0);
        statement.bindLong(5, entity.getAutoBackupRule());
        statement.bindLong(6, entity.getAutoBackupRuleTime());
        statement.bindString(7, entity.getSpaceName());
        statement.bindString(8, entity.getSpacePath());
        statement.bindString(9, entity.getBackupPath());
        statement.bindString(10, entity.getBackupFileType());
        statement.bindString(11, entity.getConflictCover());
      }
    };
  }

  @Override
  public Object insert(final NasSetting[] settings, final Continuation<? super Unit> continuation) {
    // The true flag makes Room run the callable as a write transaction off the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The explicit transaction makes the array atomic: if one row throws, endTransaction runs
        // without setTransactionSuccessful and every earlier row of the batch is rolled back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfNasSetting.insert(settings);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object getNasSetting(final String id, final String user, final Continuation<? super NasSetting> continuation) {
    // The statement is bound before the coroutine switches threads and is released in the finally
    // below, so each call returns it to Room's pool exactly once.
    final RoomSQLiteQuery _statement = query(id, user);
    // The cancellation signal lets a cancelled coroutine abort the running query.
    return CoroutinesRoom.execute(__db, false, DBUtil.createCancellationSignal(), new Callable<NasSetting>() {
      @Override
      public NasSetting call() throws Exception {
        try {
          return read(_statement);
        } finally {
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Flow<NasSetting> getNasSettingFlow(final String id, final String user) {
    // Unlike getNasSetting, the statement is not released after each read, because the flow runs
    // the callable again on every invalidation; it is released only when the callable is
    // finalized.
    final RoomSQLiteQuery _statement = query(id, user);
    // The table name must match one registered in the database's invalidation tracker, or writes
    // to nas_setting would never re-emit.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"nas_setting"}, new Callable<NasSetting>() {
      @Override
      public NasSetting call() throws Exception {
        return read(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private static RoomSQLiteQuery query(final String id, final String user) {
    // The 2 is the number of bind arguments; acquire hands out a pooled statement sized for them.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM nas_setting WHERE device_id=? AND owner=?", 2);
    _statement.bindString(1, id);
    _statement.bindString(2, user);
    return _statement;
  }

  private NasSetting read(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // An empty result gives null. Because owner and device_id form the primary key, at most one
      // row can match.
      if (!_cursor.moveToFirst()) {
        return null;
      }
      // Columns are found by name, so the column order of SELECT * does not matter; a missing
      // column makes getColumnIndexOrThrow throw.
      return new NasSetting(
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "device_id")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "owner")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "autoBackup")) != 0,
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "shareSpaceEnable")) != 0,
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "autoBackupRule")),
          _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "autoBackupRuleTime")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "spaceName")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "spacePath")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "backupPath")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "backupFileType")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "conflictCover")));
    } finally {
      // Only the cursor is closed here; releasing the statement is left to the caller, which lets
      // the Flow reuse it.
      _cursor.close();
    }
  }
}
