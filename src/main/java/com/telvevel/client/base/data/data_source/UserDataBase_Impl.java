/*
 * Wires the user database for Room: it declares the update_record, nas_setting and remote_folder
 * tables, creates and validates them at schema version 2, and hands out one lazily built DAO per
 * table. Room calls createOpenHelper as the entry point. Its delegate creates the tables on a
 * fresh file, drops them on a destructive migration, compares the live schema with the expected
 * TableInfo, and on open installs the database and invalidation tracker before running user
 * callbacks. The tracker's table list lets DAO flows, such as the nas_setting flow, rerun after
 * writes. The DAO getters use this instance as their lock.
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

/**
 * Written by hand in the shape of AppDataBase_Impl (no annotation processor runs). The identity
 * hash is the md5 of the three CREATE TABLE statements below, so changing an entity means changing
 * the statements, the validation, the hash and the version, with a migration.
 */
public final class UserDataBase_Impl extends UserDataBase {
  /**
   * Volatile so that a DAO written inside the lock is seen by threads that take the unlocked fast
   * path in the getters.
   */
  private volatile FileUpdateRecordDao _fileUpdateRecordDao;

  private volatile NasSettingDao _nasSettingDao;

  private volatile RemotePathDao _remotePathDao;

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // There are no auto-migrations, so moving between schema versions needs a manual Migration
    // given to the database builder.
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Every DAO maps to an empty list, meaning none of them requires a type converter.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
    _typeConvertersMap.put(FileUpdateRecordDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(NasSettingDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(RemotePathDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These are the tables the tracker watches; a table left out here would never notify its
    // observers or flows after a write.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "update_record","nas_setting","remote_folder");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // One transaction empties all three tables or none of them.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `update_record`");
      _db.execSQL("DELETE FROM `nas_setting`");
      _db.execSQL("DELETE FROM `remote_folder`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint copies the write-ahead log into the main file before VACUUM rebuilds the
      // file to reclaim space from the deleted rows.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped while a caller's outer
      // transaction is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version; raising it without a migration leads Room to a destructive
    // migration or a failure, depending on how the builder is set up.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The primary key is composite, so the same path may appear once for each remote device id
        // and user pair.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `update_record` (`remote_device_id` TEXT NOT NULL, `remote_device_user` TEXT NOT NULL, `path` TEXT NOT NULL, `file_md5` TEXT NOT NULL, `upload_time` INTEGER NOT NULL, `remote_ptah` TEXT, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, PRIMARY KEY(`path`, `remote_device_id`, `remote_device_user`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nas_setting` (`device_id` TEXT NOT NULL, `owner` TEXT NOT NULL, `autoBackup` INTEGER NOT NULL, `shareSpaceEnable` INTEGER NOT NULL, `autoBackupRule` INTEGER NOT NULL, `autoBackupRuleTime` INTEGER NOT NULL, `spaceName` TEXT NOT NULL, `spacePath` TEXT NOT NULL, `backupPath` TEXT NOT NULL, `backupFileType` TEXT NOT NULL, `conflictCover` TEXT NOT NULL, PRIMARY KEY(`owner`, `device_id`))");
        // id is an autoincrement key; the unique index below also keeps each (path, space_name,
        // space_path) combination to one row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `remote_folder` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT NOT NULL, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, `space_name` TEXT NOT NULL, `space_path` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_remote_folder_path_space_name_space_path` ON `remote_folder` (`path`, `space_name`, `space_path`)");
        // Room compares the hash stored here with the identity hash passed below every time the
        // database opens; a mismatch makes Room refuse to open the database.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9b414ecf3c1b8ed9f622363d83aedfc8')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Nothing depends on the order of the drops, because none of the tables declares foreign
        // keys.
        _db.execSQL("DROP TABLE IF EXISTS `update_record`");
        _db.execSQL("DROP TABLE IF EXISTS `nas_setting`");
        _db.execSQL("DROP TABLE IF EXISTS `remote_folder`");
        // mCallbacks is null when no callbacks were registered on the builder, hence the check
        // before notifying.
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
        // The database and the invalidation tracker are set up before the user onOpen callbacks
        // run, so the callbacks run last.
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
        // Drops any FTS sync triggers before migrations run; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are name, type, not-null, primary-key position, default and origin.
        // Position follows PRIMARY KEY(path, remote_device_id, remote_device_user): path 1,
        // remote_device_id 2, remote_device_user 3, and 0 for any column outside the key.
        final HashMap<String, TableInfo.Column> _columnsUpdateRecord = new HashMap<String, TableInfo.Column>(8);
        _columnsUpdateRecord.put("remote_device_id", new TableInfo.Column("remote_device_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateRecord.put("remote_device_user", new TableInfo.Column("remote_device_user", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateRecord.put("path", new TableInfo.Column("path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateRecord.put("file_md5", new TableInfo.Column("file_md5", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateRecord.put("upload_time", new TableInfo.Column("upload_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // remote_ptah is the only nullable column here, matching its TEXT type without NOT NULL in
        // the CREATE statement.
        _columnsUpdateRecord.put("remote_ptah", new TableInfo.Column("remote_ptah", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateRecord.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateRecord.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoUpdateRecord = new TableInfo("update_record", _columnsUpdateRecord, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        // TableInfo.read reads the schema actually on disk; equals compares it with the expected
        // columns, keys and indexes.
        final TableInfo _existingUpdateRecord = TableInfo.read(_db, "update_record");
        // The first table that differs returns at once, so tables after it are not checked. A
        // false result carries both descriptions so the mismatch can be read in the error.
        if (!_infoUpdateRecord.equals(_existingUpdateRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "update_record(com.telvevel.client.base.domain.model.FileUpdateRecord).\n"
                  + " Expected:\n" + _infoUpdateRecord + "\n"
                  + " Found:\n" + _existingUpdateRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsNasSetting = new HashMap<String, TableInfo.Column>(11);
        _columnsNasSetting.put("device_id", new TableInfo.Column("device_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // PRIMARY KEY(owner, device_id) gives owner position 1 and device_id position 2, the
        // reverse of their column order.
        _columnsNasSetting.put("owner", new TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasSetting.put("autoBackup", new TableInfo.Column("autoBackup", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasSetting.put("shareSpaceEnable", new TableInfo.Column("shareSpaceEnable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasSetting.put("autoBackupRule", new TableInfo.Column("autoBackupRule", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasSetting.put("autoBackupRuleTime", new TableInfo.Column("autoBackupRuleTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasSetting.put("spaceName", new TableInfo.Column("spaceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasSetting.put("spacePath", new TableInfo.Column("spacePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasSetting.put("backupPath", new TableInfo.Column("backupPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasSetting.put("backupFileType", new TableInfo.Column("backupFileType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNasSetting.put("conflictCover", new TableInfo.Column("conflictCover", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoNasSetting = new TableInfo("nas_setting", _columnsNasSetting, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingNasSetting = TableInfo.read(_db, "nas_setting");
        if (!_infoNasSetting.equals(_existingNasSetting)) {
          return new RoomOpenHelper.ValidationResult(false, "nas_setting(com.telvevel.client.base.domain.model.NasSetting).\n"
                  + " Expected:\n" + _infoNasSetting + "\n"
                  + " Found:\n" + _existingNasSetting);
        }
        final HashMap<String, TableInfo.Column> _columnsRemoteFolder = new HashMap<String, TableInfo.Column>(6);
        _columnsRemoteFolder.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteFolder.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteFolder.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteFolder.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteFolder.put("space_name", new TableInfo.Column("space_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteFolder.put("space_path", new TableInfo.Column("space_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.Index> _indicesRemoteFolder = new HashSet<TableInfo.Index>(1);
        // The expected index must match the name, uniqueness, column list and sort order of the
        // CREATE UNIQUE INDEX above.
        _indicesRemoteFolder.add(new TableInfo.Index("index_remote_folder_path_space_name_space_path", true, Arrays.asList("path", "space_name", "space_path"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoRemoteFolder = new TableInfo("remote_folder", _columnsRemoteFolder, new HashSet<TableInfo.ForeignKey>(0), _indicesRemoteFolder);
        final TableInfo _existingRemoteFolder = TableInfo.read(_db, "remote_folder");
        if (!_infoRemoteFolder.equals(_existingRemoteFolder)) {
          return new RoomOpenHelper.ValidationResult(false, "remote_folder(com.telvevel.client.base.domain.model.RemoteFolder).\n"
                  + " Expected:\n" + _infoRemoteFolder + "\n"
                  + " Found:\n" + _existingRemoteFolder);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9b414ecf3c1b8ed9f622363d83aedfc8", "9b414ecf3c1b8ed9f622363d83aedfc8");
    // The file name comes from the Room configuration; the callback is the RoomOpenHelper built
    // above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory set on the builder decides the actual SQLite open helper implementation.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public FileUpdateRecordDao fileUpdateRecordDao() {
    // Fast path: once the DAO exists, callers skip the lock.
    if (_fileUpdateRecordDao != null) {
      return _fileUpdateRecordDao;
    } else {
      synchronized(this) {
        // Checked again inside the lock so that two threads racing past the first check cannot
        // both construct a DAO.
        if(_fileUpdateRecordDao == null) {
          _fileUpdateRecordDao = new FileUpdateRecordDaoImpl(this);
        }
        return _fileUpdateRecordDao;
      }
    }
  }

  @Override
  public NasSettingDao nasSettingDao() {
    if (_nasSettingDao != null) {
      return _nasSettingDao;
    } else {
      synchronized(this) {
        if(_nasSettingDao == null) {
          _nasSettingDao = new NasSettingDaoImpl(this);
        }
        return _nasSettingDao;
      }
    }
  }

  @Override
  public RemotePathDao remotePathDao() {
    if (_remotePathDao != null) {
      return _remotePathDao;
    } else {
      synchronized(this) {
        if(_remotePathDao == null) {
          _remotePathDao = new RemotePathDaoImpl(this);
        }
        return _remotePathDao;
      }
    }
  }
}
