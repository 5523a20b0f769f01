/*
 * Keeps named MySQL connection pools and runs insert, update, delete, query and raw SQL against
 * them, reporting results as numbers, booleans or JSON text. A caller first calls connect under a
 * name, which builds a SimpleConnectionPool and stores it in poolCache; every other call looks the
 * pool up by that name. beginTransaction pins one pooled connection in transactionConnections, so
 * later calls under that name reuse it until endTransaction commits it or close discards it. Each
 * public call catches its own failures and returns -1, false or "[]", and success or failure is
 * reported through the shared lastError field.
 */
package com.renvora.plugin.ops

import java.math.BigDecimal
import java.sql.Connection
import java.sql.Date
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.Statement
import java.sql.Time
import java.sql.Timestamp
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * MySQL 操作库：连接池、增删改查与事务。
 * - insert 需要有效授权。
 */
object MySQLOps {

    /**
     * 连接配置
     *
     * @property host 主机地址
     * @property port 端口
     * @property database 数据库名称
     * @property username 用户名
     * @property password 密码
     * @property charset 字符集
     * @property connectTimeout 连接超时(毫秒)
     * @property socketTimeout Socket超时(毫秒)
     * @property useSSL 是否使用SSL
     * @property allowPublicKeyRetrieval 是否允许公钥检索
     */
    data class ConnectionConfig(
        val host: String,
        val port: Int,
        val database: String,
        val username: String,
        val password: String,
        val charset: String,
        val connectTimeout: Int,
        val socketTimeout: Int,
        val useSSL: Boolean,
        val allowPublicKeyRetrieval: Boolean
    ) {
        /**
         * 构建JDBC连接URL
         */
        fun buildUrl(): String {
            return buildString {
                append("jdbc:mysql://")
                append("$host:$port/$database")
                // 连接参数
                append("?useSSL=$useSSL")
                append("&allowPublicKeyRetrieval=$allowPublicKeyRetrieval")
                // Any casing of utf8mb4 is sent as UTF-8 (for example, "UTF8MB4" becomes UTF-8);
                // any other charset string is passed through unchanged.
                append("&characterEncoding=${if (charset.lowercase() == "utf8mb4") "UTF-8" else charset}")
                append("&connectTimeout=$connectTimeout")
                append("&socketTimeout=$socketTimeout")
                append("&useUnicode=true")
                append("&serverTimezone=UTC")
            }
        }
    }


