/*
 * Collects stateless string helpers: null-tolerant wrappers over utilcode StringUtils, character
 * scans, pinyin conversion, JSON text transforms, two similarity measures and an ID-card age
 * check. Most methods accept null and return a fixed fallback such as "", "[]", "{}", false, 0.0
 * or -1 instead of throwing. The helpers that parse JSON wrap parsing in runCatching, so malformed
 * text also yields that fallback. JSON data goes in and out as serialized strings, parsed and
 * rebuilt with org.json. jaroWinklerSim is the only caller of the private jaroSimilarity and
 * commonPrefixLength.
 */
package com.renvora.plugin.ops

import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.StringUtils
import com.github.promeg.pinyinhelper.Pinyin
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no fields, so its methods share no state between calls.
 */
object StringOps {

    /* ---------- 基础校验 ---------- */

    fun isEmpty(str: String?): Boolean =
        StringUtils.isEmpty(str)

    fun isSpace(str: String?): Boolean =
        StringUtils.isSpace(str)

    fun isTrimEmpty(str: String?): Boolean =
        StringUtils.isTrimEmpty(str)

    fun null2Length0(str: String?): String =
        StringUtils.null2Length0(str)

    fun length(str: CharSequence?): Int =
        StringUtils.length(str)

    fun equals(a: CharSequence?, b: CharSequence?): Boolean =
        StringUtils.equals(a, b)

    fun equalsIgnoreCase(a: String?, b: String?): Boolean =
        StringUtils.equalsIgnoreCase(a, b)

    /* ---------- 大小写 & 全角半角 ---------- */

    fun upperFirstLetter(str: String?): String? =
        StringUtils.upperFirstLetter(str)

    fun lowerFirstLetter(str: String?): String =
        StringUtils.lowerFirstLetter(str)

    fun reverse(str: String?): String? =
        StringUtils.reverse(str)

    fun toDBC(str: String?): String =
        StringUtils.toDBC(str)

    fun toSBC(str: String?): String =
        StringUtils.toSBC(str)

    /* ---------- 数字 & 正则 ---------- */

    fun isDigitsOnly(str: String?): Boolean {
        // Null or "" returns false, so an empty string never counts as digits-only; Char.isDigit
        // accepts any Unicode decimal digit, not only ASCII 0-9.
        if (str.isNullOrEmpty()) return false
        for (c in str) {
            if (!c.isDigit()) return false
        }
        return true
    }

    fun extractNumbers(str: String?): String {
        if (str.isNullOrEmpty()) return ""
        // Capacity is the input length because the output only keeps a subset of the input's
        // chars.
        val sb = StringBuilder(str.length)
        for (c in str) {
            if (c.isDigit()) sb.append(c)
        }
        return sb.toString()
    }

    fun isContainsChinese(str: String?): Boolean {
        if (str.isNullOrEmpty()) return false
        for (c in str) {
            // Tests each UTF-16 char against one fixed code range and returns on the first hit;
            // surrogate halves of supplementary characters fall outside it and never count.
            if (c.code in 0x4E00..0x9FFF) return true
        }
        return false
    }

    fun extractUrlsAsJson(str: String?): String {
        // Matches a run of letters, then "://", then everything up to the next whitespace, so
        // trailing punctuation stays in the match; null is scanned as "" and gives "[]".
        val matches = RegexUtils.getMatches("[a-zA-Z]+://[^\\s]*", str.orEmpty())
        val json = JSONArray()
        matches.forEach { json.put(it) }
        return json.toString()
    }

    fun isPlainLiteralString(str: String?): Boolean {
        if (str.isNullOrEmpty()) return true
        // Any single regex metacharacter makes the result false, e.g. "a.b" gives false and "abc"
        // gives true; null or "" counts as literal.
        return !str.contains(Regex("[.^$*+?()\\[\\]{}|\\\\]"))
    }

    // 去掉空白；removePunctuation 为 true 时同时去掉标点
    fun removeSpacesAndPunctuation(str: String?, removePunctuation: Boolean = false): String {
        if (str.isNullOrEmpty()) return ""
        return if (removePunctuation) {
            // \p{Punct} covers ASCII punctuation and \p{IsPunctuation} adds Unicode punctuation,
            // so full-width marks such as "，" are removed along with whitespace.
            Regex("[\\s\\p{Punct}\\p{IsPunctuation}]").replace(str, "")
        } else {
            Regex("\\s+").replace(str, "")
        }
    }

    /* ---------- 拼音 ---------- */

