/*
 * Builds wtp.db at an old version from hand-written SQL in that version's schema, opens it through
 * WtpDataBase so the migrations run, and reads rows back as strings to see what each step made of
 * them. The table fixtures are shared SQL pieces that each test completes with string edits to
 * reach its version.
 */
package com.pelsavio.qrscan.urlcheck

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pelsavio.qrscan.startApp
import com.pelsavio.tmmssuite.wtp.database.WtpDataBase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Each WtpDataBase migration step, on a wtp.db made at the old version with plain SQLite and then
 * opened through the app's WtpDataBase (Room validates the migrated schema against version 13).
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class WtpDataBaseMigrationTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = startApp()
    }

    private fun openAfter(version: Int, vararg sql: String): SupportSQLiteDatabase {
        // mkdirs because openOrCreateDatabase creates the file but not a missing databases
        // directory.
        val file = app.getDatabasePath("wtp.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            sql.forEach(db::execSQL)
            // Sets user_version, which Room reads as the version to migrate from; use closes the
            // file before Room opens it.
            db.version = version
        }
        val db = WtpDataBase.getInstance(app).openHelper.writableDatabase
        assertEquals(13, db.version)
        return db
    }

    /**
     * One string per row with columns joined by |; NULL prints as null, so an empty text column
     * shows as nothing between two bars.
     */
    private fun SupportSQLiteDatabase.rows(sql: String): List<String> = query(sql).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "null" } else null }.toList()
    }

    private val bwList = arrayOf(
        "CREATE TABLE WtpBWList (_id TEXT NOT NULL PRIMARY KEY, URL TEXT, Name TEXT, Type INTEGER NOT NULL)",
        "CREATE INDEX index_WtpBWList_URL ON WtpBWList (URL)",
        "CREATE TABLE TrustedWifi (_id TEXT NOT NULL PRIMARY KEY, Bssid TEXT, Name TEXT, DateCreated INTEGER NOT NULL)",
        "CREATE INDEX index_TrustedWifi_Bssid ON TrustedWifi (Bssid)")
    /**
     * Left open before its closing parenthesis so each test appends the columns its version has.
     */
    private val history = "CREATE TABLE WtpHistory (_id TEXT NOT NULL PRIMARY KEY, URL TEXT, Type INTEGER NOT NULL, Category INTEGER NOT NULL, Level INTEGER NOT NULL, DateCreated INTEGER NOT NULL"
    private val history11 = arrayOf(
        history.replace("URL TEXT,", "URL TEXT, PkgName TEXT,") + ", Purged INTEGER NOT NULL)",
        "CREATE INDEX index_WtpHistory_PkgName ON WtpHistory (PkgName)")
    private val cache = "CREATE TABLE WtpCache (_id TEXT NOT NULL PRIMARY KEY, URL TEXT, Type INTEGER NOT NULL, Category INTEGER NOT NULL, Level INTEGER NOT NULL, Score INTEGER NOT NULL, DateCreated INTEGER NOT NULL"
    /**
     * Fits the version 11 cache; the 12 test adds WildcardLevel to it with replace.
     */
    private val cacheRow = "INSERT INTO WtpCache (_id, URL, Type, Category, Level, Score, DateCreated) VALUES ('c1', 'phishing.test', 1, 1, 3, 95, 1000)"

    @Test
    fun from12To13CacheRowsGetTheDefaultTtl() {
        val db = openAfter(12, *bwList, *history11, "$cache, WildcardLevel INTEGER NOT NULL)",
            cacheRow.replace("DateCreated)", "DateCreated, WildcardLevel)").replace("1000)", "1000, 2)"))
        // WildcardLevel 2 survives and the existing row gets 604800000 in the new TTL column.
        assertEquals(listOf("c1|phishing.test|1|3|95|2|604800000|1000"),
            db.rows("SELECT _id, URL, Type, Level, Score, WildcardLevel, TTL, DateCreated FROM WtpCache"))
    }

    @Test
    fun from11To12CacheRowsGetUrlOnlyWildcardLevel() {
        val db = openAfter(11, *bwList, *history11, "$cache)", cacheRow)
        // Passing through 12, the row gets WildcardLevel -1, a rating for its URL alone, and then
        // the same TTL.
        assertEquals(listOf("c1|phishing.test|1|3|95|-1|604800000|1000"),
            db.rows("SELECT _id, URL, Type, Level, Score, WildcardLevel, TTL, DateCreated FROM WtpCache"))
    }

    @Test
    fun from10To11HistoryRowsGetEmptyPackageAndNotPurged() {
        val db = openAfter(10, *bwList, "$history)", "$cache)",
            "INSERT INTO WtpHistory VALUES ('h1', 'http://phishing.test/', 1, 1, 3, 5000)")
        // PkgName comes out empty rather than NULL, and Purged is 0.
        assertEquals(listOf("h1|http://phishing.test/||1|1|3|5000|0"),
            db.rows("SELECT _id, URL, PkgName, Type, Category, Level, DateCreated, Purged FROM WtpHistory"))
    }

    @Test
    fun from2To11OldTablesAreCopiedIntoTheNewOnesAndDropped() {
        // One row per old list table, _id 5, with URL and name carrying the table name so each
        // copied row shows its source.
        val lists = listOf("TMwrsWhiteList", "TMpcWhiteList", "TMwrsBlackList", "TMpcBlackList").flatMap { t ->
            listOf("CREATE TABLE $t (_id INTEGER PRIMARY KEY, url TEXT, name TEXT)", "INSERT INTO $t VALUES (5, '$t.test', 'n$t')")
        }
        val db = openAfter(2, *lists.toTypedArray(),
            "CREATE TABLE TMwtpLog (_id INTEGER PRIMARY KEY, URL TEXT, Type INTEGER, Category INTEGER, Level INTEGER, DateCreated INTEGER)",
            "INSERT INTO TMwtpLog VALUES (7, 'http://phishing.test/', 1, 1, 3, 5000)",
            "CREATE TABLE TMWifiTrustedList (_id INTEGER PRIMARY KEY, WifiBSSID TEXT, WifiName TEXT, created INTEGER)",
            "INSERT INTO TMWifiTrustedList VALUES (3, '00:11:22:33:44:55', 'home', 6000)",
            "CREATE TABLE TMCacheUrl (_id INTEGER PRIMARY KEY, url TEXT)")
        // Each source gets an _id prefix and a Type: TMwrsWhiteList SS_W_ and 0, TMpcWhiteList
        // PC_W_ and 1, TMwrsBlackList SS_B_ and 2, TMpcBlackList PC_B_ and 3; ordering by text
        // puts PC before SS.
        assertEquals(listOf("PC_B_5|TMpcBlackList.test|nTMpcBlackList|3", "PC_W_5|TMpcWhiteList.test|nTMpcWhiteList|1",
            "SS_B_5|TMwrsBlackList.test|nTMwrsBlackList|2", "SS_W_5|TMwrsWhiteList.test|nTMwrsWhiteList|0"),
            db.rows("SELECT _id, URL, Name, Type FROM WtpBWList ORDER BY _id"))
        // The log row keeps _id 7 and gets the same empty PkgName and Purged 0 as the step from
        // 10.
        assertEquals(listOf("7|http://phishing.test/||1|1|3|5000|0"),
            db.rows("SELECT _id, URL, PkgName, Type, Category, Level, DateCreated, Purged FROM WtpHistory"))
        assertEquals(listOf("3|00:11:22:33:44:55|home|6000"), db.rows("SELECT * FROM TrustedWifi"))
        // No TM table is left, the empty TMCacheUrl included.
        assertEquals(listOf<String>(), db.rows("SELECT name FROM sqlite_master WHERE name LIKE 'TM%'"))
    }
}
