/*
 * Concrete AppDataBase that Room drives. createOpenHelper wires a RoomOpenHelper delegate that
 * creates, drops, opens and validates the two tables. createInvalidationTracker names those tables
 * so observers learn of writes, and deviceDao lazily builds one NasDeviceDaoImpl that all callers
 * share. onValidateSchema rebuilds the expected shape of each table and compares it with what
 * SQLite reports. clearAllTables empties both tables in one transaction and then compacts the
 * file.
 */
package com.telvevel.client.base.data.data_source;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDataBase_Impl extends AppDataBase {
  /**
   * Cached DAO. It is volatile so a thread that sees it non-null through the unlocked check in
   * deviceDao() also sees the fully built NasDeviceDaoImpl.
   */
  public volatile NasDeviceDao _nasDeviceDao;

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations are contributed and the spec map is ignored, so upgrading an older
    // file depends on migrations given in the DatabaseConfiguration.
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
    // Maps the DAO to an empty list, telling Room that NasDeviceDaoImpl needs no type converters.
    _typeConvertersMap.put(NasDeviceDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Both tables are watched, with no shadow tables or views. A write to either invalidates
    // observers such as the Flow from getNasDeviceFlow, so they query again. A new entity's table
    // must be named here too or its observers will not refresh.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "nas_net_info","storage_info");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs share one transaction, so a failure part way leaves neither table emptied.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `nas_net_info`");
      _db.execSQL("DELETE FROM `storage_info`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even on an exception. If setTransactionSuccessful was not reached, the deletes roll
      // back.
      super.endTransaction();
      // Pushes write-ahead log contents into the main file before compaction. The cursor is closed
      // at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. When clearAllTables runs within an outer
      // transaction, the deletes stand but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 passed to Delegate must stay equal to the version in AppDataBase's @Database
    // annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The NOT NULL flags must agree with the not-null arguments in onValidateSchema. id,
        // address, platform, model and the three port columns are required; nas_id, name, admin
        // and token may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nas_net_info` (`id` TEXT NOT NULL, `nas_id` TEXT, `name` TEXT, `admin` TEXT, `address` TEXT NOT NULL, `platform` TEXT NOT NULL, `ftpPort` INTEGER NOT NULL, `smbPort` INTEGER NOT NULL, `httpPort` INTEGER NOT NULL, `model` TEXT NOT NULL, `token` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `storage_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `owner` TEXT NOT NULL, `name` TEXT NOT NULL, `total` INTEGER NOT NULL, `free` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here is the same string passed as the first hash to RoomOpenHelper
        // below. Room compares the two to detect a schema that no longer matches the entities.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '999141dc4e1914fa8f298ab250ec8fd6')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when Room discards the old schema instead of migrating. After both tables are
        // dropped, each registered callback is told through onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `nas_net_info`");
        _db.execSQL("DROP TABLE IF EXISTS `storage_info`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the tracker initialised before callbacks run, so a callback that
        // queries or observes finds the database ready.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity 11 matches the eleven columns of nas_net_info. Each Column takes a name, SQL
        // type, not-null flag, primary-key position (1 for id, 0 otherwise) and a default value.
        // For example, id is TEXT, required and first in the key.
        final HashMap<String, TableInfo.Column> _columnsNasNetInfo = new HashMap<String, TableInfo.Column>(11);
        _columnsNasNetInfo.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasNetInfo.put("nas_id", new TableInfo.Column("nas_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasNetInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasNetInfo.put("admin", new TableInfo.Column("admin", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasNetInfo.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasNetInfo.put("platform", new TableInfo.Column("platform", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasNetInfo.put("ftpPort", new TableInfo.Column("ftpPort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasNetInfo.put("smbPort", new TableInfo.Column("smbPort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasNetInfo.put("httpPort", new TableInfo.Column("httpPort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasNetInfo.put("model", new TableInfo.Column("model", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasNetInfo.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNasNetInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNasNetInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNasNetInfo = new TableInfo("nas_net_info", _columnsNasNetInfo, _foreignKeysNasNetInfo, _indicesNasNetInfo);
        final TableInfo _existingNasNetInfo = TableInfo.read(_db, "nas_net_info");
        // Any difference in columns, types, nullability or key position fails validation. The
        // message lists the expected and found structure. storage_info is not checked once this
        // fails.
        if (!_infoNasNetInfo.equals(_existingNasNetInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "nas_net_info(com.telvevel.client.base.domain.model.NasNetInfoInClient).\n"
                  + " Expected:\n" + _infoNasNetInfo + "\n"
                  + " Found:\n" + _existingNasNetInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsStorageInfo = new HashMap<String, TableInfo.Column>(5);
        _columnsStorageInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorageInfo.put("owner", new TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorageInfo.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorageInfo.put("total", new TableInfo.Column("total", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorageInfo.put("free", new TableInfo.Column("free", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStorageInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStorageInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStorageInfo = new TableInfo("storage_info", _columnsStorageInfo, _foreignKeysStorageInfo, _indicesStorageInfo);
        final TableInfo _existingStorageInfo = TableInfo.read(_db, "storage_info");
        if (!_infoStorageInfo.equals(_existingStorageInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "storage_info(com.telvevel.client.base.domain.model.StorageInfoInClient).\n"
                  + " Expected:\n" + _infoStorageInfo + "\n"
                  + " Found:\n" + _existingStorageInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "999141dc4e1914fa8f298ab250ec8fd6", "6ad6fdb019bcffd694d25a5c3269d45c");
    // configuration.name becomes the database file name; a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public NasDeviceDao deviceDao() {
    if (_nasDeviceDao != null) {
      return _nasDeviceDao;
    } else {
      synchronized(this) {
        // Checked again under the lock so two threads that both pass the first check still share
        // one instance.
        if(_nasDeviceDao == null) {
          _nasDeviceDao = new NasDeviceDaoImpl(this);
        }
        return _nasDeviceDao;
      }
    }
  }
}