    @JvmOverloads
    fun toPinyin(hanzi: String?, lowercase: Boolean = true): String {
        if (hanzi.isNullOrEmpty()) return ""

        // Syllables are appended with no separator between them, and non-Chinese chars pass
        // through unchanged.
        val sb = StringBuilder(hanzi.length)
        for (c in hanzi) {
            if (Pinyin.isChinese(c)) {
                val py = Pinyin.toPinyin(c)
                sb.append(if (lowercase) py.lowercase(Locale.getDefault()) else py)
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    @JvmOverloads
    fun toPinyinInitials(hanzi: String?, uppercase: Boolean = false): String {
        if (hanzi.isNullOrEmpty()) return ""

        val sb = StringBuilder(hanzi.length)
        for (c in hanzi) {
            if (Pinyin.isChinese(c)) {
                val py = Pinyin.toPinyin(c)
                // A Chinese char whose pinyin comes back empty is dropped entirely, not kept as
                // the original char.
                if (py.isNotEmpty()) {
                    val first = py[0]
                    sb.append(if (uppercase) first else first.lowercaseChar())
                }
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    /* ---------- JSON & 数组 ---------- */

    fun split(str: String?, delimiter: String?): String {
        if (str.isNullOrEmpty() || delimiter.isNullOrEmpty()) return "[]"
        return runCatching {
            val arr = JSONArray()
            // Splitting is literal and keeps empty pieces, e.g. "a,,b" with "," gives ["a","","b"]
            // and "a," gives ["a",""].
            str.split(delimiter).forEach { arr.put(it) }
            arr.toString()
        }.getOrDefault("[]")
    }

    fun convertStringObjectToInt(jsonObjStr: String?): String {
        if (jsonObjStr.isNullOrEmpty()) return "{}"
        return runCatching {
            val src = JSONObject(jsonObjStr)
            val dst = JSONObject()
            val keys = src.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Only strings that parse fully as Int are converted: "42" becomes 42 and "-7"
                // becomes -7, while "4.2", " 42" and values beyond Int range stay strings; nested
                // objects and arrays are copied without recursion.
                val value = src.opt(key)
                dst.put(
                    key,
                    when (value) {
                        is String -> value.toIntOrNull() ?: value
                        else -> value
                    }
                )
            }
            dst.toString()
        }.getOrDefault("{}")
    }

    fun convertStringToInt(str: String?): String {
        if (str.isNullOrEmpty()) return "[]"
        return runCatching {
            val src = JSONArray(str)
            val dst = JSONArray()
            for (i in 0 until src.length()) {
                // Uses the same per-element rule as convertStringObjectToInt, applied by index so
                // element order is kept.
                val value = src.opt(i)
                dst.put(
                    when (value) {
                        is String -> value.toIntOrNull() ?: value
                        else -> value
                    }
                )
            }
            dst.toString()
        }.getOrDefault("[]")
    }

    fun reverseStringArrayInPlace(list: Array<String>?) {
        if (list.isNullOrEmpty()) return
        var l = 0
        var r = list.size - 1
        while (l < r) {
            // also reads the old list[l] before list[l] is overwritten, then stores it in list[r];
            // the loop stops when the indices meet, so an odd-length array keeps its middle
            // element and the caller's array is changed in place.
            list[r] = list[l].also { list[l] = list[r] }
            l++
            r--
        }
    }

    fun isStringInJsonStringArray(jsonStr: String?, target: String?): Boolean {
        if (jsonStr.isNullOrEmpty()) return false
        return runCatching {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val v = arr.opt(i)
                // The return exits the whole function through the inline runCatching; only string
                // elements can match, so the number 1 never equals "1" and a null target never
                // matches.
                if (v is String && v == target) return true
            }
            false
        }.getOrDefault(false)
    }

    fun getRandomString(jsonArr: String?): String {
        if (jsonArr.isNullOrEmpty()) return ""
        return runCatching {
            val arr = JSONArray(jsonArr)
            // Returns before random() is called, because an empty range would make it throw.
            if (arr.length() == 0) return ""
            // Picks a uniform index with Kotlin's default Random, so repeated calls may return the
            // same element.
            val index = (0 until arr.length()).random()
            when (val v = arr.opt(index)) {
                is String -> v
                else -> v?.toString() ?: ""
            }
        }.getOrDefault("")
    }

    /* ---------- 按索引取值 ---------- */

    @JvmOverloads
    fun getByIndex(source: String?, index: Int, delimiter: String = "|"): String {
        if (source.isNullOrEmpty()) return ""
        if (index < 0) return ""
        if (delimiter.isEmpty()) return ""

        return runCatching {
            // Kotlin's split(String) is literal, so the default "|" is not a regex alternation:
            // "a|b|c" with index 1 gives "b", index 3 gives "", and "a||c" with index 1 gives "".
            val parts = source.split(delimiter)
            if (index >= parts.size) "" else parts[index]
        }.getOrDefault("")
    }

    /* ---------- 去重 ---------- */

    fun distinctJsonStringArray(jsonArrayStr: String?): String {
        // 输入为空返回空数组
        if (jsonArrayStr.isNullOrEmpty()) return "[]"

        return runCatching {
            // 严格模式：解析 JSON，不合法直接走 catch
            val arr = JSONArray(jsonArrayStr)

            // 去重使用的缓存
            val seen = HashSet<Any>()
            val result = JSONArray()

            for (i in 0 until arr.length()) {
                val v = arr.opt(i)

                when (v) {
                    is String -> {
                        // 字符串：严格去重
                        if (seen.add(v)) {
                            result.put(v)
                        }
                    }

                    else -> {
                        // 非字符串：null / 数字 / 布尔 / JSONObject / JSONArray
                        // 原样保留，不做任何判断和修改
                        result.put(v)
                    }
                }
            }

            result.toString()
        }.getOrDefault("[]")
    }


    /* ---------- 汉明距离 ---------- */

    fun hmDistance(a: String?, b: String?): Int {
        if (a == null || b == null) return -1
        // -1 marks null or unequal length; otherwise UTF-16 chars are compared position by
        // position, so "abc" vs "abd" gives 1.
        if (a.length != b.length) return -1

        var diff = 0
        for (i in a.indices) {
            if (a[i] != b[i]) diff++
        }
        return diff
    }


    /* ---------- Jaro-Winkler 相似度 ---------- */
    fun jaroWinklerSim(a: String?, b: String?): Double {
        if (a == null || b == null) return 0.0
        if (a == b) return 1.0
        if (a.isEmpty() && b.isEmpty()) return 1.0
        if (a.isEmpty() || b.isEmpty()) return 0.0

        val jaro = jaroSimilarity(a, b)

        // Winkler 前缀加分（最多 4）
        val prefix = commonPrefixLength(a, b, maxLen = 4)
        val p = 0.1  // Winkler 常用缩放因子

        // Worked: MARTHA vs MARHTA gives jaro (1 + 1 + 5/6) / 3 ≈ 0.944 and prefix 3, so 0.944 +
        // 3·0.1·0.056 ≈ 0.961; since prefix·p is at most 0.4, the result never exceeds 1.
        return jaro + prefix * p * (1 - jaro)
    }

    private fun jaroSimilarity(a: String, b: String): Double {
        if (a.isEmpty() && b.isEmpty()) return 1.0
        if (a.isEmpty() || b.isEmpty()) return 0.0

        // Window is half the longer length minus one, never negative: length 6 gives 2, and
        // lengths up to 3 give 0, so only same-position chars can match.
        val matchDistance = max(0, max(a.length, b.length) / 2 - 1)
        val aMatches = BooleanArray(a.length)
        val bMatches = BooleanArray(b.length)

        var matches = 0

        // 找匹配字符
        for (i in a.indices) {
            val start = max(0, i - matchDistance)
            val end = min(i + matchDistance + 1, b.length)

            for (j in start until end) {
                // Greedy matching takes the first unused b char inside the window, so each char of
                // b is matched at most once.
                if (!bMatches[j] && a[i] == b[j]) {
                    aMatches[i] = true
                    bMatches[j] = true
                    matches++
                    break
                }
            }
        }

        // Returning here keeps matches from being used as a zero divisor below.
        if (matches == 0) return 0.0

        // 换位次数
        var t = 0
        var k = 0
        for (i in a.indices) {
            if (!aMatches[i]) continue
            // Matched chars of a and b are equal in number, so k always finds the next matched b
            // char; t counts pairs that differ in order and is halved below.
            while (!bMatches[k]) k++
            if (a[i] != b[k]) t++
            k++
        }

        val transpositions = t / 2.0

        // Jaro 相似度
        return (
                ((matches - transpositions) / matches) +
                        ((matches / b.length.toDouble()) + (matches / a.length.toDouble()))
                ) / 3.0
    }

    private fun commonPrefixLength(a: String, b: String, maxLen: Int): Int {
        val limit = min(maxLen, min(a.length, b.length))
        var count = 0
        // Stops at the first differing char or at limit, whichever comes first.
        while (count < limit && a[count] == b[count]) {
            count++
        }
        return count
    }

    /* ---------- 根据身份证判断是否成年 ---------- */
    fun isAdultByIdCard(idCard: String?): Boolean {
        if (idCard.isNullOrBlank()) return false

        // Uppercasing means a trailing lowercase "x" reaches the format checks as "X".
        val id = idCard.trim().uppercase(Locale.getDefault())
        val birthDateStr: String

        try {
            when {
                // An 18-char ID takes chars 6 to 13 as yyyyMMdd; the 15-char branch always places
                // the year in the 1900s.
                RegexUtils.isIDCard18Exact(id) -> {
                    // 18 位：20050202
                    birthDateStr = id.substring(6, 14)
                }
                RegexUtils.isIDCard15(id) -> {
                    // 15 位：900202 -> 19900202
                    birthDateStr = "19" + id.substring(6, 12)
                }
                else -> return false // 格式错误
            }
        } catch (e: Throwable) {
            return false
        }

        // BASIC_ISO_DATE parses yyyyMMdd strictly, so an impossible day such as the 30th of
        // February throws and returns false.
        val formatter = DateTimeFormatter.BASIC_ISO_DATE
        val birthDate: LocalDate

        try {
            birthDate = LocalDate.parse(birthDateStr, formatter)
        } catch (e: Throwable) {
            return false // 日期非法
        }

        // Today comes from the system default zone, not the zone held by TimeOps.
        val today = LocalDate.now()

        // 防止未来日期
        if (birthDate.isAfter(today)) return false

        // Period counts whole years only: the day before the 18th birthday gives 17 and false, and
        // the birthday itself gives 18 and true.
        val age = Period.between(birthDate, today).years
        return age >= 18
    }




}
