/*
 * Keeps remote folders, each a path inside a user space, in the remote_folder table. Inserts and
 * deletes take arrays and run each batch in one transaction. Reads go through the shared read(),
 * which maps every cursor row to a RemoteFolder and rebuilds its UserSpace from the space_name and
 * space_path columns. getAllRemotePath returns every row, most recently updated first;
 * getRemotePath finds a single row by space name, space path and folder path. read() releases the
 * statement it is given, so each acquired statement must pass through read() exactly once and must
 * not be used afterwards.
 */
package com.telvevel.client.base.data.data_source;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telvevel.client.base.domain.model.RemoteFolder;
import com.telvevel.client.base.domain.model.UserSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Written by hand in the shape Room generates for RemotePathDao (no annotation processor runs).
 * The embedded UserSpace is stored in space_name and space_path.
 */
public final class RemotePathDaoImpl implements RemotePathDao {
  /**
   * Database that runs every statement and transaction of this DAO.
   */
  private final RoomDatabase __db;

  /**
   * Reused for every insert batch; it binds the id, the path, the two times and the two flattened
   * UserSpace fields.
   */
  private final EntityInsertionAdapter<RemoteFolder> __insertionAdapterOfRemoteFolder;

  /**
   * Reused for every delete batch; it binds only the id.
   */
  private final EntityDeletionOrUpdateAdapter<RemoteFolder> __deletionAdapterOfRemoteFolder;

  public RemotePathDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRemoteFolder = new EntityInsertionAdapter<RemoteFolder>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a fresh autoincrement id. An entity
        // with id 0 gets a new row, while id 7 replaces row 7. REPLACE also fires on the unique
        // (path, space_name, space_path) index, so a new folder with an already stored path and
        // space replaces the old row.
        return "INSERT OR REPLACE INTO `remote_folder` (`id`,`path`,`create_time`,`update_time`,`space_name`,`space_path`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final RemoteFolder entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getPath());
        statement.bindLong(3, entity.getCreateTime());
        statement.bindLong(4, entity.getUpdateTime());
        // The UserSpace is flattened into two columns instead of a table of its own; name goes to
        // space_name and remote path to space_path.
        final UserSpace _tmpSpace = entity.getSpace();
        statement.bindString(5, _tmpSpace.getName());
        statement.bindString(6, _tmpSpace.getRemotePath());
      }
    };
    this.__deletionAdapterOfRemoteFolder = new EntityDeletionOrUpdateAdapter<RemoteFolder>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only the id is matched, so the other fields of the entity are ignored; an id with no row
        // deletes nothing.
        return "DELETE FROM `remote_folder` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final RemoteFolder entity) {
        statement.bindLong(1, entity.getId());
      }
    };
  }

  @Override
  public Object getAllRemotePath(final Continuation<? super List<RemoteFolder>> continuation) {
    // There are no bind arguments. Rows that share an update_time come back in no guaranteed
    // order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM remote_folder ORDER BY update_time DESC", 0);
    return CoroutinesRoom.execute(__db, false, DBUtil.createCancellationSignal(), new Callable<List<RemoteFolder>>() {
      @Override
      @NonNull
      public List<RemoteFolder> call() throws Exception {
        // read() closes the cursor and also releases this statement.
        return read(_statement);
      }
    }, continuation);
  }

  @Override
  public Object getRemotePath(final String space, final String spacePath, final String path, final Continuation<? super RemoteFolder> continuation) {
    // These three columns are exactly the unique index, so at most one row can match.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM remote_folder WHERE space_name=? AND space_path=? AND path=?", 3);
    _statement.bindString(1, space);
    _statement.bindString(2, spacePath);
    _statement.bindString(3, path);
    return CoroutinesRoom.execute(__db, false, DBUtil.createCancellationSignal(), new Callable<RemoteFolder>() {
      @Override
      public RemoteFolder call() throws Exception {
        final List<RemoteFolder> _result = read(_statement);
        // An empty result gives null rather than an exception.
        return _result.isEmpty() ? null : _result.get(0);
      }
    }, continuation);
  }

  @Override
  public Object insert(final RemoteFolder[] path, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The explicit transaction makes the whole array atomic: a failure on any row rolls back
        // the rows already written in this batch.
        __db.beginTransaction();
        try {
          __insertionAdapterOfRemoteFolder.insert(path);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final RemoteFolder[] path, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handleMultiple binds each entity's id in turn and executes the DELETE once per entity;
          // the returned count of deleted rows is not used.
          __deletionAdapterOfRemoteFolder.handleMultiple(path);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  private List<RemoteFolder> read(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved once before the loop rather than once per row; a missing
      // column throws here before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "space_name");
      final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "space_path");
      // The cursor's row count presizes the list.
      final List<RemoteFolder> _result = new ArrayList<RemoteFolder>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Each row gets its own UserSpace instance built from the two flattened columns.
        final UserSpace _tmpSpace = new UserSpace(_cursor.getString(_cursorIndexOfName), _cursor.getString(_cursorIndexOfRemotePath));
        _result.add(new RemoteFolder(
            _cursor.getLong(_cursorIndexOfId),
            _cursor.getString(_cursorIndexOfPath),
            _cursor.getLong(_cursorIndexOfCreateTime),
            _cursor.getLong(_cursorIndexOfUpdateTime),
            _tmpSpace));
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool; afterwards the statement
      // must not be bound or queried again.
      _cursor.close();
      _statement.release();
    }
  }
}
