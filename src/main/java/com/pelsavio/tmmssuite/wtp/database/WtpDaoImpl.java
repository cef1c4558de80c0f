/*
 * Runs SQL against a RoomDatabase for four tables: WtpHistory, WtpBWList, WtpCache and
 * TrustedWifi. The constructor builds one insertion adapter per entity and one reusable shared
 * statement per write query, all bound to the same database. insert goes through the WtpCache
 * adapter, getAll and getByType run pooled queries and map each cursor row into an entity, and
 * deleteByUrl reuses the cache-by-URL statement. Each interface method asserts it is off the main
 * thread before touching the database. Writes run inside a transaction that is marked successful
 * only after the statement completes, so an exception rolls the write back.
 */
package com.pelsavio.tmmssuite.wtp.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class WtpDaoImpl implements WtpDao {
  /**
   * Shared by every adapter and statement below; all transactions and queries go through this one
   * database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<WtpHistoryEntry> _insertionAdapterOfWtpHistoryEntry;

  /**
   * Compiles the WtpCache insert on first use and reuses it afterwards; insert(CacheEntry) depends
   * on it.
   */
  private final EntityInsertionAdapter<CacheEntry> _insertionAdapterOfCacheEntry;

  private final EntityInsertionAdapter<BwListEntry> _insertionAdapterOfBwListEntry;

  private final EntityInsertionAdapter<TrustedWifiEntry> _insertionAdapterOfTrustedWifiEntry;

  /**
   * Each SharedSQLiteStatement keeps one compiled statement that it hands out between acquire and
   * release, creating a fresh one only while the shared one is held.
   */
  private final SharedSQLiteStatement _preparedStmtOfPurgeHistoryOfType0Or2;

  private final SharedSQLiteStatement _preparedStmtOfPurgeHistoryOfType1Or3;

  private final SharedSQLiteStatement _preparedStmtOfPurgeHistoryById;

  private final SharedSQLiteStatement _preparedStmtOfDeleteHistoryById;

  private final SharedSQLiteStatement _preparedStmtOfDeleteHistoryBefore;

  private final SharedSQLiteStatement _preparedStmtOfUpdateBwEntry;

  private final SharedSQLiteStatement _preparedStmtOfDeleteAllBwEntries;

  private final SharedSQLiteStatement _preparedStmtOfDeleteBwEntriesByType;

  private final SharedSQLiteStatement _preparedStmtOfDeleteBwEntryById;

  private final SharedSQLiteStatement _preparedStmtOfDeleteAllCache;

  private final SharedSQLiteStatement _preparedStmtOfDeleteCacheById;

  private final SharedSQLiteStatement _preparedStmtOfDeleteCacheByUrl;

  private final SharedSQLiteStatement _preparedStmtOfDeleteAllTrustedWifi;

  private final SharedSQLiteStatement _preparedStmtOfDeleteTrustedWifiByBssid;

  public WtpDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this._insertionAdapterOfWtpHistoryEntry = new EntityInsertionAdapter<WtpHistoryEntry>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, a row whose _id already exists is removed and the new row
        // written in its place.
        return "INSERT OR REPLACE INTO `WtpHistory` (`_id`,`URL`,`PkgName`,`Type`,`Category`,`Level`,`DateCreated`,`Purged`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WtpHistoryEntry value) {
        // The entity class declares no columns to bind.
        throw new NullPointerException();
      }
    };
    this._insertionAdapterOfCacheEntry = new EntityInsertionAdapter<CacheEntry>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order fixes the bind indexes below: 1 is _id, 2 is URL, and Type,
        // Category, Level, Score, WildcardLevel, TTL and DateCreated take 3 to 9.
        return "INSERT OR REPLACE INTO `WtpCache` (`_id`,`URL`,`Type`,`Category`,`Level`,`Score`,`WildcardLevel`,`TTL`,`DateCreated`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CacheEntry value) {
        // A null id binds NULL, which the NOT NULL _id column rejects, so the insert then aborts
        // with a constraint error; callers must supply an id.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        // URL is nullable in the schema, so a null url is stored as NULL.
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        // The int fields widen to long for binding, and getAll narrows them back with getInt.
        stmt.bindLong(3, value.getType());
        stmt.bindLong(4, value.getCategory());
        stmt.bindLong(5, value.getLevel());
        stmt.bindLong(6, value.getScore());
        stmt.bindLong(7, value.getWildcardLevel());
        stmt.bindLong(8, value.getTtl());
        stmt.bindLong(9, value.getDateCreated());
      }
    };
    this._insertionAdapterOfBwListEntry = new EntityInsertionAdapter<BwListEntry>(__db) {
      @Override
      public String createQuery() {
        // Same replace-on-duplicate-_id rule as the cache insert; the bind order is _id, URL,
        // Name, Type.
        return "INSERT OR REPLACE INTO `WtpBWList` (`_id`,`URL`,`Name`,`Type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BwListEntry value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getType());
      }
    };
    this._insertionAdapterOfTrustedWifiEntry = new EntityInsertionAdapter<TrustedWifiEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `TrustedWifi` (`_id`,`Bssid`,`Name`,`DateCreated`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrustedWifiEntry value) {
        // The entity class declares no columns to bind.
        throw new NullPointerException();
      }
    };
    this._preparedStmtOfPurgeHistoryOfType0Or2 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Purging only sets the Purged flag to 1; the rows stay in WtpHistory until a delete
        // statement removes them.
        return "UPDATE WtpHistory SET Purged = 1 WHERE Type = 0 OR Type = 2";
      }
    };
    this._preparedStmtOfPurgeHistoryOfType1Or3 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE WtpHistory SET Purged = 1 WHERE Type = 1 OR Type = 3";
      }
    };
    this._preparedStmtOfPurgeHistoryById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE WtpHistory SET Purged = 1 WHERE _id = ?";
      }
    };
    this._preparedStmtOfDeleteHistoryById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpHistory WHERE _id = ?";
      }
    };
    this._preparedStmtOfDeleteHistoryBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict, so a row whose DateCreated equals the bound value is kept.
        return "DELETE FROM WtpHistory WHERE DateCreated <?";
      }
    };
    this._preparedStmtOfUpdateBwEntry = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Bind order is the new URL, the new Name, then the _id of the row to change.
        return "UPDATE WtpBWList SET URL = ?, Name = ? WHERE _id = ?";
      }
    };
    this._preparedStmtOfDeleteAllBwEntries = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpBWList";
      }
    };
    this._preparedStmtOfDeleteBwEntriesByType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpBWList WHERE Type = ?";
      }
    };
    this._preparedStmtOfDeleteBwEntryById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpBWList WHERE _id = ?";
      }
    };
    this._preparedStmtOfDeleteAllCache = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every cache row is removed.
        return "DELETE FROM WtpCache";
      }
    };
    this._preparedStmtOfDeleteCacheById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpCache WHERE _id = ?";
      }
    };
    this._preparedStmtOfDeleteCacheByUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM WtpCache WHERE URL = ?";
      }
    };
    this._preparedStmtOfDeleteAllTrustedWifi = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM TrustedWifi";
      }
    };
    this._preparedStmtOfDeleteTrustedWifiByBssid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on Bssid rather than _id, so every row sharing that Bssid is removed.
        return "DELETE FROM TrustedWifi WHERE Bssid = ?";
      }
    };
  }

  @Override
  public void insert(final CacheEntry entry) {
    // Room's check throws when called on the main thread; WtpRepository hands writes to an
    // executor to satisfy it.
    this.__db.assertNotMainThread();
    // The transaction wraps the insert so a failure inside the adapter leaves no partial write;
    // endTransaction in finally commits only if setTransactionSuccessful was reached.
    this.__db.beginTransaction();
    try {
      this._insertionAdapterOfCacheEntry.insert(entry);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public List getAll() {
    final String _sql = "SELECT * FROM WtpCache";
    // Takes a pooled query object with zero bind arguments; it goes back to the pool through
    // release once the cursor is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotMainThread();
    // Passing false for the copy flag and null for the cancellation signal leaves the cursor
    // reading the database directly, so it stays open through the loop below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are located by name once, before the loop, so the mapping does not depend on the
      // table's column order; a missing column throws here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "URL");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "Category");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "Level");
      final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "Score");
      final int _cursorIndexOfWildcardLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "WildcardLevel");
      final int _cursorIndexOfTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "TTL");
      final int _cursorIndexOfDateCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "DateCreated");
      // The list is sized from the row count; an empty table yields an empty list, not null.
      final List _result = new ArrayList<CacheEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CacheEntry _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final int _tmpCategory;
        _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
        final int _tmpLevel;
        _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        final int _tmpScore;
        _tmpScore = _cursor.getInt(_cursorIndexOfScore);
        final int _tmpWildcardLevel;
        _tmpWildcardLevel = _cursor.getInt(_cursorIndexOfWildcardLevel);
        final long _tmpTtl;
        _tmpTtl = _cursor.getLong(_cursorIndexOfTtl);
        final long _tmpDateCreated;
        _tmpDateCreated = _cursor.getLong(_cursorIndexOfDateCreated);
        // The nine-argument constructor keeps the stored id and DateCreated, where the short one
        // would replace them with a new UUID and the current time.
        _item = new CacheEntry(_tmpId,_tmpUrl,_tmpType,_tmpCategory,_tmpLevel,_tmpScore,_tmpWildcardLevel,_tmpTtl,_tmpDateCreated);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object returns to the pool, on both the normal path
      // and the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List getByType(int type) {
    // Reads from WtpBWList and maps rows to BwListEntry; only rows whose Type equals the argument
    // are returned.
    final String _sql = "SELECT * FROM WtpBWList WHERE Type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bind indexes start at 1, matching the single placeholder.
    _statement.bindLong(_argIndex, type);
    this.__db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "URL");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final List _result = new ArrayList<BwListEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BwListEntry _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        // BwListEntry receives id, URL, Name and Type in the order they were read.
        _item = new BwListEntry(_tmpId,_tmpUrl,_tmpName,_tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByUrl(final String url) {
    this.__db.assertNotMainThread();
    // Borrows the shared compiled statement; the finally block releases it so later calls can
    // reuse it.
    final SupportSQLiteStatement _stmt = this._preparedStmtOfDeleteCacheByUrl.acquire();
    int _argIndex = 1;
    if (url == null) {
      // In SQL, URL = NULL is never true, so a null url deletes no rows, including rows whose URL
      // is NULL.
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    this.__db.beginTransaction();
    try {
      // The returned count of deleted rows is discarded, so deleting a URL that is absent is not
      // an error.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      // Release runs even when the delete throws, so the shared statement is never left held.
      this._preparedStmtOfDeleteCacheByUrl.release(_stmt);
    }
  }
}
