/*
 * Exercises MySQLOps against a running MySQL-compatible server, where every call names a
 * connection id such as "db", "tx" or "small" that connect registers and close releases. Before
 * each test the person table is dropped and created again, so every test starts empty and ids
 * follow insertion order; after each test "db" is closed. Parameters and rows travel as JSON text:
 * an array binds to the ? placeholders in order, and query returns an array of column-to-value
 * objects. Failures show as false, -1 or "[]", and the reason is left in lastError.
 */
package com.renvora.plugin

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** MySQLOps against the MariaDB server that .ci/run starts; the settings come from the pom. */
class MySqlTest : PluginTest() {
    /**
     * Each setting falls back to a local default when its system property is absent.
     */
    private val mysql = UtilsMain.mysqlOps()
    private val host = System.getProperty("mysql.host", "127.0.0.1")
    private val port = System.getProperty("mysql.port", "3306").toInt()
    private val database = System.getProperty("mysql.database", "plugin_test")
    private val user = System.getProperty("mysql.user", "plugin")
    private val password = System.getProperty("mysql.password", "plugin")

    @Before
    fun connect() {
        // lastError is the assertion message, so a failed connect reports why it failed.
        assertTrue(mysql.lastError, mysql.connect("db", host, port, database, user, password))
        // The result is not asserted because this statement only clears away a table left by an
        // earlier run.
        mysql.execSql("db", "DROP TABLE IF EXISTS person", null)
        assertTrue(mysql.execSql("db", "CREATE TABLE person (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), age INT)", null))
    }

    @After
    fun close() {
        assertTrue(mysql.close("db"))
    }

    private fun names() = mysql.query("db", "SELECT name FROM person ORDER BY id")

    @Test
    fun rowsAreWrittenReadUpdatedAndDeleted() {
        assertTrue(mysql.execSql("db", "INSERT INTO person (name, age) VALUES (?, ?), (?, ?)", """["ann",30,"bob",40]"""))
        // Values bind in order. Only ann's age of 30 is below 35, and the selected columns keep
        // their names as keys.
        assertEquals("""[{"name":"ann","age":30}]""", mysql.query("db", "SELECT name, age FROM person WHERE age < ?", "[35]"))
        // The new values are a JSON object and the where clause has its own parameter array; the
        // result is the count of affected rows, here 1.
        assertEquals(1, mysql.update("db", "person", """{"age":31}""", "name = ?", """["ann"]"""))
        assertEquals("""[{"age":31}]""", mysql.query("db", "SELECT age FROM person WHERE name = 'ann'"))
        assertEquals(1, mysql.delete("db", "person", "name = ?", """["bob"]"""))
        assertEquals("""[{"name":"ann"}]""", names())
        assertTrue(mysql.isExists("db", "person"))
        assertFalse(mysql.isExists("db", "nobody"))
    }

    @Test
    fun insertIsRefusedWithoutLicence() {
        assertEquals(-1L, mysql.insert("db", "person", """{"name":"ann"}"""))
        assertEquals("高级接口需要有效授权", mysql.lastError)
        assertEquals("[]", names())
    }

    @Test
    fun transactionsCommitAndRollBack() {
        assertTrue(mysql.connect("tx", host, port, database, user, password, "utf8mb4", 5, 10, false, true, 1, 2))
        assertTrue(mysql.beginTransaction("tx"))
        // A second begin on a connection that already has an open transaction is refused.
        assertFalse(mysql.beginTransaction("tx"))
        assertTrue(mysql.execSql("tx", "INSERT INTO person (name) VALUES ('ann')", null))
        // names() reads through "db", which cannot see the row that "tx" has not committed yet.
        assertEquals("[]", names())
        assertTrue(mysql.setTransactionSuccessful("tx"))
        assertTrue(mysql.endTransaction("tx"))
        // After endTransaction there is no open transaction left to mark, so this returns false.
        assertFalse(mysql.setTransactionSuccessful("tx"))
        assertEquals("""[{"name":"ann"}]""", names())

        // The second statement fails, so the whole batch is rolled back and bob never appears in
        // the list below.
        assertFalse(mysql.runInTransaction("tx", """["INSERT INTO person (name) VALUES ('bob')","INSERT INTO nowhere VALUES (1)"]"""))
        assertTrue(mysql.runInTransaction("tx", """["INSERT INTO person (name) VALUES ('cid')"]"""))
        assertEquals("""[{"name":"ann"},{"name":"cid"}]""", names())
        mysql.close("tx")
    }

    @Test
    fun execSqlAsyncRunsOnAThread() {
        assertTrue(mysql.execSqlAsync("db", "INSERT INTO person (name) VALUES ('ann')", null))
        // execSqlAsync returns before the insert has run, so the row is polled for.
        assertTrue(eventually { names() == """[{"name":"ann"}]""" })
    }

    @Test
    fun errorsAreReportedAndGiveTheConnectionBack() {
        assertTrue(mysql.connect("small", host, port, database, user, password, null, null, null, null, null, 1, 1))
        // Three failures in a row, followed by a working query on the same id, show that an error
        // does not leave "small" unusable.
        repeat(3) {
            assertFalse(mysql.execSql("small", "INSERT INTO nowhere VALUES (1)", null))
            assertTrue(mysql.lastError!!.contains("nowhere"))
        }
        assertEquals(-1, mysql.update("small", "nowhere", """{"a":1}""", null, null))
        assertEquals(-1, mysql.delete("small", "nowhere", null, null))
        // Malformed parameter JSON gives the empty result and an error that mentions the
        // parameters.
        assertEquals("[]", mysql.query("small", "SELECT ?", "[not json"))
        assertTrue(mysql.lastError!!.contains("parameter"))
        assertEquals("""[{"one":1}]""", mysql.query("small", "SELECT 1 AS one"))
        mysql.close("small")

        // An id that was never connected gives the empty result and a fixed message in lastError.
        assertEquals("[]", mysql.query("unknown", "SELECT 1"))
        assertEquals("连接未建立，请先调用 connect", mysql.lastError)
        assertFalse(mysql.connect("bad", host, port, database, user, "wrong"))
    }
}
