/*
 * Exposes Android SQLite databases by name through string and JSON parameters: open builds a
 * SQLiteOpenHelper that runs JSON-listed create or upgrade statements, then caches its writable
 * database in dbCache. Every other database operation looks the handle up through requireDb, so
 * open must succeed first, and close or delete removes the entry. Bind arguments, row values and
 * query results travel as JSON text, converted by parseArgs, parseSqlArray, toContentValues and
 * toJsonArray. Most public methods catch every Throwable and report failure as false, -1 or "[]"
 * rather than throwing.
 */
package com.renvora.plugin.ops

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.renvora.plugin.UtilsMain
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * SQLiteOps
 * - 按需开库（dbName），内部缓存已打开的数据库
 * - execSql 支持同步与异步（后台线程）
 */
object SQLiteOps {

    /**
     * Keeps the helper with its open handle so close and delete can release both together.
     */
    data class DbHolder(val helper: SQLiteOpenHelper, val db: SQLiteDatabase)
    /**
     * Keyed by the dbName passed to open; a second open with the same name replaces the entry.
     */
    private val dbCache = ConcurrentHashMap<String, DbHolder>()
    /**
     * Volatile so a context set on one thread is seen by operations running on another thread.
     */
    @Volatile private var providedContext: Context? = null

    fun setContext(context: Context) {
        // Only the application context is kept, so an Activity passed in is not held by this
        // singleton.
        providedContext = context.applicationContext
    }

