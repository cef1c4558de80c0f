/*
 * Creates and upgrades the SQLite file "qrscanner.db" at schema version 3, which holds one
 * "history" table. Fresh installs get the full table from createSql. Older files are brought
 * forward one version at a time in onUpgrade. The column names in HistoryColumns are shared with
 * QrDbHelper, which does all the reads and writes.
 */
package com.pelsavio.qrscan.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns
import android.util.Log
import barcode.result.BarcodeParseResult

class HistoryDbOpenHelper(context: Context) : SQLiteOpenHelper(context, "qrscanner.db", null, 3) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(HistoryContract.HistoryColumns.createSql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each pass applies the step for one version. From 1 to 3, step 1 adds tag and then step 2
        // adds type and content; from 2, only step 2 runs.
        var version = oldVersion
        while (version < newVersion) {
            Log.d("HistoryDb", "version: $version")
            if (version == 1) {
                db.execSQL("ALTER TABLE ${HistoryContract.HistoryColumns.tableName} ADD tag TEXT;")
                val values = ContentValues()
                values.put(HistoryContract.HistoryColumns.tagColumn, "")
                // A null where clause fills every existing row, so old rows get an empty tag
                // instead of NULL.
                db.update(HistoryContract.HistoryColumns.tableName, values, null, null)
            }
            if (version == 2) {
                db.execSQL("ALTER TABLE ${HistoryContract.HistoryColumns.tableName} ADD type INTEGER;")
                db.execSQL("ALTER TABLE ${HistoryContract.HistoryColumns.tableName} ADD content TEXT;")
                val values = ContentValues()
                // Rows saved before version 3 have no type or content, so all of them are marked
                // as URL type with empty content.
                values.put(HistoryContract.HistoryColumns.typeColumn, BarcodeParseResult.TYPE_URL)
                values.put(HistoryContract.HistoryColumns.contentColumn, "")
                db.update(HistoryContract.HistoryColumns.tableName, values, null, null)
            }
            ++version
        }
    }

    interface HistoryContract {
        companion object HistoryColumns {
            val tableName = "history"
            /**
             * Used only in createSql; no query reads the id.
             */
            private val idColumn = BaseColumns._ID
            val urlColumn = "url"
            val nameColumn = "name"
            val dateColumn = "date"
            val tagColumn = "tag"
            val statusColumn = "status"
            val typeColumn = "type"
            val contentColumn = "content"
            /**
             * url is NOT NULL UNIQUE, so a second row with the same url is rejected by SQLite.
             */
            val createSql = ("CREATE TABLE IF NOT EXISTS $tableName ("
                    + "$idColumn INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "$urlColumn TEXT NOT NULL UNIQUE,"
                    + "$nameColumn TEXT,"
                    + "$dateColumn INTEGER,"
                    + "$tagColumn TEXT,"
                    + "$statusColumn TEXT,"
                    + "$typeColumn INTEGER,"
                    + "$contentColumn TEXT);")
        }
    }
}
