/*
 * Formats, parses and compares times against one shared, switchable time zone held in a volatile
 * field, defaulting to Asia/Shanghai. Every formatter comes from newDateFormat, which builds a new
 * SimpleDateFormat per call with the given or default pattern, US locale and the current zone, so
 * no formatter instance is shared between threads. A setTimeZone call changes how all later
 * formatting, parsing, same-day and time-of-day checks behave. Parsing methods return 0, null or
 * false on blank or unparsable input rather than throwing, and the two-argument span helpers use
 * absolute differences, so argument order doesn't matter.
 */
package com.renvora.plugin.ops

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
*  时间相关的工具类
**/
object TimeOps {

    /**
     * Used whenever a null format is passed.
     */
    private const val DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss"

    private val DEFAULT_ZONE: TimeZone =
        TimeZone.getTimeZone("Asia/Shanghai")

    @Volatile
    private var zone: TimeZone = DEFAULT_ZONE

    /* ======================== 基础 ======================== */

    fun getNowMills(): Long = System.currentTimeMillis()

    /* ======================== 时区 ======================== */

    fun setTimeZone(id: String?) {
        zone = if (id.isNullOrBlank()) {
            DEFAULT_ZONE
        } else {
            // TimeZone.getTimeZone returns GMT for an unrecognized id, so a misspelt id switches
            // to GMT, not to the default.
            TimeZone.getTimeZone(id)
        }
    }

    fun getTimeZone(): String = zone.id

    fun resetTimeZone() {
        zone = DEFAULT_ZONE
    }

    /* ======================== 时间日期 ======================== */

    fun getNowString(): String =
        newDateFormat(null).format(Date())

    fun getNowDate(): Date =
        Date()

    fun millisToString(millis: Long): String =
        newDateFormat(null).format(Date(millis))

    fun dateToString(date: Date?): String? =
        date?.let { newDateFormat(null).format(it) }

    fun stringToMillis(time: String?): Long =
        stringToMillis(time, null)

    fun stringToDate(time: String?): Date? =
        stringToDate(time, null)

    /* ======================== 时间跨度 ======================== */

    fun getTimeSpan(
        millisBegin: Long,
        millisEnd: Long
    ): String {

        // Truncates to whole seconds, so any difference under 1000 ms becomes 0.
        val diff =
            abs(millisEnd - millisBegin) / 1000

        // Worked: 90061 s gives 1天1小时1分1秒, and 3600 s gives only 1小时 because zero parts are
        // skipped.
        val day = diff / (24 * 3600)
        val hour = (diff % (24 * 3600)) / 3600
        val min = (diff % 3600) / 60
        val sec = diff % 60

        return buildString {
            if (day > 0) append("${day}天")
            if (hour > 0) append("${hour}小时")
            if (min > 0) append("${min}分")
            // isEmpty() ensures at least "0秒" when every part is zero.
            if (sec > 0 || isEmpty()) append("${sec}秒")
        }
    }

    /**
     * Truncates toward zero, e.g. 119999 ms gives 1.
     */
    fun getMinutesBetween(a: Long, b: Long): Long =
        abs(a - b) / 60_000

    fun getSecondsBetween(a: Long, b: Long): Long =
        abs(a - b) / 1_000

    fun millisToTimeSpan(durationMillis: Long): String {

        // Has no day part, so hours can pass 24: 90000000 ms gives 25小时.
        var t = durationMillis / 1000

        val hour = t / 3600
        t %= 3600

        val minute = t / 60
        val sec = t % 60

        return buildString {
            if (hour > 0) append("${hour}小时")
            if (minute > 0) append("${minute}分")
            if (sec > 0 || isEmpty()) append("${sec}秒")
        }
    }

    /* ======================== 扩展能力 ======================== */

    fun isToday(millis: Long): Boolean =
        isSameDay(millis, System.currentTimeMillis())

    fun isToday(date: Date?): Boolean =
        date?.let { isSameDay(it.time, System.currentTimeMillis()) } ?: false

    fun isToday(time: String?): Boolean =
        isToday(time, null)

