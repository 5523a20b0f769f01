/*
 * Wraps one MMKV key-value store behind string-keyed get, put, remove, clear and JSON export
 * calls. initialize or setInstance must run first, because every other call reaches the store
 * through defaultMMKV, which throws until mmkvInstance is set. Nearly every operation wraps that
 * access in runCatching, so an uninitialised or failing store yields the caller's default, false,
 * -1, "{}" or "[]" rather than an exception. remove and clearExclude share parseKeysArray, so
 * either one accepts a single key or a JSON array of keys.
 */
package com.renvora.plugin.ops

import android.content.Context
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.security.NoSuchAlgorithmException

object MMKVOps {

    /**
     * Every read of the store goes through this getter, so switching mmkvInstance redirects all
     * later calls at once.
     */
    private val defaultMMKV: MMKV
        get() = mmkvInstance
            ?: throw IllegalStateException("MMKV 未初始化，请先调用 UtilsMain.init(context)")

    /**
     * Volatile makes a store set by initialize or setInstance on one thread visible to calls made
     * on other threads.
     */
    @Volatile
    private var mmkvInstance: MMKV? = null

    fun initialize(context: Context) {
        MMKV.initialize(context)
        // The library must be initialised before defaultMMKV() can return an instance.
        mmkvInstance = MMKV.defaultMMKV()
    }

    /**
     * Returns -1 if the store is unset or the call throws.
     */
    fun actualSize(): Long = runCatching { defaultMMKV.actualSize() }.getOrElse { -1 }

    fun clear(): Boolean = runCatching {
        defaultMMKV.clearAll()
        true
    }.getOrElse { false }

    /**
     * 清除除了指定键以外的所有键值对
     * @param keyOrKeys 需要保留的键，支持单个键字符串或JSON数组格式的键集合字符串
     * @return 清除是否成功
     */
    fun clearExclude(keyOrKeys: String): Boolean = runCatching {
        val kv = defaultMMKV

        // 获取所有键
        val allKeys = kv.allKeys() ?: return@runCatching true
        if (allKeys.isEmpty()) {
            return@runCatching true
        }

        // 解析需要保留的键集合
        val keysToKeep = run {
            // Only the array test uses the trimmed text. A single key is kept exactly as passed,
            // spaces included.
            val candidate = keyOrKeys.trim()
            if (candidate.startsWith("[") && candidate.endsWith("]")) {
                // A malformed array fails before anything is removed, as in remove.
                parseKeysArray(candidate)?.toSet() ?: throw IllegalArgumentException("保留键不是合法的 JSON 数组")
            } else {
                setOf(keyOrKeys)
            }
        }

        // 计算需要删除的键
        val keysToRemove = allKeys.filter { it !in keysToKeep }.toTypedArray()

        if (keysToRemove.isNotEmpty()) {
            kv.removeValuesForKeys(keysToRemove)
        }

        true
    }.getOrElse { false }

    /**
     * A stored null string falls back to defaultValue, so this never returns null.
     */
    fun get(key: String, defaultValue: String): String = runCatching {
        defaultMMKV.decodeString(key, defaultValue) ?: defaultValue
    }.getOrElse { defaultValue }


    fun getAll(): String {
        return try {
            val kv = defaultMMKV
            val allKeys = kv.allKeys()
            if (allKeys.isNullOrEmpty()) {
                return "{}"
            }

            val result = JSONObject()
            for (key in allKeys) {
                // The probes run in a fixed order, and the first one that returns something other
                // than its sentinel wins. A stored Int equal to Int.MIN_VALUE therefore falls
                // through to the later probes. Each winning probe decodes twice: once to test and
                // once to read.
                val value: Any? = try {
                    // 尝试用不同类型读取，直到找到值（MMKV 不暴露值类型）
                    when {
                        // 尝试 String
                        kv.decodeString(key, null) != null -> {
                            kv.decodeString(key, null)
                        }

                        // 尝试 Int
                        kv.decodeInt(key, Int.MIN_VALUE) != Int.MIN_VALUE -> {
                            kv.decodeInt(key, Int.MIN_VALUE)
                        }

                        // 尝试 Long
                        kv.decodeLong(key, Long.MIN_VALUE) != Long.MIN_VALUE -> {
                            kv.decodeLong(key, Long.MIN_VALUE)
                        }

                        // 尝试 Float
                        !kv.decodeFloat(key, Float.NaN).isNaN() -> {
                            kv.decodeFloat(key, Float.NaN)
                        }

                        // 尝试 Double
                        !kv.decodeDouble(key, Double.NaN).isNaN() -> {
                            kv.decodeDouble(key, Double.NaN)
                        }

                        // 兜底 Boolean（默认 false）
                        else -> {
                            // The else branch always yields a Boolean, so a value is null only
                            // when a probe throws.
                            kv.decodeBool(key, false)
                        }
                    }
                } catch (e: Exception) {
                    // 忽略单个键的读取错误，继续处理其他键
                    null
                }

                if (value != null) {
                    result.put(key, value)
                }
            }

            result.toString()
        } catch (e: Exception) {
            "{}"
        }
    }