    fun open(dbName: String, version: Int, createSqls: String?, upgradeSqls: String?): Boolean {
        return try {
            val ctx = requireContext()
            val create = parseSqlArray(createSqls)
            val upgrade = parseSqlArray(upgradeSqls)
            // The old entry is removed before the new helper is built, so if anything below
            // throws, the name is left with no cached database.
            val existing = dbCache.remove(dbName)
            existing?.db?.close()

            val helper = object : SQLiteOpenHelper(ctx, dbName, null, version) {
                override fun onCreate(db: SQLiteDatabase) {
                    create.forEach { db.execSQL(it) }
                }

                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    upgrade.forEach { db.execSQL(it) }
                }
            }
            // Reading writableDatabase is what runs onCreate or onUpgrade, so bad create or
            // upgrade SQL surfaces here and open returns false.
            val wdb = helper.writableDatabase
            dbCache[dbName] = DbHolder(helper, wdb)
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun close(dbName: String): Boolean {
        return try {
            dbCache.remove(dbName)?.let {
                it.db.close()
                it.helper.close()
            }
            // Also true when the name was never open.
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun delete(dbName: String): Boolean {
        return try {
            dbCache.remove(dbName)?.let {
                it.db.close()
                it.helper.close()
            }
            // The result reflects whether the file was deleted, not whether it was open.
            requireContext().deleteDatabase(dbName)
        } catch (_: Throwable) {
            false
        }
    }

    fun execSql(dbName: String, sql: String, argsJson: String?): Boolean {
        return try {
            val db = requireDb(dbName)
            // Malformed argument JSON becomes null, so the statement then runs without bind
            // arguments.
            val args = parseArgs(argsJson)
            if (args == null) db.execSQL(sql) else db.execSQL(sql, args)
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun execSqlAsync(dbName: String, sql: String, argsJson: String?): Boolean {
        return try {
            // Arguments are parsed on the caller's thread, but the handle is looked up only when
            // the thread runs, so a close issued in between makes the work fail silently.
            val args = parseArgs(argsJson)
            Thread {
                // Errors on the background thread are swallowed
                try {
                    val db = requireDb(dbName)
                    if (args == null) db.execSQL(sql) else db.execSQL(sql, args)
                } catch (_: Throwable) {
                }
            }.start()
            // True means only that the thread started, not that the SQL succeeded.
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun query(dbName: String, sql: String): String = query(dbName, sql, null)

    fun query(dbName: String, sql: String, argsJson: String?): String {
        return try {
            val db = requireDb(dbName)
            val args = parseArgs(argsJson)
            val cursor = if (args == null) db.rawQuery(sql, null) else db.rawQuery(sql, args)
            // use closes the cursor even if conversion throws; any error, including an unopened
            // database, yields "[]", the same as an empty result.
            cursor.use { toJsonArray(it).toString() }
        } catch (_: Throwable) {
            "[]"
        }
    }

    fun insert(dbName: String, table: String, valuesJson: String): Long {
        // When this check fails, -1 is returned without touching the database.
        if (!LicenseOps.ensureAdvancedAllowed("SQLiteOps.insert")) return -1
        return try {
            val db = requireDb(dbName)
            db.insert(table, null, toContentValues(valuesJson))
        } catch (_: Throwable) {
            -1
        }
    }

    fun update(dbName: String, table: String, valuesJson: String, whereClause: String?, whereArgsJson: String?): Int {
        return try {
            val db = requireDb(dbName)
            db.update(table, toContentValues(valuesJson), whereClause, parseArgs(whereArgsJson))
        } catch (_: Throwable) {
            -1
        }
    }

    fun delete(dbName: String, table: String, whereClause: String?, whereArgsJson: String?): Int {
        return try {
            val db = requireDb(dbName)
            db.delete(table, whereClause, parseArgs(whereArgsJson))
        } catch (_: Throwable) {
            -1
        }
    }

    /**
     * SQLiteDatabase transactions belong to the calling thread, so begin, setTransactionSuccessful
     * and endTransaction must be called in that order from one thread.
     */
    fun beginTransaction(dbName: String): Boolean {
        return try {
            requireDb(dbName).beginTransaction()
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun setTransactionSuccessful(dbName: String): Boolean {
        return try {
            requireDb(dbName).setTransactionSuccessful()
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun endTransaction(dbName: String): Boolean {
        return try {
            requireDb(dbName).endTransaction()
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun runInTransaction(dbName: String, sqlArrayJson: String): Boolean {
        return try {
            val db = requireDb(dbName)
            // Blank entries are already dropped; an empty or unparsable array commits an empty
            // transaction and still returns true.
            val sqls = parseSqlArray(sqlArrayJson)
            db.beginTransaction()
            try {
                sqls.forEach { db.execSQL(it) }
                db.setTransactionSuccessful()
            } finally {
                // In finally, so a failing statement ends the transaction without the success mark
                // and all earlier statements roll back.
                db.endTransaction()
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun clear(dbName: String): Boolean {
        return try {
            val db = requireDb(dbName)
            val tables = ArrayList<String>()
            // Lists user tables only; SQLite's internal sqlite_ tables and Android's
            // android_metadata are skipped, and table schemas are kept while rows are deleted.
            db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name!='android_metadata'", null).use {
                while (it.moveToNext()) {
                    tables.add(it.getString(0))
                }
            }
            db.beginTransaction()
            try {
                tables.forEach { db.delete(it, null, null) }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun requireDb(dbName: String): SQLiteDatabase {
        return dbCache[dbName]?.db ?: throw IllegalStateException("数据库未打开，请先调用 open")
    }

    private fun requireContext(): Context {
        // Falls back to UtilsMain; runCatching turns a failure there into the
        // IllegalStateException below.
        return providedContext ?: runCatching { UtilsMain.requireContext() }.getOrNull()
            ?: throw IllegalStateException("SQLiteOps 未设置 Context，请先调用 SQLiteOps.setContext(context)")
    }

    private fun parseArgs(argsJson: String?): Array<String>? {
        if (argsJson.isNullOrBlank()) return null
        return try {
            val arr = JSONArray(argsJson)
            // Each element is stringified: ["a",5,true] becomes "a", "5", "true", and a JSON null
            // becomes the text "null".
            Array(arr.length()) { i -> arr.get(i).toString() }
        } catch (_: Throwable) {
            null
        }
    }

    private fun parseSqlArray(sqlArrayJson: String?): List<String> {
        if (sqlArrayJson.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(sqlArrayJson)
            buildList {
                for (i in 0 until arr.length()) {
                    // optString also turns non-string items into text; ["CREATE TABLE t(x)", "",
                    // 7] yields "CREATE TABLE t(x)" and "7".
                    arr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
                }
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun toContentValues(valuesJson: String): ContentValues {
        val cv = ContentValues()
        try {
            val obj = JSONObject(valuesJson)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Nested objects or arrays fall to the else branch and are stored as their JSON
                // text.
                when (val v = obj.opt(key)) {
                    is Int -> cv.put(key, v)
                    is Long -> cv.put(key, v)
                    is Double -> cv.put(key, v)
                    is Float -> cv.put(key, v)
                    is Boolean -> cv.put(key, v)
                    is String -> cv.put(key, v)
                    // A when branch with a value compares by equality, so it matches the JSON null
                    // sentinel and stores SQL NULL.
                    JSONObject.NULL -> cv.put(key, null as String?)
                    else -> cv.put(key, v.toString())
                }
            }
        } catch (_: Throwable) {
        }
        // Invalid JSON leaves this empty, since the JSONObject constructor fails before any key is
        // added.
        return cv
    }

    private fun toJsonArray(cursor: android.database.Cursor): JSONArray {
        val arr = JSONArray()
        val columns = cursor.columnNames
        while (cursor.moveToNext()) {
            val obj = JSONObject()
            for (i in columns.indices) {
                val name = columns[i]
                // A row (id 3, price 1.5, note NULL) becomes {"id":3,"price":1.5,"note":null};
                // integers are read as Long and reals as Double.
                when (cursor.getType(i)) {
                    android.database.Cursor.FIELD_TYPE_INTEGER -> obj.put(name, cursor.getLong(i))
                    android.database.Cursor.FIELD_TYPE_FLOAT -> obj.put(name, cursor.getDouble(i))
                    android.database.Cursor.FIELD_TYPE_STRING -> obj.put(name, cursor.getString(i))
                    // Blobs are decoded as UTF-8 text, so binary data that is not valid UTF-8 does
                    // not survive unchanged.
                    android.database.Cursor.FIELD_TYPE_BLOB -> obj.put(name, String(cursor.getBlob(i), Charsets.UTF_8))
                    android.database.Cursor.FIELD_TYPE_NULL -> obj.put(name, JSONObject.NULL)
                    else -> obj.put(name, cursor.getString(i))
                }
            }
            // Two columns with the same name give a single key, with the later column's value.
            arr.put(obj)
        }
        return arr
    }
}
