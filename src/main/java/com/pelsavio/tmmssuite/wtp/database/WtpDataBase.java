/*
 * Provides one shared WtpDataBase for the app and upgrades older on-disk layouts. getInstance
 * builds the database once under a lock, registering four migrations and a destructive fallback. A
 * version-2 database moves straight to 11 through createTables plus copies from its old tables,
 * and later steps add columns one version at a time. Migration statements go through
 * execSqlSafely, which logs and skips a failing statement so the rest of that step still runs.
 */
package com.pelsavio.tmmssuite.wtp.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.pelsavio.android.base.util.Log;

public abstract class WtpDataBase extends RoomDatabase {
    /**
     * Adds the package column and purge flag that migration2To11 fills with '' and 0 when it
     * copies old history.
     */
    private static final Migration migration10To11 = new Migration(10, 11) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i("WtpDataBase", "upgrade wtp database from 10 to 11 ...");
            WtpDataBase.execSqlSafely(database, "ALTER TABLE WtpHistory ADD PkgName TEXT DEFAULT ''");
            WtpDataBase.execSqlSafely(database, "ALTER TABLE WtpHistory ADD Purged INTEGER NOT NULL DEFAULT 0");
            WtpDataBase.execSqlSafely(database, "CREATE INDEX `index_WtpHistory_PkgName` ON `WtpHistory` (`PkgName`)");
        }
    };
    /**
     * With migration12To13, adds the two WtpCache columns that createTables leaves out, so a
     * database built by migration2To11 still gets them on its way through 12 to 13.
     */
    private static final Migration migration11To12 = new Migration(11, 12) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i("WtpDataBase", "upgrade wtp database from 11 to 12 ...");
            WtpDataBase.execSqlSafely(database, "ALTER TABLE WtpCache ADD WildcardLevel INTEGER NOT NULL DEFAULT -1");
        }
    };
    private static final Migration migration12To13 = new Migration(12, 13) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i("WtpDataBase", "upgrade wtp database from 12 to 13 ...");
            WtpDataBase.execSqlSafely(database, "ALTER TABLE WtpCache ADD TTL INTEGER NOT NULL DEFAULT 604800000");
        }
    };
    /**
     * A start version with no path through these migrations is dropped and recreated instead,
     * because of fallbackToDestructiveMigration.
     */
    private static final Migration migration2To11 = new Migration(2, 11) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i("WtpDataBase", "upgrade wtp database from 2 to 11...");
            WtpDataBase.createTables(database);
            // Rows are copied before the old tables are dropped below; copied history rows get an
            // empty PkgName and Purged 0.
            WtpDataBase.execSqlSafely(database, "INSERT INTO WtpHistory (_id, URL, PkgName, Type, Category, Level, DateCreated, Purged) SELECT _id, URL, '', Type, Category, Level, DateCreated, 0 FROM TMwtpLog");
            // WtpBWList keys are text, so each source list adds a prefix to its ids and sets a
            // Type from 0 to 3 to keep the four lists apart; for example, row 5 of TMpcBlackList
            // becomes 'PC_B_5' with Type 3.
            WtpDataBase.execSqlSafely(database, "INSERT INTO WtpBWList (_id, URL, Name, Type) SELECT 'SS_W_'||_id, url, name, 0 FROM TMwrsWhiteList");
            WtpDataBase.execSqlSafely(database, "INSERT INTO WtpBWList (_id, URL, Name, Type) SELECT 'PC_W_'||_id, url, name, 1 FROM TMpcWhiteList");
            WtpDataBase.execSqlSafely(database, "INSERT INTO WtpBWList (_id, URL, Name, Type) SELECT 'SS_B_'||_id, url, name, 2 FROM TMwrsBlackList");
            WtpDataBase.execSqlSafely(database, "INSERT INTO WtpBWList (_id, URL, Name, Type) SELECT 'PC_B_'||_id, url, name, 3 FROM TMpcBlackList");
            WtpDataBase.execSqlSafely(database, "INSERT INTO TrustedWifi (_id, Bssid, Name, DateCreated) SELECT _id, WifiBSSID, WifiName, created FROM TMWifiTrustedList");
            WtpDataBase.execSqlSafely(database, "DROP TABLE IF EXISTS TMwtpLog");
            WtpDataBase.execSqlSafely(database, "DROP TABLE IF EXISTS TMWifiTrustedList");
            WtpDataBase.execSqlSafely(database, "DROP TABLE IF EXISTS TMwrsBlackList");
            WtpDataBase.execSqlSafely(database, "DROP TABLE IF EXISTS TMwrsWhiteList");
            WtpDataBase.execSqlSafely(database, "DROP TABLE IF EXISTS TMpcBlackList");
            WtpDataBase.execSqlSafely(database, "DROP TABLE IF EXISTS TMpcWhiteList");
            // TMCacheUrl is dropped without copying, so WtpCache starts empty after this step.
            WtpDataBase.execSqlSafely(database, "DROP TABLE IF EXISTS TMCacheUrl");
        }
    };
    private static final String TAG = "WtpDataBase";
    private static Context appContext;
    private static WtpDataBase instance;
    private static final Object lock = new Object();

    /**
     * Builds the layout that migration2To11 migrates into, without WildcardLevel and TTL on
     * WtpCache; it calls execSQL directly, so a failing statement here throws instead of being
     * skipped.
     */
    public static void createTables(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `WtpHistory` (`_id` TEXT NOT NULL, `URL` TEXT, `PkgName` TEXT, `Type` INTEGER NOT NULL, `Category` INTEGER NOT NULL, `Level` INTEGER NOT NULL, `DateCreated` INTEGER NOT NULL, `Purged` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        database.execSQL("CREATE  INDEX `index_WtpHistory_PkgName` ON `WtpHistory` (`PkgName`)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `WtpBWList` (`_id` TEXT NOT NULL, `URL` TEXT, `Name` TEXT, `Type` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        database.execSQL("CREATE  INDEX `index_WtpBWList_URL` ON `WtpBWList` (`URL`)");
        database.execSQL("CREATE TABLE IF NOT EXISTS `WtpCache` (`_id` TEXT NOT NULL, `URL` TEXT, `Type` INTEGER NOT NULL, `Category` INTEGER NOT NULL, `Level` INTEGER NOT NULL, `Score` INTEGER NOT NULL, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        database.execSQL("CREATE TABLE IF NOT EXISTS `TrustedWifi` (`_id` TEXT NOT NULL, `Bssid` TEXT, `Name` TEXT, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        database.execSQL("CREATE  INDEX `index_TrustedWifi_Bssid` ON `TrustedWifi` (`Bssid`)");
        database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"aa355a3a925f2e7aed3ca24d5ed21d53\")");
    }

    public static WtpDataBase getInstance(Context context) {
        WtpDataBase wtpDataBase;
        synchronized (lock) {
            if (instance == null) {
                // Keeps the application context so the shared instance holds no short-lived
                // context.
                appContext = context.getApplicationContext();
                RoomDatabase.Builder<WtpDataBase> builder = Room.databaseBuilder(context.getApplicationContext(), WtpDataBase.class, "wtp.db");
                builder.fallbackToDestructiveMigration();
                builder.addMigrations(migration2To11);
                builder.addMigrations(migration10To11);
                builder.addMigrations(migration11To12);
                builder.addMigrations(migration12To13);
                instance = builder.build();
            }
            // Later callers get the same instance, whatever context they pass.
            wtpDataBase = instance;
        }
        return wtpDataBase;
    }

    /**
     * Logs and swallows any failure, so a failing statement, such as adding a column that already
     * exists, does not stop the statements after it.
     */
    private static void execSqlSafely(SupportSQLiteDatabase database, String str) {
        try {
            database.execSQL(str);
        } catch (Exception e) {
            Log.d(TAG, "Failed to exec: " + str);
            e.printStackTrace();
        }
    }

    public abstract WtpDao wtpDao();
}
