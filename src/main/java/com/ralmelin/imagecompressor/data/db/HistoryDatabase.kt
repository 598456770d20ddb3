/*
 * Stores a log of compression results in one SQLite table through SQLiteOpenHelper, which creates
 * the table on first open and rebuilds it when the version changes. insert maps a HistoryRecord
 * field by field into a row, and getAll reads rows back into HistoryRecord objects, newest first
 * and at most 100. clearAll and deleteItem remove rows and return how many were removed. Each
 * method gets its connection lazily through writableDatabase or readableDatabase.
 */
package com.ralmelin.imagecompressor.data.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralmelin.imagecompressor.data.model.HistoryRecord

class HistoryDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "indic_compress_history.db"
        private const val DATABASE_VERSION = 1

        private const val TABLE_HISTORY = "compression_history"
        private const val COL_ID = "id"
        private const val COL_TIMESTAMP = "timestamp"
        private const val COL_FILENAME = "file_name"
        private const val COL_ORIGINAL_BYTES = "original_bytes"
        private const val COL_COMPRESSED_BYTES = "compressed_bytes"
        private const val COL_ORIGINAL_DIMS = "original_dims"
        private const val COL_COMPRESSED_DIMS = "compressed_dims"
        private const val COL_FORMAT = "format"
        /**
         * saved_path is the only nullable column, so a record without a path still inserts while
         * every other field must be present.
         */
        private const val COL_SAVED_PATH = "saved_path"
    }

    override fun onCreate(db: SQLiteDatabase) {
        val createTable = """
            CREATE TABLE $TABLE_HISTORY (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_TIMESTAMP INTEGER NOT NULL,
                $COL_FILENAME TEXT NOT NULL,
                $COL_ORIGINAL_BYTES INTEGER NOT NULL,
                $COL_COMPRESSED_BYTES INTEGER NOT NULL,
                $COL_ORIGINAL_DIMS TEXT NOT NULL,
                $COL_COMPRESSED_DIMS TEXT NOT NULL,
                $COL_FORMAT TEXT NOT NULL,
                $COL_SAVED_PATH TEXT
            )
        """.trimIndent()
        db.execSQL(createTable)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The table is dropped rather than migrated, so raising DATABASE_VERSION loses every saved
        // record.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_HISTORY")
        onCreate(db)
    }

    fun insert(record: HistoryRecord): Long {
        val db = writableDatabase
        val cv = ContentValues().apply {
            put(COL_TIMESTAMP, record.timestamp)
            put(COL_FILENAME, record.fileName)
            put(COL_ORIGINAL_BYTES, record.originalBytes)
            put(COL_COMPRESSED_BYTES, record.compressedBytes)
            put(COL_ORIGINAL_DIMS, record.originalDims)
            put(COL_COMPRESSED_DIMS, record.compressedDims)
            put(COL_FORMAT, record.format)
            put(COL_SAVED_PATH, record.savedPath)
        }
        // Returns the new row id, or -1 if SQLite rejects the row, for example a null value in a
        // NOT NULL column.
        return db.insert(TABLE_HISTORY, null, cv)
    }

    fun getAll(): List<HistoryRecord> {
        val list = mutableListOf<HistoryRecord>()
        val db = readableDatabase
        // Selects all columns, newest timestamp first, with the limit argument capping the result
        // at 100 rows; older rows stay in the table but are never returned here.
        val cursor: Cursor = db.query(
            TABLE_HISTORY,
            null,
            null,
            null,
            null,
            null,
            "$COL_TIMESTAMP DESC",
            "100"
        )
        // use closes the cursor even if reading a row throws; an empty table fails moveToFirst,
        // skips the loop and returns an empty list.
        cursor.use { c ->
            if (c.moveToFirst()) {
                // Column indexes are resolved once before the loop, and getColumnIndexOrThrow
                // fails at once if the table lacks a column.
                val idIdx = c.getColumnIndexOrThrow(COL_ID)
                val tsIdx = c.getColumnIndexOrThrow(COL_TIMESTAMP)
                val nameIdx = c.getColumnIndexOrThrow(COL_FILENAME)
                val origBytesIdx = c.getColumnIndexOrThrow(COL_ORIGINAL_BYTES)
                val compBytesIdx = c.getColumnIndexOrThrow(COL_COMPRESSED_BYTES)
                val origDimsIdx = c.getColumnIndexOrThrow(COL_ORIGINAL_DIMS)
                val compDimsIdx = c.getColumnIndexOrThrow(COL_COMPRESSED_DIMS)
                val formatIdx = c.getColumnIndexOrThrow(COL_FORMAT)
                val pathIdx = c.getColumnIndexOrThrow(COL_SAVED_PATH)

                do {
                    list.add(
                        HistoryRecord(
                            id = c.getLong(idIdx),
                            timestamp = c.getLong(tsIdx),
                            fileName = c.getString(nameIdx),
                            originalBytes = c.getLong(origBytesIdx),
                            compressedBytes = c.getLong(compBytesIdx),
                            originalDims = c.getString(origDimsIdx),
                            compressedDims = c.getString(compDimsIdx),
                            format = c.getString(formatIdx),
                            savedPath = c.getString(pathIdx)
                        )
                    )
                } while (c.moveToNext())
            }
        }
        return list
    }

    fun clearAll(): Int {
        val db = writableDatabase
        // A null where clause deletes every row, and the return value is the number of rows
        // removed.
        return db.delete(TABLE_HISTORY, null, null)
    }

    fun deleteItem(id: Long): Int {
        val db = writableDatabase
        // The id is bound as a ? argument; because id is the primary key, the result is 1 if the
        // row existed and 0 otherwise.
        return db.delete(TABLE_HISTORY, "$COL_ID = ?", arrayOf(id.toString()))
    }
}
