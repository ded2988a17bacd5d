/*
 * Stores NAS devices in nas_net_info and their storage entries in storage_info, where a storage
 * row belongs to the device whose id equals its owner. Each write call runs its adapter in one
 * transaction. Device reads run readDevices inside a transaction, and getNasDeviceFlow reruns the
 * same read whenever either table changes. The statements of the device reads are released by
 * their callers, while readStorage acquires and releases its own.
 */
package com.telvevel.client.base.data.data_source;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telvevel.client.base.domain.model.NasDeviceInfoInClient;
import com.telvevel.client.base.domain.model.NasNetInfoInClient;
import com.telvevel.client.base.domain.model.StorageInfoInClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Written by hand in the shape Room generates for NasDeviceDao (no annotation processor runs).
 * The @Relation of NasDeviceInfoInClient is filled with one storage_info query per device row,
 * inside the same transaction.
 */
public final class NasDeviceDaoImpl implements NasDeviceDao {
  private final RoomDatabase __db;

  /**
   * Inserts or replaces device rows, binding all eleven columns.
   */
  private final EntityInsertionAdapter<NasNetInfoInClient> __insertionAdapterOfNasNetInfoInClient;

  /**
   * Inserts or replaces storage rows; an id of 0 is handled specially, see the query below.
   */
  private final EntityInsertionAdapter<StorageInfoInClient> __insertionAdapterOfStorageInfoInClient;

  /**
   * Deletes device rows by id alone.
   */
  private final EntityDeletionOrUpdateAdapter<NasNetInfoInClient> __deletionAdapterOfNasNetInfoInClient;

  /**
   * Deletes storage rows by numeric id alone.
   */
  private final EntityDeletionOrUpdateAdapter<StorageInfoInClient> __deletionAdapterOfStorageInfoInClient;