    /**
     * 简单连接池
     *
     * @param config 连接配置
     * @param minSize 最小连接数
     * @param maxSize 最大连接数
     */
    class SimpleConnectionPool(
        private val config: ConnectionConfig,
        private val minSize: Int,
        private val maxSize: Int
    ) {

        /**
         * 连接池是否已关闭标志
         */
        @Volatile
        private var isClosed = false

        /**
         * Holds idle connections ready for reuse, while allConnections tracks every connection the
         * pool created and has not discarded, whether idle or borrowed.
         */
        private val availableConnections = LinkedBlockingQueue<Connection>()
        /**
         * The Boolean values are only ever set to true, so only the key set matters; its size is
         * what getConnection compares with maxSize.
         */
        private val allConnections = ConcurrentHashMap<Connection, Boolean>()

        /**
         * A creation failure is skipped, so the pool may start with fewer than minSize
         * connections, possibly none; getConnection can still create them later.
         */
        init {
            // 初始化最小连接数，创建失败的连接被忽略
            repeat(minSize) {
                try {
                    val conn = createConnection()
                    availableConnections.offer(conn)
                    allConnections[conn] = true
                } catch (e: Exception) {
                    // Ignore exceptions during initial connection creation
                }
            }
        }

        /**
         * 创建新连接
         */
        private fun createConnection(): Connection {
            return DriverManager.getConnection(config.buildUrl(), config.username, config.password)
        }

        /**
         * 关闭连接池中的所有连接
         */
        fun close() {
            // The flag is set before closing, so getConnection calls that run concurrently return
            // null instead of handing out a connection that is about to close.
            isClosed = true // 设置关闭标志
            synchronized(allConnections) {
                // This also closes connections that callers still hold, so their later statements
                // fail.
                allConnections.keys.forEach {
                    try {
                        it.close()
                    } catch (e: Exception) {
                        // Ignore exceptions during close
                    }
                }
                allConnections.clear()
            }
            availableConnections.clear()
        }

        /**
         * 获取一个连接
         */
        fun getConnection(): Connection? {
            if (isClosed) return null // 如果已关闭，直接返回null

            // The first step is a non-blocking take of an idle connection. A connection that turns
            // out to be closed is dropped from tracking, which frees a slot for a new one.
            var conn = availableConnections.poll()
            if (conn != null && !conn.isClosed) return conn
            if (conn != null) allConnections.remove(conn)
            synchronized(allConnections) {
                // The size check and the insert run under one lock, so concurrent callers cannot
                // push the count past maxSize. For example, with maxSize 5 and 4 tracked, one
                // caller creates the fifth and the next caller falls through to waiting.
                if (allConnections.size < maxSize) {
                    try {
                        conn = createConnection()
                        allConnections[conn!!] = true
                        return conn
                    } catch (e: Exception) {
                       // A failed creation returns null right away, without waiting for a released
                       // connection.
                       return null
                    }
                }
            }
            try {
                // At the limit, the call waits up to five seconds for a connection to be released.
                // If none comes, or the one received is closed, it returns null.
                conn = availableConnections.poll(5, TimeUnit.SECONDS)
                if (conn != null && !conn!!.isClosed) return conn
                if (conn != null) allConnections.remove(conn)
            } catch (e: InterruptedException) {
                // The interrupt flag is restored so the calling thread can still see the
                // interruption; the call then returns null.
                Thread.currentThread().interrupt()
            }
            return null
        }

        /**
         * 释放连接
         */
        fun releaseConnection(conn: Connection) {
            // A released connection goes back to the idle queue only while both the pool and the
            // connection are open; otherwise it is closed and no longer tracked.
            if (isClosed || conn.isClosed) { // 如果池或连接已关闭
                allConnections.remove(conn)
                try {
                    conn.close() // 直接关闭这个连接
                } catch (e: Exception) { /* ignore */
                }
                return
            }
            try {
                // Rolling back and turning autoCommit back on means the next borrower never sees
                // work left over from an earlier transaction.
                if (!conn.autoCommit) { // 如果在事务中
                    // 回滚未提交的事务并恢复自动提交
                    conn.rollback()
                    conn.autoCommit = true
                }
                availableConnections.offer(conn)
            } catch (e: Exception) {
                // 连接已损坏，关闭它
                allConnections.remove(conn)
                try {
                    conn.close()
                } catch (e: Exception) { /* ignore */
                }
            }
        }
    }

    // 缓存连接池
    private val poolCache = ConcurrentHashMap<String, SimpleConnectionPool>()

    // 缓存事务连接（用于 begin/end 事务）
    private val transactionConnections = ConcurrentHashMap<String, Connection>()

    /**
     * 获取连接：优先使用事务连接，否则从连接池获取
     */
    private fun getConnection(connName: String): Connection? {
        // A pinned transaction connection takes precedence over the pool. A name with no pool
        // throws IllegalStateException, which the public callers turn into lastError.
        return transactionConnections[connName] ?: (poolCache[connName]
            ?: throw IllegalStateException("连接未建立，请先调用 connect"))
            .getConnection()
    }

    /**
     * 将 JsonArray 转换为 Array<Any?>
     */
    private fun parseArgs(s: String?): Array<Any?>? {
        // Blank or malformed JSON gives null, so the statement runs with no bound parameters at
        // all.
        if (s.isNullOrBlank()) return null
        return runCatching {
            val argsArray = JSONArray(s)
            val list = ArrayList<Any?>(argsArray.length())
            for (i in 0 until argsArray.length()) {
                val element = argsArray.opt(i)
                // JSON null becomes SQL null, and strings, ints, longs, doubles and booleans are
                // kept as they are. Any other element becomes its text; for example,
                // [1,"a",null,{"k":2}] becomes 1, "a", null and the string {"k":2}.
                val normalized = if (element == JSONObject.NULL) null else when (element) {
                    is String, is Int, is Long, is Double, is Boolean -> element
                    else -> element?.toString()
                }
                list.add(normalized)
            }
            list.toTypedArray()
        }.getOrNull()
    }

