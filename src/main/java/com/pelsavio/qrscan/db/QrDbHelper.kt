/*
 * Process-wide access to the history table through one shared instance that holds one writable
 * database. The instance is built on first access to instance; that first access fails if
 * TmmsApp.getAppContext() returns null. Every public method is synchronized on the instance, so
 * calls from different threads run one at a time. Each method catches its own exceptions and only
 * prints them, so a failed write is silent to the caller. Deletes by content and tag updates match
 * on content, while deleteByUrl matches on url.
 */
package com.pelsavio.qrscan.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import barcode.parse.BarcodeRecord
import com.pelsavio.qrscan.TmmsApp

class QrDbHelper private constructor(openHelper: HistoryDbOpenHelper) {
    /**
     * Opening the writable database here is what triggers HistoryDbOpenHelper's onCreate or
     * onUpgrade.
     */
    private val database: SQLiteDatabase = openHelper.writableDatabase

    private object SingletonHolder {
        val instance = QrDbHelper(HistoryDbOpenHelper(TmmsApp.getAppContext()!!))
    }

    companion object {
        val instance: QrDbHelper by lazy { SingletonHolder.instance }
    }

    @Synchronized
    fun deleteByUrl(url: String) {
        if (TextUtils.isEmpty(url)) return

        try {
            val cols = HistoryDbOpenHelper.HistoryContract.HistoryColumns
            // The url is bound through "=?" rather than spliced into the SQL text; at most one row
            // matches, since url is unique.
            database.delete(cols.tableName, cols.urlColumn + "=?", arrayOf(url))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    @Synchronized
    fun clearAll() {
        try {
            // A null where clause removes every row.
            database.delete(HistoryDbOpenHelper.HistoryContract.HistoryColumns.tableName, null, null)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    @Synchronized
    fun deleteByContent(content: String) {
        if (TextUtils.isEmpty(content)) {
            return
        }

        try {
            // content is not unique, so every row with this content is removed.
            database.delete(
                HistoryDbOpenHelper.HistoryContract.HistoryColumns.tableName,
                HistoryDbOpenHelper.HistoryContract.HistoryColumns.contentColumn + "=?",
                arrayOf(content)
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    @Synchronized
    fun queryAll(): ArrayList<BarcodeRecord>? {
        val cols = arrayOf(
            HistoryDbOpenHelper.HistoryContract.HistoryColumns.urlColumn,
            HistoryDbOpenHelper.HistoryContract.HistoryColumns.nameColumn,
            HistoryDbOpenHelper.HistoryContract.HistoryColumns.dateColumn,
            HistoryDbOpenHelper.HistoryContract.HistoryColumns.statusColumn,
            HistoryDbOpenHelper.HistoryContract.HistoryColumns.tagColumn,
            HistoryDbOpenHelper.HistoryContract.HistoryColumns.typeColumn,
            HistoryDbOpenHelper.HistoryContract.HistoryColumns.contentColumn
        )

        val c = database.query(
            HistoryDbOpenHelper.HistoryContract.HistoryColumns.tableName, cols,
            null, null, null, null, HistoryDbOpenHelper.HistoryContract.HistoryColumns.dateColumn
        )
        if (c != null && c.count > 0) {
            val urlIndex = c.getColumnIndex(HistoryDbOpenHelper.HistoryContract.HistoryColumns.urlColumn)
            val nameIndex = c.getColumnIndex(HistoryDbOpenHelper.HistoryContract.HistoryColumns.nameColumn)
            val dateIndex = c.getColumnIndex(HistoryDbOpenHelper.HistoryContract.HistoryColumns.dateColumn)
            val statusIndex = c.getColumnIndex(HistoryDbOpenHelper.HistoryContract.HistoryColumns.statusColumn)
            val tagIndex = c.getColumnIndex(HistoryDbOpenHelper.HistoryContract.HistoryColumns.tagColumn)
            val typeIndex = c.getColumnIndex(HistoryDbOpenHelper.HistoryContract.HistoryColumns.typeColumn)
            val contentIndex = c.getColumnIndex(HistoryDbOpenHelper.HistoryContract.HistoryColumns.contentColumn)
            val result = arrayListOf<BarcodeRecord>()

            try {
                c.moveToFirst()
                while (!c.isAfterLast) {
                    val record = BarcodeRecord(
                        c.getString(urlIndex),
                        c.getString(nameIndex),
                        c.getLong(dateIndex),
                        c.getString(statusIndex),
                        c.getString(tagIndex),
                        c.getInt(typeIndex),
                        c.getString(contentIndex)
                    )
                    result += record
                    c.moveToNext()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                // One bad row drops the whole result; the finally block still closes the cursor.
                return null
            } finally {
                c.close()
            }

            // Rows come sorted by ascending date; newest first
            result.reverse()
            return result
        }

        // Closes the cursor when the table is empty.
        c?.close()
        return null
    }

    @Synchronized
    fun insert(url: String, name: String, date: Long, status: String, tag: String, type: Int, content: String) {
        // Content made only of whitespace is skipped, for example "  " trims to empty; url is not
        // checked here.
        if (TextUtils.isEmpty(content.trim())) {
            return
        }

        try {
            val values = ContentValues()
            val cols = HistoryDbOpenHelper.HistoryContract.HistoryColumns
            values.put(cols.urlColumn, url)
            values.put(cols.nameColumn, name)
            values.put(cols.dateColumn, date)
            values.put(cols.statusColumn, status)
            values.put(cols.tagColumn, tag)
            values.put(cols.typeColumn, type)
            values.put(cols.contentColumn, content)

            // A duplicate url breaks the UNIQUE rule; SQLiteDatabase.insert reports this by
            // returning -1 rather than throwing, so the catch below does not see it and the call
            // has no effect.
            database.insert(cols.tableName, null, values)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    @Synchronized
    fun updateTag(content: String, tag: String) {
        if (TextUtils.isEmpty(content)) {
            return
        }

        try {
            val values = ContentValues()
            val cols = HistoryDbOpenHelper.HistoryContract.HistoryColumns
            values.put(cols.tagColumn, tag)
            // Every row whose content matches gets the new tag, and no rows change when none
            // match.
            database.update(
                cols.tableName, values, cols.contentColumn +
                        "=?", arrayOf(content)
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