    fun isNowInTimeRange(start: String?, end: String?): Boolean {

        // 1. 参数校验
        if (start.isNullOrBlank() || end.isNullOrBlank()) return false

        val startParts = start.split(":")
        val endParts = end.split(":")
        // Requires exactly one colon, so "9:30:00" is rejected; hours and minutes only need to
        // parse as Int and are not range-checked.
        if (startParts.size != 2 || endParts.size != 2) return false

        val startH = startParts[0].toIntOrNull() ?: return false
        val startM = startParts[1].toIntOrNull() ?: return false
        val endH = endParts[0].toIntOrNull() ?: return false
        val endM = endParts[1].toIntOrNull() ?: return false

        // 2. 转换为分钟数（0 ~ 1440）
        val startMinutes = startH * 60 + startM
        val endMinutes = endH * 60 + endM
        // Reads the current hour and minute in the shared zone.
        val nowMinutes =
            zone.let { tz ->
                Calendar.getInstance(tz).let {
                    it.get(Calendar.HOUR_OF_DAY) * 60 +
                            it.get(Calendar.MINUTE)
                }
            }

        // 3. 判断是否跨天
        return if (startMinutes <= endMinutes) {
            // 同一天时间段 09:00 ~ 18:00
            nowMinutes in startMinutes..endMinutes
        } else {
            // 跨天时间段 20:00 ~ 06:00
            nowMinutes >= startMinutes || nowMinutes <= endMinutes
        }
    }

   /* =========================================================
    * 私有方法
    * ========================================================= */
    /**
     * 判断是否同一天
     */
    private fun isSameDay(a: Long, b: Long): Boolean {
        // Same day means equal YEAR and DAY_OF_YEAR in the shared zone, so two instants can be the
        // same day in one zone and different days in another.
        val d1 = Calendar.getInstance(zone).apply { timeInMillis = a }
        val d2 = Calendar.getInstance(zone).apply { timeInMillis = b }

        return d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR) &&
                d1.get(Calendar.DAY_OF_YEAR) == d2.get(Calendar.DAY_OF_YEAR)
    }

    private fun newDateFormat(pattern: String?): SimpleDateFormat =
        SimpleDateFormat(
            pattern ?: DEFAULT_PATTERN,
            Locale.US
        ).apply {
            // Setting the zone on each new formatter is what ties every format and parse to the
            // current shared zone.
            timeZone = zone
        }


    /* =========================================================
    * 重载方法（用于特殊格式解析）
    * ========================================================= */

    /**
     * 将格式化的时间字符串转换为毫秒时间戳
     *
     * 示例：
     * "2026-01-05 12:00:00", "yyyy-MM-dd HH:mm:ss" -> 1767585600000
     *
     * @param time   时间字符串
     * @param format 时间格式
     * @return 转换失败或参数非法返回 0
     */
    fun stringToMillis(time: String?, format: String?): Long {
        if (time.isNullOrBlank()) return 0L
        return try {
            // SimpleDateFormat is lenient by default, so an overflowing field such as month 13
            // rolls over instead of failing, and parse(String) may stop before the end of the text
            // and ignore what follows; an invalid pattern throws IllegalArgumentException, which
            // this catch does not handle.
            newDateFormat(format).parse(time)?.time ?: 0L
        } catch (e: ParseException) {
            0L
        }
    }

    /**
     * 将格式化的时间字符串转换为 Date 对象
     *
     * 示例：
     * "2026-01-05 12:00:00", "yyyy-MM-dd HH:mm:ss"
     * "2026/01/05", "yyyy/MM/dd"
     *
     * @param time   时间字符串
     * @param format 时间格式（null 使用默认）
     * @return 转换失败或参数非法返回 null
     */
    fun stringToDate(time: String?, format: String?): Date? {
        if (time.isNullOrBlank()) return null
        return try {
            newDateFormat(format).parse(time)
        } catch (e: ParseException) {
            null
        }
    }


    fun isToday(time: String?, format: String?): Boolean {
        // Blank or unparsable text gives null here and therefore false.
        val date = stringToDate(time, format) ?: return false
        return isSameDay(date.time, System.currentTimeMillis())
    }


    fun getNowString(format: String?): String {
        return newDateFormat(format).format(Date())
    }

    fun dateToString(date: Date?, format: String?): String? {
        return date?.let { newDateFormat(format).format(it) }
    }

    fun millisToString(millis: Long, format: String?): String {
        return newDateFormat(format).format(Date(millis))
    }


}
