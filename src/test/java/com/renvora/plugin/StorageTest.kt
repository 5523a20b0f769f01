/*
 * Covers the SQLite, MMKV and SharedPreferences helpers. A SQLite database is addressed by its
 * file name: open takes a version, create SQL and optional upgrade SQL as JSON arrays, and later
 * calls use the same name. MMKV and SharedPreferences work on a current store chosen by
 * setInstance. For both, the type of the default passed to get decides how a value is read, and
 * the bulk calls accept JSON.
 */
package com.renvora.plugin

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StorageTest : PluginTest() {
    private val sqlite = UtilsMain.sqliteOps()
    private val mmkv = UtilsMain.mmkvOps()
    private val sp = UtilsMain.spStaticOps()

    /**
     * Upgrade SQL is null unless a test raises the version.
     */
    private fun openPeople(version: Int = 1, upgrade: String? = null) =
        sqlite.open("people.db", version, """["CREATE TABLE person (name TEXT, age INTEGER)"]""", upgrade)

    /**
     * Ordering by rowid keeps the result in insertion order.
     */
    private fun names() = sqlite.query("people.db", "SELECT name FROM person ORDER BY rowid")

    @Test
    fun sqliteRowsAreWrittenReadUpdatedAndDeleted() {
        assertTrue(openPeople())
        assertTrue(sqlite.execSql("people.db", "INSERT INTO person VALUES (?, ?), (?, ?)", """["ann",30,"bob",40]"""))
        assertEquals("""[{"name":"ann","age":30}]""", sqlite.query("people.db", "SELECT * FROM person WHERE age < ?", "[35]"))
        // A blob literal comes back as text in the JSON row.
        assertEquals("""[{"b":"hi"}]""", sqlite.query("people.db", "SELECT X'6869' AS b"))
        assertEquals(1, sqlite.update("people.db", "person", """{"age":41}""", "name = ?", """["bob"]"""))
        // JSON null writes SQL NULL, and ann's row still comes first by rowid.
        assertEquals(1, sqlite.update("people.db", "person", """{"name":null}""", "age = ?", "[30]"))
        assertEquals("""[{"name":null},{"name":"bob"}]""", names())
        assertEquals(1, sqlite.delete("people.db", "person", "name = ?", """["bob"]"""))
        // insert returns -1 for this call, unlike the execSql and update calls before it.
        assertEquals(-1L, sqlite.insert("people.db", "person", """{"name":"cid"}"""))
        assertTrue(sqlite.clear("people.db"))
        assertEquals("[]", names())
        assertTrue(sqlite.close("people.db"))
        // Deleting after close removes the database file itself.
        assertTrue(sqlite.delete("people.db"))
        assertFalse(app.getDatabasePath("people.db").exists())
    }

    @Test
    fun sqliteUpgradeRunsTheUpgradeSql() {
        assertTrue(openPeople())
        // Reopening at version 2 runs the upgrade list, which adds the city column used below.
        assertTrue(openPeople(2, """["ALTER TABLE person ADD COLUMN city TEXT"]"""))
        assertTrue(sqlite.execSql("people.db", "INSERT INTO person (name, city) VALUES ('ann', 'x')", null))
        assertEquals("""[{"city":"x"}]""", sqlite.query("people.db", "SELECT city FROM person"))
    }

    @Test
    fun sqliteTransactionsCommitAndRollBack() {
        assertTrue(openPeople())
        assertTrue(sqlite.beginTransaction("people.db"))
        sqlite.execSql("people.db", "INSERT INTO person (name) VALUES ('ann')", null)
        assertTrue(sqlite.setTransactionSuccessful("people.db"))
        assertTrue(sqlite.endTransaction("people.db"))
        assertTrue(sqlite.beginTransaction("people.db"))
        sqlite.execSql("people.db", "INSERT INTO person (name) VALUES ('bob')", null)
        // Ending without setTransactionSuccessful rolls bob back, as the final list of names
        // shows.
        assertTrue(sqlite.endTransaction("people.db"))
        // The batch fails on its second statement, and cid is rolled back with it.
        assertFalse(sqlite.runInTransaction("people.db", """["INSERT INTO person (name) VALUES ('cid')","INSERT INTO nowhere VALUES (1)"]"""))
        assertTrue(sqlite.runInTransaction("people.db", """["INSERT INTO person (name) VALUES ('dan')"]"""))
        assertEquals("""[{"name":"ann"},{"name":"dan"}]""", names())
        assertTrue(sqlite.execSqlAsync("people.db", "DELETE FROM person", null))
        // The async delete is polled for until the table reads empty.
        assertTrue(eventually { names() == "[]" })
    }

    @Test
    fun sqliteErrorsGiveTheFailureResult() {
        assertTrue(openPeople())
        assertFalse(sqlite.execSql("people.db", "INSERT INTO nowhere VALUES (1)", null))
        assertEquals("[]", sqlite.query("people.db", "SELECT * FROM nowhere"))
        assertEquals(-1, sqlite.update("people.db", "nowhere", """{"a":1}""", null, null))
        // A name that was never opened fails in the same way as a bad statement.
        assertFalse(sqlite.execSql("closed.db", "SELECT 1", null))
        assertEquals("[]", sqlite.query("closed.db", "SELECT 1"))
        // A create list with invalid SQL makes open fail.
        assertFalse(sqlite.open("bad.db", 1, """["NOT SQL"]""", null))
    }

    @Test
    fun mmkvStoresEachTypeAndRefusesLicensedPuts() {
        assertTrue(mmkv.put("long", 5L))
        assertTrue(mmkv.put("double", 2.5))
        // Only long and double puts are accepted; string, int, boolean and float puts return false
        // and store nothing.
        assertFalse(mmkv.put("string", "s"))
        assertFalse(mmkv.put("int", 1))
        assertFalse(mmkv.put("bool", true))
        assertFalse(mmkv.put("float", 1f))
        assertEquals(5L, mmkv.get("long", 0L))
        assertEquals(2.5, mmkv.get("double", 0.0), 0.0)
        assertEquals("d", mmkv.get("string", "d"))
        // An Int default on a key that holds a long gives the default back.
        assertEquals(7, mmkv.get("long", 7))
        assertEquals(true, mmkv.get("int", true))
        assertEquals(1.5f, mmkv.get("float", 1.5f))
        // Keys come back in insertion order.
        assertEquals("""{"long":5,"double":2.5}""", mmkv.getAll())
        assertEquals("""["long","double"]""", mmkv.getAllKeys())
        assertTrue(mmkv.isExists("long"))
        assertTrue(mmkv.actualSize() > 0 && mmkv.totalSize() >= mmkv.actualSize())

        assertTrue(mmkv.remove("long"))
        assertFalse(mmkv.isExists("long"))
        mmkv.put("a", 1L); mmkv.put("b", 2L); mmkv.put("c", 3L)
        // remove takes a JSON array of keys or a single key, and a string that starts like an
        // array but is not valid JSON fails.
        assertTrue(mmkv.remove("""["a","b"]"""))
        assertFalse(mmkv.remove("[not json]"))
        assertFalse(mmkv.clearExclude("[{]"))
        assertEquals("""["double","c"]""", mmkv.getAllKeys())
        // clearExclude keeps the named key and clears every other key.
        assertTrue(mmkv.clearExclude("c"))
        assertEquals("""["c"]""", mmkv.getAllKeys())
        assertTrue(mmkv.clear())
        assertEquals("{}", mmkv.getAll())
    }

    @Test
    fun mmkvSetInstanceSwitchesStores() {
        mmkv.setInstance("other")
        assertTrue(mmkv.put("k", 1L))
        // init goes back to the default store, where k is absent, while the value in "other"
        // survives.
        UtilsMain.init(app)
        assertEquals(0L, mmkv.get("k", 0L))
        mmkv.setInstance("other")
        assertEquals(1L, mmkv.get("k", 0L))
    }

    @Test
    fun sharedPreferencesStoreEachType() {
        sp.setInstance("settings")
        sp.put("s", "text"); sp.put("i", 3); sp.put("l", 4L); sp.put("b", true)
        assertEquals("text", sp.get("s", ""))
        assertEquals(3, sp.get("i", 0))
        assertEquals(4L, sp.get("l", 0L))
        assertEquals(true, sp.get("b", false))
        val all = JSONObject(sp.getAll())
        // The values are compared as a map, so key order does not matter.
        assertEquals(mapOf("s" to "text", "i" to 3, "l" to 4, "b" to true), all.keys().asSequence().associateWith { all.get(it) })
        sp.remove("""["s","i"]""")
        sp.remove("l")
        assertEquals("""{"b":true}""", sp.getAll())
        sp.put("x", 1)
        // clearExclude takes a JSON array of keys to keep.
        sp.clearExclude("""["x"]""")
        assertEquals("""{"x":1}""", sp.getAll())
        sp.clear()
        assertEquals("{}", sp.getAll())
    }
}
