/*
 * Wraps the default SharedPreferences store used by SPStaticUtils in typed get/put overloads, a
 * JSON dump of all entries, and key removal. remove and clearExclude both accept one key or a JSON
 * array string, which parseKeys turns into a key list. setInstance changes which store later calls
 * use.
 */
package com.renvora.plugin.ops

import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.SPUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * SPUtils 静态封装
 */
object SPStaticOps {

    // String
    fun get(key: String, defaultValue: String): String =
        SPStaticUtils.getString(key, defaultValue)
    fun put(key: String, value: String) =
        SPStaticUtils.put(key, value)

    // Int
    fun get(key: String, defaultValue: Int): Int =
        SPStaticUtils.getInt(key, defaultValue)
    fun put(key: String, value: Int) =
        SPStaticUtils.put(key, value)

    // Long
    fun get(key: String, defaultValue: Long = 0): Long =
        SPStaticUtils.getLong(key, defaultValue)
    fun put(key: String, value: Long) =
        SPStaticUtils.put(key, value)

    // Boolean
    fun get(key: String, defaultValue: Boolean): Boolean =
        SPStaticUtils.getBoolean(key, defaultValue)
    fun put(key: String, value: Boolean) =
        SPStaticUtils.put(key, value)

    // All
    fun getAll(): String =
        try {
            val map = SPStaticUtils.getAll() as Map<*, *>
            // Any failure while building the JSON falls back to "{}", so callers always receive a
            // JSON object string.
            JSONObject(map).toString()
        } catch (_: Exception) {
            "{}"
        }

    private fun parseKeys(keyOrKeys: String): List<String> {
        val s = keyOrKeys.trim()
        // Only trimmed input wrapped in brackets is read as an array, and blank elements are
        // dropped.
        return if (s.startsWith("[") && s.endsWith("]")) {
            try {
                val arr = JSONArray(s)
                (0 until arr.length()).mapNotNull { i ->
                    arr.optString(i).takeIf { it.isNotBlank() }
                }
            } catch (_: Throwable) {
                // A malformed array yields no keys, so remove deletes nothing and clearExclude
                // keeps nothing.
                emptyList()
            }
        } else {
            // A plain key is used untrimmed, so " k " targets " k ", not "k".
            listOf(keyOrKeys)
        }
    }

    /**
     * 按 key 删除。keyOrKeys 可以是单个 key，也可以是 JSON 数组字符串 '["k1","k2"]'
     */
    fun remove(keyOrKeys: String) {
        for (k in parseKeys(keyOrKeys)) {
            SPStaticUtils.remove(k)
        }
    }

    // 清空
    fun clear() = SPStaticUtils.clear()

    /**
     * 清除所有数据，但排除指定的 key（白名单）
     * @param keyOrKeys 单个 key 或 JSON 数组字符串 '["k1","k2"]'
     */
    fun clearExclude(keyOrKeys: String) {
        val keepKeys = parseKeys(keyOrKeys).toSet()
        // For example, with a store holding a, b and c, the argument '["b"]' removes a and c.
        val toRemove = SPStaticUtils.getAll().keys.filter { it !in keepKeys }
        for (k in toRemove) {
            SPStaticUtils.remove(k)
        }
    }

    // 切换默认的 SPUtils 实例
    fun setInstance(spName: String) =
        SPStaticUtils.setDefaultSPUtils(SPUtils.getInstance(spName))
}