  public NasDeviceDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNasNetInfoInClient = new EntityInsertionAdapter<NasNetInfoInClient>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The token column is filled from getDeviceToken, and the three ports are stored as
        // integers.
        return "INSERT OR REPLACE INTO `nas_net_info` (`id`,`nas_id`,`name`,`admin`,`address`,`platform`,`ftpPort`,`smbPort`,`httpPort`,`model`,`token`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final NasNetInfoInClient entity) {
        statement.bindString(1, entity.getId());
        // nas_id, name, admin and token may become NULL; id, address, platform and model are bound
        // as plain strings.
        bindNullable(statement, 2, entity.getNas_id());
        bindNullable(statement, 3, entity.getName());
        bindNullable(statement, 4, entity.getAdmin());
        statement.bindString(5, entity.getAddress());
        statement.bindString(6, entity.getPlatform());
        statement.bindLong(7, entity.getFtpPort());
        statement.bindLong(8, entity.getSmbPort());
        statement.bindLong(9, entity.getHttpPort());
        statement.bindString(10, entity.getModel());
        bindNullable(statement, 11, entity.getDeviceToken());
      }
    };
    this.__insertionAdapterOfStorageInfoInClient = new EntityInsertionAdapter<StorageInfoInClient>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif stores an id of 0 as NULL, which for an integer primary key lets SQLite pick a
        // fresh id. An entity with id 0 is therefore added as a new row, while one with id 7
        // replaces row 7.
        return "INSERT OR REPLACE INTO `storage_info` (`id`,`owner`,`name`,`total`,`free`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final StorageInfoInClient entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getOwner());
        statement.bindString(3, entity.getName());
        statement.bindLong(4, entity.getTotal());
        statement.bindLong(5, entity.getFree());
      }
    };
    this.__deletionAdapterOfNasNetInfoInClient = new EntityDeletionOrUpdateAdapter<NasNetInfoInClient>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `nas_net_info` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final NasNetInfoInClient entity) {
        statement.bindString(1, entity.getId());
      }
    };
    this.__deletionAdapterOfStorageInfoInClient = new EntityDeletionOrUpdateAdapter<StorageInfoInClient>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `storage_info` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final StorageInfoInClient entity) {
        statement.bindLong(1, entity.getId());
      }
    };
  }

  /**
   * Binds SQL NULL for a null value, otherwise the string.
   */
  private static void bindNullable(final SupportSQLiteStatement statement, final int index, final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  @Override
  public Object insert(final NasNetInfoInClient[] netInfoInClients, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // All devices of the array go in one transaction; a failure rolls back the ones already
        // written.
        __db.beginTransaction();
        try {
          __insertionAdapterOfNasNetInfoInClient.insert(netInfoInClients);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteNetInfo(final NasNetInfoInClient[] netInfoInClients, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Runs the delete once per device by id; an id with no row changes nothing.
          __deletionAdapterOfNasNetInfoInClient.handleMultiple(netInfoInClients);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object getNasDevice(final String id, final Continuation<? super NasDeviceInfoInClient> continuation) {
    // Bound here, before the callable runs; released in the callable's finally after the
    // transaction ends.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM nas_net_info WHERE id=?", 1);
    _statement.bindString(1, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs in a transaction, so no write lands between reading the device row and reading its
    // storage rows.
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<NasDeviceInfoInClient>() {
      @Override
      public NasDeviceInfoInClient call() throws Exception {
        __db.beginTransaction();
        try {
          final List<NasDeviceInfoInClient> _result = readDevices(_statement);
          __db.setTransactionSuccessful();
          // No device with that id gives null.
          return _result.isEmpty() ? null : _result.get(0);
        } finally {
          __db.endTransaction();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAllNasDevice(final Continuation<? super List<NasDeviceInfoInClient>> continuation) {
    // Every device with its own storage list; an empty table gives an empty list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM nas_net_info", 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<List<NasDeviceInfoInClient>>() {
      @Override
      @NonNull
      public List<NasDeviceInfoInClient> call() throws Exception {
        __db.beginTransaction();
        try {
          final List<NasDeviceInfoInClient> _result = readDevices(_statement);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Flow<NasDeviceInfoInClient> getNasDeviceFlow(final String id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM nas_net_info WHERE id=?", 1);
    _statement.bindString(1, id);
    // Watches both tables, so any write to storage_info or nas_net_info reruns the callable and
    // emits again. Storage changes of the device show up too, and a missing device emits null.
    return CoroutinesRoom.createFlow(__db, true, new String[] {"storage_info", "nas_net_info"}, new Callable<NasDeviceInfoInClient>() {
      @Override
      public NasDeviceInfoInClient call() throws Exception {
        __db.beginTransaction();
        try {
          final List<NasDeviceInfoInClient> _result = readDevices(_statement);
          __db.setTransactionSuccessful();
          return _result.isEmpty() ? null : _result.get(0);
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        // The callable runs once per emission, so the statement cannot be released after a read;
        // it is freed only when the callable object is finalized.
        _statement.release();
      }
    });
  }

  /**
   * Overload of insert for storage rows, with the same rule of one transaction for the whole
   * array.
   */
  @Override
  public Object insert(final StorageInfoInClient[] stores, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfStorageInfoInClient.insert(stores);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteStorageInfo(final StorageInfoInClient[] stores, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Runs the delete once per storage entry by id; unknown ids are ignored.
          __deletionAdapterOfStorageInfoInClient.handleMultiple(stores);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAllStorageInfo(final String owner, final Continuation<? super List<StorageInfoInClient>> continuation) {
    // No transaction: this is a single query, and readStorage acquires and releases its own
    // statement.
    return CoroutinesRoom.execute(__db, false, DBUtil.createCancellationSignal(), new Callable<List<StorageInfoInClient>>() {
      @Override
      @NonNull
      public List<StorageInfoInClient> call() throws Exception {
        return readStorage(owner);
      }
    }, continuation);
  }

  /**
   * The nas_net_info rows of the statement, each with its storage_info rows (owner = id).
   */
  private List<NasDeviceInfoInClient> readDevices(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
    try {
      // Column indexes are resolved once by name; any missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNasId = CursorUtil.getColumnIndexOrThrow(_cursor, "nas_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "admin");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
      final int _cursorIndexOfFtpPort = CursorUtil.getColumnIndexOrThrow(_cursor, "ftpPort");
      final int _cursorIndexOfSmbPort = CursorUtil.getColumnIndexOrThrow(_cursor, "smbPort");
      final int _cursorIndexOfHttpPort = CursorUtil.getColumnIndexOrThrow(_cursor, "httpPort");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final List<NasDeviceInfoInClient> _result = new ArrayList<NasDeviceInfoInClient>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Nullable columns are checked with isNull first; the others are read directly.
        final NasNetInfoInClient _netInfo = new NasNetInfoInClient(
            _cursor.getString(_cursorIndexOfId),
            _cursor.isNull(_cursorIndexOfNasId) ? null : _cursor.getString(_cursorIndexOfNasId),
            _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName),
            _cursor.isNull(_cursorIndexOfAdmin) ? null : _cursor.getString(_cursorIndexOfAdmin),
            _cursor.getString(_cursorIndexOfAddress),
            _cursor.getString(_cursorIndexOfPlatform),
            _cursor.getInt(_cursorIndexOfFtpPort),
            _cursor.getInt(_cursorIndexOfSmbPort),
            _cursor.getInt(_cursorIndexOfHttpPort),
            _cursor.getString(_cursorIndexOfModel),
            _cursor.isNull(_cursorIndexOfToken) ? null : _cursor.getString(_cursorIndexOfToken));
        // One storage query per device row, so 3 devices cost 1 + 3 queries. A device with no
        // storage gets an empty list.
        _result.add(new NasDeviceInfoInClient(_netInfo, readStorage(_netInfo.getId())));
      }
      return _result;
    } finally {
      // Only the cursor is closed here; the statement belongs to the caller, which releases it.
      _cursor.close();
    }
  }

  /**
   * Storage rows whose owner equals the given device id. The statement is acquired here and
   * released in finally, so callers hand in only the id.
   */
  private List<StorageInfoInClient> readStorage(final String owner) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM storage_info WHERE owner=?", 1);
    _statement.bindString(1, owner);
    // Opened while readDevices' cursor is still open, on the same database.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
      final int _cursorIndexOfFree = CursorUtil.getColumnIndexOrThrow(_cursor, "free");
      final List<StorageInfoInClient> _result = new ArrayList<StorageInfoInClient>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Arguments follow StorageInfoInClient's constructor order; none of these columns is
        // checked for NULL.
        _result.add(new StorageInfoInClient(
            _cursor.getLong(_cursorIndexOfId),
            _cursor.getString(_cursorIndexOfOwner),
            _cursor.getString(_cursorIndexOfName),
            _cursor.getLong(_cursorIndexOfTotal),
            _cursor.getLong(_cursorIndexOfFree)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
