/*
 * Opens and checks the SQLite database behind FraudBusterDataBase, which holds a single table,
 * smsFma_v2. createOpenHelper passes a schema delegate to the open helper. The delegate creates
 * the table and identity record when the database is first created, drops the table on a
 * destructive migration, and compares the actual table layout with the expected one when the
 * schema is validated. It also forwards create, open and destructive-migration events to every
 * registered database callback. clearAllTables deletes every row inside a transaction and then
 * compacts the file.
 */
package com.pelsavio.tmmssuite.wtp.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class FraudBusterDataBase_Impl extends FraudBusterDataBase {
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 2; the two strings after the delegate are the identity values checked
        // against the one stored in room_master_table.
        RoomOpenHelper openHelperCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Every column is NOT NULL and _id is assigned automatically; onValidateSchema
                // expects exactly these columns, types and null rules.
                db.execSQL("CREATE TABLE IF NOT EXISTS `smsFma_v2` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `smsSha1` TEXT NOT NULL, `batchId` INTEGER NOT NULL, `senderId` TEXT NOT NULL, `fmaRes` TEXT NOT NULL, `source` TEXT NOT NULL, `expireDate` INTEGER NOT NULL, `alreadyExposed` INTEGER NOT NULL, `date` INTEGER NOT NULL, `isDetectedBefore` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the identity string that later opens read back to confirm the schema.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8b1e338707b4a0e235c0368382b46137')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `smsFma_v2`");
                // Callbacks hear of the destructive migration after the table is dropped, in
                // registration order.
                if (FraudBusterDataBase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = FraudBusterDataBase_Impl.this.mCallbacks.size(); i < size; i++) {
                        FraudBusterDataBase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (FraudBusterDataBase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = FraudBusterDataBase_Impl.this.mCallbacks.size(); i < size; i++) {
                        FraudBusterDataBase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database reference and the invalidation tracker are set before any callback
                // runs, so callbacks that query or observe the database find it ready.
                FraudBusterDataBase_Impl.this.mDatabase = db;
                FraudBusterDataBase_Impl.this.internalInitInvalidationTracker(db);
                if (FraudBusterDataBase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = FraudBusterDataBase_Impl.this.mCallbacks.size(); i < size; i++) {
                        FraudBusterDataBase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap hashMap = new HashMap(10);
                // In each Column the third argument marks NOT NULL and the fourth gives the
                // primary-key position: 1 for _id, 0 for every other column.
                hashMap.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                hashMap.put("smsSha1", new TableInfo.Column("smsSha1", "TEXT", true, 0, null, 1));
                hashMap.put("batchId", new TableInfo.Column("batchId", "INTEGER", true, 0, null, 1));
                hashMap.put("senderId", new TableInfo.Column("senderId", "TEXT", true, 0, null, 1));
                hashMap.put("fmaRes", new TableInfo.Column("fmaRes", "TEXT", true, 0, null, 1));
                hashMap.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, 1));
                hashMap.put("expireDate", new TableInfo.Column("expireDate", "INTEGER", true, 0, null, 1));
                hashMap.put("alreadyExposed", new TableInfo.Column("alreadyExposed", "INTEGER", true, 0, null, 1));
                hashMap.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
                hashMap.put("isDetectedBefore", new TableInfo.Column("isDetectedBefore", "INTEGER", true, 0, null, 1));
                // The empty sets mean no foreign keys and no indices are expected, so any found on
                // the table makes the comparison fail.
                TableInfo expected = new TableInfo("smsFma_v2", hashMap, new HashSet(0), new HashSet(0));
                TableInfo existing = TableInfo.read(db, "smsFma_v2");
                if (expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                // The message lists the expected and found definitions so a mismatched table can
                // be diagnosed.
                return new RoomOpenHelper.ValidationResult(false, "smsFma_v2(com.pelsavio.tmmssuite.wtp.database.SmsFmaEntry).\n Expected:\n" + expected + "\n Found:\n" + existing);
            }
        }, "8b1e338707b4a0e235c0368382b46137", "d79f9710aed408c6112eb3f729877d06");
        SupportSQLiteOpenHelper.Configuration.Builder configBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        configBuilder.name(configuration.name);
        configBuilder.callback(openHelperCallback);
        return configuration.sqliteOpenHelperFactory.create(configBuilder.build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only smsFma_v2 is observed; the empty maps declare no shadow tables and no views.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "smsFma_v2");
    }

    @Override
    public void clearAllTables() {
        // Fails on the main thread, since the delete and VACUUM below block.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            db.execSQL("DELETE FROM `smsFma_v2`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs even if the delete fails: the full WAL checkpoint moves logged pages into the
            // main file before VACUUM rebuilds the file to reclaim freed space.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so the step is skipped while an outer
            // transaction is still open.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }
}