    /**
     * 获取对象的所有键名
     * @return 包含所有键名的JSON数组字符串，如 '["key1","key2","key3"]'
     */
    fun getAllKeys(): String {
        return try {
            val kv = defaultMMKV
            val allKeys = kv.allKeys()
            if (allKeys.isNullOrEmpty()) {
                return "[]"
            }

            // JSONArray is built from the key array in the order allKeys returns it.
            JSONArray(allKeys).toString()
        } catch (e: Exception) {
            "[]"
        }
    }

    fun isExists(key: String): Boolean = runCatching {
        defaultMMKV.containsKey(key)
    }.getOrElse { false }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun put(key: String, value: String): Boolean {
        // The license check runs outside runCatching, so whatever it throws reaches the caller.
        // When it denies the write, false is returned and nothing is stored.
        if (!LicenseOps.ensureAdvancedAllowed("MMKVOps.put")) return false
        return runCatching {
            defaultMMKV.encode(key, value)
            true
        }.getOrElse { false }
    }

    /**
     * A malformed array returns false before anything is removed. "[]" removes nothing and still
     * returns true.
     */
    fun remove(keyOrKeys: String): Boolean = runCatching {
        val candidate = keyOrKeys.trim()
        if (candidate.startsWith("[") && candidate.endsWith("]")) {
            val keys = parseKeysArray(candidate) ?: return@runCatching false
            defaultMMKV.removeValuesForKeys(keys.toTypedArray())
        } else {
            // The untrimmed string is used as the key.
            defaultMMKV.removeValueForKey(keyOrKeys)
        }
        true
    }.getOrElse { false }

    /**
     * 切换到指定 instanceId 的 MMKV 实例
     * @param instanceId 实例 ID
     */
    fun setInstance(instanceId: String) {
        // This replaces the store for every later call in any thread. The instance is opened in
        // multi-process mode.
        mmkvInstance = MMKV.mmkvWithID(instanceId, MMKV.MULTI_PROCESS_MODE)
    }

    fun totalSize(): Long = runCatching { defaultMMKV.totalSize() }.getOrElse { -1 }

    fun get(key: String, defaultValue: Int): Int = runCatching {
        defaultMMKV.decodeInt(key, defaultValue)
    }.getOrElse { defaultValue }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun put(key: String, value: Int): Boolean {
        if (!LicenseOps.ensureAdvancedAllowed("MMKVOps.put")) return false
        return runCatching {
            defaultMMKV.encode(key, value)
            true
        }.getOrElse { false }
    }

    /**
     * Only this overload has a default, so get(key) with no default reads a Long and returns 0
     * when the key is absent.
     */
    fun get(key: String, defaultValue: Long = 0L): Long = runCatching {
        defaultMMKV.decodeLong(key, defaultValue)
    }.getOrElse { defaultValue }

    fun get(key: String, defaultValue: Boolean): Boolean = runCatching {
        defaultMMKV.decodeBool(key, defaultValue)
    }.getOrElse { defaultValue }

    fun put(key: String, value: Long): Boolean = runCatching {
        defaultMMKV.encode(key, value)
        true
    }.getOrElse { false }

    fun get(key: String, defaultValue: Float): Float = runCatching {
        defaultMMKV.decodeFloat(key, defaultValue)
    }.getOrElse { defaultValue }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun put(key: String, value: Boolean): Boolean {
        if (!LicenseOps.ensureAdvancedAllowed("MMKVOps.put")) return false
        return runCatching {
            defaultMMKV.encode(key, value)
            true
        }.getOrElse { false }
    }

    fun get(key: String, defaultValue: Double): Double = runCatching {
        defaultMMKV.decodeDouble(key, defaultValue)
    }.getOrElse { defaultValue }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun put(key: String, value: Float): Boolean {
        if (!LicenseOps.ensureAdvancedAllowed("MMKVOps.put")) return false
        return runCatching {
            defaultMMKV.encode(key, value)
            true
        }.getOrElse { false }
    }

    fun put(key: String, value: Double): Boolean = runCatching {
        defaultMMKV.encode(key, value)
        true
    }.getOrElse { false }


    /**
     * Returns null for blank input or invalid JSON. Otherwise it returns the non-blank entries,
     * with any non-string element turned into text by optString.
     */
    private fun parseKeysArray(jsonArrayString: String?): List<String>? {
        if (jsonArrayString.isNullOrBlank()) return null

        return runCatching {
            val jsonArray = JSONArray(jsonArrayString)
            val keys = mutableListOf<String>()

            for (i in 0 until jsonArray.length()) {
                val key = jsonArray.optString(i).takeIf { it.isNotBlank() }
                if (key != null) {
                    keys.add(key)
                }
            }

            keys
        }.getOrNull()
    }
}
