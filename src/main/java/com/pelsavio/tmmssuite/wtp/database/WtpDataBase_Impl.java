/*
 * Sets up the SQLite side of WtpDataBase with Room. createOpenHelper wires a RoomOpenHelper whose
 * delegate creates, drops and validates four tables and forwards lifecycle events to the
 * registered callbacks. createInvalidationTracker names the same four tables for change tracking,
 * clearAllTables empties them in one transaction, and wtpDao lazily creates the single WtpDaoImpl
 * that shares this database. The definitions in createAllTables and the expected TableInfo in
 * onValidateSchema describe the same schema, so both must change together or opening an existing
 * file fails validation.
 */
package com.pelsavio.tmmssuite.wtp.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class WtpDataBase_Impl extends WtpDataBase {
  /**
   * Declared volatile so that a DAO published by one thread is seen fully built by the others in
   * the double-checked lookup in wtpDao.
   */
  private volatile WtpDao _wtpDao;

  @Override
    protected SupportSQLiteOpenHelper
      createOpenHelper(final DatabaseConfiguration configuration) {
    // RoomOpenHelper compares the delegate's version, 13, with the version stored in the file to
    // choose between create, migrate and plain open. The identity string passed after the delegate
    // must equal the one createAllTables writes into room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(13) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Every table keys on a TEXT _id declared NOT NULL, and IF NOT EXISTS lets the statement
        // rerun against a file that already has the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `WtpHistory` (`_id` TEXT NOT NULL, `URL` TEXT, `PkgName` TEXT, `Type` INTEGER NOT NULL, `Category` INTEGER NOT NULL, `Level` INTEGER NOT NULL, `DateCreated` INTEGER NOT NULL, `Purged` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        // Non-unique indexes are created on WtpHistory.PkgName, WtpBWList.URL and
        // TrustedWifi.Bssid, WtpCache gets none, and onValidateSchema expects exactly this set.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_WtpHistory_PkgName` ON `WtpHistory` (`PkgName`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `WtpBWList` (`_id` TEXT NOT NULL, `URL` TEXT, `Name` TEXT, `Type` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_WtpBWList_URL` ON `WtpBWList` (`URL`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `WtpCache` (`_id` TEXT NOT NULL, `URL` TEXT, `Type` INTEGER NOT NULL, `Category` INTEGER NOT NULL, `Level` INTEGER NOT NULL, `Score` INTEGER NOT NULL, `WildcardLevel` INTEGER NOT NULL, `TTL` INTEGER NOT NULL, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `TrustedWifi` (`_id` TEXT NOT NULL, `Bssid` TEXT, `Name` TEXT, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_TrustedWifi_Bssid` ON `TrustedWifi` (`Bssid`)");
        // Room's bookkeeping table; the hash row written next is what RoomOpenHelper checks on
        // later opens to detect a schema change.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a72ae362293c1d5670a049e0ca503cb7')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Runs on a destructive migration: the tables are dropped first, then each callback's
        // onDestructiveMigration sees the emptied database.
        db.execSQL("DROP TABLE IF EXISTS `WtpHistory`");
        db.execSQL("DROP TABLE IF EXISTS `WtpBWList`");
        db.execSQL("DROP TABLE IF EXISTS `WtpCache`");
        db.execSQL("DROP TABLE IF EXISTS `TrustedWifi`");
        // mCallbacks is null when no callbacks were registered, hence the guard; the loop walks by
        // index up to the size taken at the start.
        if (WtpDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = WtpDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            WtpDataBase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        // Runs only when the file was first created, after createAllTables.
        if (WtpDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = WtpDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            WtpDataBase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase and the invalidation tracker are set before the user callbacks run, so a
        // callback that queries or observes already has a working database.
        WtpDataBase_Impl.this.mDatabase = db;
        WtpDataBase_Impl.this.internalInitInvalidationTracker(db);
        if (WtpDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = WtpDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            WtpDataBase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Nothing is prepared before migrations.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
        // Clears Room's FTS content sync triggers once migrations have run.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        // Each Column gives name, SQL type, NOT NULL flag, primary key position and default; for
        // example, _id is ("TEXT", true, 1), so NOT NULL and the first key column, while URL is
        // ("TEXT", false, 0), so nullable and outside the key.
        final HashMap<String, TableInfo.Column> _columnsWtpHistory = new HashMap<String, TableInfo.Column>(8);
        _columnsWtpHistory.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("URL", new TableInfo.Column("URL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("PkgName", new TableInfo.Column("PkgName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("Category", new TableInfo.Column("Category", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("Level", new TableInfo.Column("Level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("DateCreated", new TableInfo.Column("DateCreated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("Purged", new TableInfo.Column("Purged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWtpHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWtpHistory = new HashSet<TableInfo.Index>(1);
        _indicesWtpHistory.add(new TableInfo.Index("index_WtpHistory_PkgName", false, Arrays.asList("PkgName")));
        final TableInfo _infoWtpHistory = new TableInfo("WtpHistory", _columnsWtpHistory, _foreignKeysWtpHistory, _indicesWtpHistory);
        // Reads the live table's columns, foreign keys and indexes; a table missing from the file
        // gives a TableInfo that fails the comparison.
        final TableInfo _existingWtpHistory = TableInfo.read(db, "WtpHistory");
        // The first table that does not match stops validation and returns failure with the
        // expected and found descriptions, which RoomOpenHelper turns into an exception on open.
        if (!_infoWtpHistory.equals(_existingWtpHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "WtpHistory(com.pelsavio.tmmssuite.wtp.database.WtpHistoryEntry).\n"
                  + " Expected:\n" + _infoWtpHistory + "\n"
                  + " Found:\n" + _existingWtpHistory);
        }
        // Same pattern for WtpBWList: four columns plus the URL index.
        final HashMap<String, TableInfo.Column> _columnsWtpBWList = new HashMap<String, TableInfo.Column>(4);
        _columnsWtpBWList.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpBWList.put("URL", new TableInfo.Column("URL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpBWList.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpBWList.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWtpBWList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWtpBWList = new HashSet<TableInfo.Index>(1);
        _indicesWtpBWList.add(new TableInfo.Index("index_WtpBWList_URL", false, Arrays.asList("URL")));
        final TableInfo _infoWtpBWList = new TableInfo("WtpBWList", _columnsWtpBWList, _foreignKeysWtpBWList, _indicesWtpBWList);
        final TableInfo _existingWtpBWList = TableInfo.read(db, "WtpBWList");
        if (!_infoWtpBWList.equals(_existingWtpBWList)) {
          return new RoomOpenHelper.ValidationResult(false, "WtpBWList(com.pelsavio.tmmssuite.wtp.database.WtpBWEntry).\n"
                  + " Expected:\n" + _infoWtpBWList + "\n"
                  + " Found:\n" + _existingWtpBWList);
        }
        // WtpCache expects nine columns, the same nine that WtpDaoImpl binds on insert and reads
        // in getAll.
        final HashMap<String, TableInfo.Column> _columnsWtpCache = new HashMap<String, TableInfo.Column>(9);
        _columnsWtpCache.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("URL", new TableInfo.Column("URL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("Category", new TableInfo.Column("Category", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("Level", new TableInfo.Column("Level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("Score", new TableInfo.Column("Score", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("WildcardLevel", new TableInfo.Column("WildcardLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("TTL", new TableInfo.Column("TTL", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("DateCreated", new TableInfo.Column("DateCreated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWtpCache = new HashSet<TableInfo.ForeignKey>(0);
        // Zero indexes are expected here, so adding an index in createAllTables alone would fail
        // validation.
        final HashSet<TableInfo.Index> _indicesWtpCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWtpCache = new TableInfo("WtpCache", _columnsWtpCache, _foreignKeysWtpCache, _indicesWtpCache);
        final TableInfo _existingWtpCache = TableInfo.read(db, "WtpCache");
        if (!_infoWtpCache.equals(_existingWtpCache)) {
          return new RoomOpenHelper.ValidationResult(false, "WtpCache(com.pelsavio.tmmssuite.wtp.database.WtpCacheEntry).\n"
                  + " Expected:\n" + _infoWtpCache + "\n"
                  + " Found:\n" + _existingWtpCache);
        }
        // TrustedWifi expects four columns plus the Bssid index.
        final HashMap<String, TableInfo.Column> _columnsTrustedWifi = new HashMap<String, TableInfo.Column>(4);
        _columnsTrustedWifi.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrustedWifi.put("Bssid", new TableInfo.Column("Bssid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrustedWifi.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrustedWifi.put("DateCreated", new TableInfo.Column("DateCreated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrustedWifi = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrustedWifi = new HashSet<TableInfo.Index>(1);
        _indicesTrustedWifi.add(new TableInfo.Index("index_TrustedWifi_Bssid", false, Arrays.asList("Bssid")));
        final TableInfo _infoTrustedWifi = new TableInfo("TrustedWifi", _columnsTrustedWifi, _foreignKeysTrustedWifi, _indicesTrustedWifi);
        final TableInfo _existingTrustedWifi = TableInfo.read(db, "TrustedWifi");
        if (!_infoTrustedWifi.equals(_existingTrustedWifi)) {
          return new RoomOpenHelper.ValidationResult(false, "TrustedWifi(com.pelsavio.tmmssuite.wtp.database.TrustedWifiEntry).\n"
                  + " Expected:\n" + _infoTrustedWifi + "\n"
                  + " Found:\n" + _existingTrustedWifi);
        }
        // Reached only when all four tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a72ae362293c1d5670a049e0ca503cb7", "4a32d6ea7d03a75c77f11337a0ef03ec");
    // The open helper uses the configured context, file name and the callback above; the factory
    // from the configuration supplies the concrete SQLite implementation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // With no FTS shadow tables and no views, only the four base tables are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers of these table names are notified when writes through this database change them.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WtpHistory","WtpBWList","WtpCache","TrustedWifi");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, as the DAO methods do.
    super.assertNotMainThread();
    // Gets the writable connection before the transaction begins.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deletes rows rather than dropping tables, so the schema and indexes stay in place.
      _db.execSQL("DELETE FROM `WtpHistory`");
      _db.execSQL("DELETE FROM `WtpBWList`");
      _db.execSQL("DELETE FROM `WtpCache`");
      _db.execSQL("DELETE FROM `TrustedWifi`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful ran; otherwise all four deletes
      // roll back together.
      super.endTransaction();
      // A full WAL checkpoint writes the deletions into the main database file, and the returned
      // cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so if the caller still holds an outer transaction
      // the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public WtpDao wtpDao() {
    // Once the DAO exists, it is returned without taking the lock.
    if (_wtpDao != null) {
      return _wtpDao;
    } else {
      synchronized(this) {
        // Re-checked under the lock so that two threads racing past the first check create only
        // one WtpDaoImpl.
        if(_wtpDao == null) {
          _wtpDao = new WtpDaoImpl(this);
        }
        return _wtpDao;
      }
    }
  }
}