    /**
     * Parses a JSON array of SQL strings and skips blank entries. Malformed JSON gives an empty
     * list, which runInTransaction treats as nothing to run.
     */
    private fun parseSqlArray(s: String?): List<String> {
        if (s.isNullOrBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(s)
            val list = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                val sqlStr = arr.optString(i)
                if (sqlStr.isNotBlank()) list.add(sqlStr)
            }
            list
        }.getOrDefault(emptyList())
    }


    private fun parseValues(s: String): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        // Unparsable JSON throws, so the caller fails instead of writing defaults. The map keeps
        // one iteration order, so column names and bound values line up.
        run {
            val obj = JSONObject(s)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val element = obj.opt(key)
                // This uses the same normalization as parseArgs: a nested object or array is
                // stored as its JSON text, not as separate columns.
                val normalized = if (element == JSONObject.NULL) null else when (element) {
                    is String, is Int, is Long, is Double, is Boolean -> element
                    else -> element?.toString()
                }
                map[key] = normalized
            }
        }
        return map
    }

    /**
     * 将表名/列名作为 MySQL 标识符引用（支持 schema.table 形式及已带反引号的名称）
     */
    private fun quoteIdentifier(name: String): String =
        name.split('.').joinToString(".") { segment ->
            val part = segment.trim()
            // A segment already wrapped in backticks is unwrapped first, with doubled backticks
            // turned back into single ones, so it is not quoted twice. For example, shop.orders
            // becomes `shop`.`orders`, and `a``b` becomes `a``b` again.
            val raw = if (part.length >= 2 && part.startsWith("`") && part.endsWith("`")) {
                part.substring(1, part.length - 1).replace("``", "`")
            } else {
                part
            }
            "`" + raw.replace("`", "``") + "`"
        }

    /**
     * 释放连接
     */
    private fun releaseConnection(connName: String, connection: Connection) {
        // A connection pinned by beginTransaction must stay checked out until endTransaction, so
        // releasing it here is skipped.
        if (transactionConnections[connName] == connection) {
            return // 事务连接不应被释放
        }
        poolCache[connName]?.releaseConnection(connection)
    }

    /**
     * ResultSet -> Json 数组
     */
    private fun toJsonArray(rs: ResultSet): JSONArray {
        // Each row becomes an object keyed by column label, so an alias from AS is used. If two
        // columns share a label, the later one overwrites the earlier one in that row.
        val resultList = JSONArray()
        val md = rs.metaData
        val colCount = md.columnCount
        while (rs.next()) {
            val obj = JSONObject()
            for (i in 1..colCount) {
                val label = md.getColumnLabel(i)
                // Dates and times become their JDBC string forms, BigDecimal and Float become
                // doubles, and byte arrays are decoded as UTF-8 text. Any other type falls back to
                // toString.
                when (val v = rs.getObject(i)) {
                    null -> obj.put(label, JSONObject.NULL)
                    is Int, is Long, is Double, is Boolean, is String -> obj.put(label, v)
                    is Date, is Time, is Timestamp -> obj.put(label, v.toString())
                    is BigDecimal -> obj.put(label, v.toDouble())
                    is ByteArray -> obj.put(label, String(v, Charsets.UTF_8))
                    is Float -> obj.put(label, v.toDouble())
                    else -> obj.put(label, v.toString())
                }
            }
            resultList.put(obj)
        }
        return resultList
    }


    /**
     * 开始事务
     * @param connName 连接名称
     * @return Boolean
     */
    fun beginTransaction(connName: String): Boolean = runCatching {
        // A missing pool or a null connection returns false at once, with lastError left
        // unchanged.
        val connectionPool = poolCache[connName] ?: return false
        // A second begin would lose the open transaction's connection.
        if (transactionConnections.containsKey(connName)) throw IllegalStateException("事务已开始: $connName")
        val connection = connectionPool.getConnection() ?: return false

        // The connection stays in manual-commit mode while it is pinned, so each statement run
        // under this name joins one transaction.
        connection.autoCommit = false
        transactionConnections[connName] = connection
        lastError = null
        true
    }.getOrElse { e ->
        lastError = e.message ?: e.javaClass.simpleName
        false
    }

    /**
     * 关闭连接
     * @param connName 连接名称
     * @return Boolean
     */
    fun close(connName: String): Boolean = runCatching {
        // Any open transaction is rolled back and its connection closed. The pool is then closed
        // and removed. The call also returns true when nothing was open under the name.
        transactionConnections.remove(connName)?.let { connection ->
            runCatching {
                connection.rollback(); connection.close()
            } // Best effort rollback and close for transaction
        }
        poolCache.remove(connName)?.close()
        true
    }.getOrDefault(false)


    /**
     * Connects with every optional setting left at its default.
     */
    fun connect(
        connName: String,
        host: String,
        port: Int,
        database: String,
        username: String,
        password: String
    ): Boolean {
        return connect(connName, host, port, database, username, password, null, null, null, null, null, null, null)
    }

    /**
     * 连接MySQL数据库
     * @param connName 连接名称
     * @param host 主机地址
     * @param port 端口
     * @param database 数据库名称
     * @param username 用户名
     * @param password 密码
     * @param charset 字符集, 默认 utf8mb4
     * @param connectTimeoutSec 连接超时(秒), 默认 10
     * @param socketTimeoutSec 套接字超时(秒), 默认 30
     * @param useSSL 是否使用SSL, 默认 false
     * @param allowPublicKeyRetrieval 是否允许公钥检索, 默认 true
     * @param minSize 连接池最小大小, 默认 1
     * @param maxSize 连接池最大大小, 默认 5
     * @return Boolean
     */
    fun connect(
        connName: String,
        host: String,
        port: Int,
        database: String,
        username: String,
        password: String,
        charset: String?,
        connectTimeoutSec: Int?,
        socketTimeoutSec: Int?,
        useSSL: Boolean?,
        allowPublicKeyRetrieval: Boolean?,
        minSize: Int?,
        maxSize: Int?
    ): Boolean = runCatching {
        // Any existing pool and transaction under the same name are shut down first, so
        // reconnecting replaces them.
        close(connName)
        // The seconds are converted to milliseconds for the URL; for example, the default connect
        // timeout of 10 becomes 10000.
        val config = ConnectionConfig(
            host = host, port = port, database = database,
            username = username, password = password,
            charset = charset ?: "utf8mb4",
            connectTimeout = (connectTimeoutSec ?: 10) * 1000,
            socketTimeout = (socketTimeoutSec ?: 30) * 1000,
            useSSL = useSSL ?: false,
            allowPublicKeyRetrieval = allowPublicKeyRetrieval ?: true
        )
        val pool = SimpleConnectionPool(config, minSize ?: 1, maxSize ?: 5)
        // A connection is borrowed once to prove the settings work, then returned. The pool is
        // registered only if this succeeds; otherwise it is closed, false is returned and
        // lastError is left as it was.
        val connection = pool.getConnection()
        if (connection != null) {
            pool.releaseConnection(connection) // Return it to the pool
            poolCache[connName] = pool
            lastError = null
            return@runCatching true
        } else {
            pool.close()
            return@runCatching false
        }
    }.getOrElse { e ->
        lastError  = e.message ?: e.javaClass.simpleName
        false
    }


    /**
     * Returns the affected row count, or -1 on any failure.
     */
    fun delete(
        connName: String,
        table: String,
        whereClause: String?,
        argsJson: String?
    ): Int = runCatching {
        val connection = getConnection(connName) ?: return -1
        try {
            val args = parseArgs(argsJson)

            // The table name is quoted, but the where clause is appended as written; its ? markers
            // are filled from argsJson in order, starting at index 1. With a blank clause the
            // statement has no filter and affects every row of the table.
            var sql = "DELETE FROM ${quoteIdentifier(table)}"
            if (!whereClause.isNullOrBlank()) {
                sql += " WHERE $whereClause"
            }

            val affected = connection.prepareStatement(sql).use { preparedStatement ->
                args?.forEachIndexed { index, arg -> preparedStatement.setObject(index + 1, arg) }

                preparedStatement.executeUpdate()
            }

            lastError = null
            return@runCatching affected
        } finally {
            releaseConnection(connName, connection)
        }
    }.getOrElse { e ->
        lastError  = e.message ?: e.javaClass.simpleName
        -1
    }

    fun endTransaction(connName: String): Boolean = runCatching {
        // The pinned connection is unregistered first, so the release below actually returns it to
        // the pool instead of skipping it.
        val connection = transactionConnections.remove(connName) ?: return false
        val connectionPool = poolCache[connName] ?: return false

        try {
            if (!connection.isClosed) {
                // If the commit fails, the connection is rolled back and the error is rethrown, so
                // the caller gets false and lastError holds the commit failure.
                connection.commit()
            }
        } catch (e: Exception) {
            runCatching { connection.rollback() }
            throw e
        } finally {
            // Restore autoCommit to true and return to pool.
            connection.autoCommit = true
            connectionPool.releaseConnection(connection)
        }

        lastError = null
        true
    }.getOrElse { e ->
        lastError = e.message ?: e.javaClass.simpleName
        false
    }

    /**
     * Runs any statement through executeUpdate with positional arguments from argsJson. The update
     * count is discarded; success is reported only as true.
     */
    fun execSql(connName: String, sql: String, argsJson: String?): Boolean {
        return runCatching {
            val connection = getConnection(connName) ?: return false
            try {
                val args = parseArgs(argsJson)
                connection.prepareStatement(sql).use { preparedStatement ->
                    args?.forEachIndexed { index, arg ->
                        preparedStatement.setObject(index + 1, arg)
                    }

                    preparedStatement.executeUpdate()
                }

                lastError = null
                true
            } finally {
                releaseConnection(connName, connection)
            }
        }.getOrElse { e ->
            lastError = e.message ?: e.javaClass.simpleName
            false
        }
    }

    /**
     * Starts one new thread per call and returns true once the thread starts, not when the SQL
     * succeeds. The outcome is only visible afterwards through lastError.
     */
    fun execSqlAsync(connName: String, sql: String, argsJson: String?): Boolean = runCatching {
        Thread {
            runCatching { execSql(connName, sql, argsJson) }
        }.start()
        true
    }.getOrDefault(false)

    fun insert(connName: String, table: String, valuesJson: String): Long {
        // The license check runs before any connection is taken, so a refusal never touches the
        // database.
        if (!LicenseOps.ensureAdvancedAllowed("MySQLOps.insert")) {
            lastError = "高级接口需要有效授权"
            return -1L
        }
        return runCatching {
            val connection = getConnection(connName) ?: return -1L
            try {
                val valuesMap = parseValues(valuesJson)

                // Column names and placeholders come from the same key order as the bound values
                // below. For example, {"name":"a","age":3} gives INSERT INTO `t` (`name`, `age`)
                // VALUES (?, ?) with "a" and 3 bound.
                val sql = "INSERT INTO ${quoteIdentifier(table)} (${valuesMap.keys.joinToString(", ") { quoteIdentifier(it) }}) VALUES (${valuesMap.keys.joinToString(", ") { "?" }})"
                val newId = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { preparedStatement ->
                    valuesMap.values.forEachIndexed { index, value -> preparedStatement.setObject(index + 1, value) }

                    val affectedRows = preparedStatement.executeUpdate()
                    // Returns the first generated key as a long. It returns -1 when no row was
                    // inserted or the table produced no key.
                    if (affectedRows > 0) {
                        val genKeys = preparedStatement.generatedKeys
                        val id = if (genKeys.next()) genKeys.getLong(1) else -1L
                        genKeys.close()
                        id
                    } else {
                        -1L
                    }
                }

                lastError = null
                newId
            } finally {
                releaseConnection(connName, connection)
            }
        }.getOrElse { e ->
            lastError = e.message ?: e.javaClass.simpleName
            -1L
        }
    }




    /**
     * 检查表是否存在
     */
    fun isExists(connName: String, tableName: String): Boolean {
        // The lookup is limited to the session's current database through DATABASE(), so a table
        // that exists only in another schema reports false.
        return runCatching {
            val connection = getConnection(connName) ?: return false
            try {
                val sql = "SELECT COUNT(*) as cnt FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?"
                val exists = connection.prepareStatement(sql).use { preparedStatement ->
                    preparedStatement.setString(1, tableName)
                    preparedStatement.executeQuery().use { resultSet -> resultSet.next() && resultSet.getInt("cnt") > 0 }
                }

                lastError = null
                exists
            } finally {
                releaseConnection(connName, connection)
            }
        }.getOrElse { e ->
            lastError = e.message ?: e.javaClass.simpleName
            false
        }
    }

    /**
     * Runs the query with no bound arguments.
     */
    fun query(connName: String, sql: String): String = query(connName, sql, null)

    /**
     * 通用查询：返回 JSON 字符串数组
     */
    fun query(connName: String, sql: String, argsJson: String?): String {

        // "[]" is returned both for an empty result and for any failure; only lastError, null on
        // success, tells the two apart.
        return runCatching {
            val connection = getConnection(connName) ?: return "[]"
            try {
                val args = parseArgs(argsJson)
                val resultList = connection.prepareStatement(sql).use { statement ->
                    args?.forEachIndexed { index, arg -> statement.setObject(index + 1, arg) }

                    statement.executeQuery().use { toJsonArray(it) }
                }

                lastError = null
                return@runCatching resultList.toString()
            } finally {
                releaseConnection(connName, connection)
            }
        }.getOrElse { e ->
            lastError = e.message ?: e.javaClass.simpleName
            "[]"
        }
    }

    /**
     * 事务执行：传入 SQL 字符串数组 JSON，成功则提交，失败则回滚
     */
    fun runInTransaction(connName: String, sqlArrayJson: String): Boolean {
        // This uses its own pooled connection, separate from any beginTransaction connection under
        // the same name. Each string runs unparameterized, and the whole list is either committed
        // together or rolled back.
        return runCatching {
            val sqlList = parseSqlArray(sqlArrayJson)
            // Blank, malformed or all-blank input returns false without updating lastError.
            if (sqlList.isEmpty()) return false

            val connectionPool = poolCache[connName] ?: return false
            val connection = connectionPool.getConnection() ?: return false

            connection.autoCommit = false
            var ok = false

            try {
                sqlList.forEach { sqlStr ->
                    connection.createStatement().use { stmt -> stmt.executeUpdate(sqlStr) }
                }
                connection.commit()
                ok = true
                lastError = null
            } catch (e: Exception) {
                runCatching { connection.rollback() }
                lastError = e.message ?: e.javaClass.simpleName
            } finally {
                // autoCommit is restored before the connection goes back to the pool, so the next
                // borrower starts in normal auto-commit mode.
                connection.autoCommit = true
                connectionPool.releaseConnection(connection)
            }

            ok
        }.getOrElse { e ->
            lastError = e.message ?: e.javaClass.simpleName
            false
        }
    }


    /**
     * 设置事务成功
     * @param connName 连接名称
     * @return Boolean
     */
    fun setTransactionSuccessful(connName: String): Boolean {
        // Only reports whether a transaction is currently pinned under the name. It changes
        // nothing, and the commit still happens in endTransaction.
        return runCatching {
            transactionConnections.containsKey(connName)
        }.getOrDefault(false)
    }

    /**
     * Returns the affected row count, or -1 on any failure.
     */
    fun update(
        connName: String,
        table: String,
        valuesJson: String,
        whereClause: String?,
        argsJson: String?
    ): Int = runCatching {
        val connection = getConnection(connName) ?: return -1
        try {

            val values = parseValues(valuesJson)
            val whereArgs = parseArgs(argsJson)

            // SET placeholders come first and where-clause placeholders after them, matching the
            // binding order below. For example, {"a":1,"b":2} with "id = ?" and [7] gives UPDATE
            // `t` SET `a` = ?, `b` = ? WHERE id = ?, binding 1, 2 and 7 at indexes 1 to 3.
            val sb = StringBuilder("UPDATE ${quoteIdentifier(table)} SET ")
            val keys = values.keys.toList()
            for (i in keys.indices) {
                sb.append("${quoteIdentifier(keys[i])} = ?")
                if (i < keys.size - 1) {
                    sb.append(", ")
                }
            }

            if (!whereClause.isNullOrBlank()) {
                sb.append(" WHERE $whereClause")
            }

            val affectedRows = connection.prepareStatement(sb.toString()).use { preparedStatement ->
                var paramIndex = 1

                // 设置 SET 值
                values.values.forEach { value ->
                    preparedStatement.setObject(paramIndex++, value)
                }

                // 设置 WHERE 参数
                whereArgs?.forEach { arg ->
                    preparedStatement.setObject(paramIndex++, arg)
                }

                preparedStatement.executeUpdate()
            }

            lastError = null
            affectedRows
        } finally {
            releaseConnection(connName, connection)
        }
    }.getOrElse { e ->
        lastError = e.message ?: e.javaClass.simpleName
        -1
    }

    /**
     * There is one value shared by all connection names and threads. Each call overwrites it, with
     * null on success or the error message on failure, so a reader sees only the most recent
     * outcome.
     */
    @Volatile
    var lastError: String? = null
        private set
}
