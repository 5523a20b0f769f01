/*
 * Delegates number formatting and the DecimalFormat lookup unchanged to UtilCode's NumberUtils,
 * and adds its own random helpers. probabilityTrigger builds on randomInt. random and
 * randomDecimal draw fractional values from Math.random, while integer bounds draw from
 * kotlin.random. The random helpers check their arguments with require, so a max below min or a
 * negative scale throws IllegalArgumentException.
 */
package com.renvora.plugin.ops

import com.blankj.utilcode.util.NumberUtils
import java.text.DecimalFormat
import kotlin.math.pow
import kotlin.random.Random

/**
 * [com.blankj.utilcode.util.NumberUtils] 的格式化封装。
 *
 * 提供数值格式化、[java.text.DecimalFormat] 获取、随机数与概率触发判定。
 */
object NumberOps {

    /** Float 转 Double（委托 NumberUtils）。 */
    fun float2Double(value: Float): Double {
        return NumberUtils.float2Double(value)
    }

    /**
     * 格式化 Float：小数位数。
     */
    fun format(value: Float, scale: Int): String {
        return NumberUtils.format(value, scale)
    }

    /**
     * 格式化 Float：小数位数 + 布尔选项。
     */
    fun format(value: Float, scale: Int, isHalfUp: Boolean): String {
        return NumberUtils.format(value, scale, isHalfUp)
    }

    /**
     * 格式化 Float：两个位数参数 + 布尔选项。
     */
    fun format(value: Float, minIntegerDigits: Int, scale: Int, isHalfUp: Boolean): String {
        return NumberUtils.format(value, minIntegerDigits, scale, isHalfUp)
    }

    /**
     * 格式化 Float：布尔选项 + 小数位数。
     */
    fun format(value: Float, isGrouping: Boolean, scale: Int): String {
        return NumberUtils.format(value, isGrouping, scale)
    }

    /**
     * 格式化 Float：布尔选项 + 小数位数 + 布尔选项。
     */
    fun format(value: Float, isGrouping: Boolean, scale: Int, isHalfUp: Boolean): String {
        return NumberUtils.format(value, isGrouping, scale, isHalfUp)
    }

    /**
     * 格式化 Float：全参数。
     */
    fun format(value: Float, isGrouping: Boolean, minIntegerDigits: Int, scale: Int, isHalfUp: Boolean): String {
        return NumberUtils.format(value, isGrouping, minIntegerDigits, scale, isHalfUp)
    }

    /**
     * Double 格式化：对应的 Double 重载。
     */
    fun format(value: Double, scale: Int): String {
        return NumberUtils.format(value, scale)
    }

    fun format(value: Double, scale: Int, isHalfUp: Boolean): String {
        return NumberUtils.format(value, scale, isHalfUp)
    }

    fun format(value: Double, minIntegerDigits: Int, scale: Int, isHalfUp: Boolean): String {
        return NumberUtils.format(value, minIntegerDigits, scale, isHalfUp)
    }

    fun format(value: Double, isGrouping: Boolean, scale: Int): String {
        return NumberUtils.format(value, isGrouping, scale)
    }

    fun format(value: Double, isGrouping: Boolean, scale: Int, isHalfUp: Boolean): String {
        return NumberUtils.format(value, isGrouping, scale, isHalfUp)
    }

    fun format(value: Double, isGrouping: Boolean, minIntegerDigits: Int, scale: Int, isHalfUp: Boolean): String {
        return NumberUtils.format(value, isGrouping, minIntegerDigits, scale, isHalfUp)
    }

    /**
     * 获取 NumberUtils 提供的 DecimalFormat。
     */
    fun getSafeDecimalFormat(): DecimalFormat {
        return NumberUtils.getSafeDecimalFormat()
    }

    /**
     * 概率触发判定：给定整数百分比，决策是否触发。
     *
     * 区间边界的语义：
     * - `percent ≤ 0` 恒返回 `false`（从不触发）
     * - `percent ≥ 100` 恒返回 `true`（必定触发）
     * - 中间概率：`[1, 100]` 的均匀整数分布与 `percent` 比较，命中区间 `[1, percent]`
     *
     * @param percent 命中百分比；越界值会被钳制到 `[0, 100]`
     * @return `true` 表示本次应当触发，否则跳过
     */
    fun probabilityTrigger(percent: Int): Boolean {
        // Clamping makes -5 behave like 0 and 150 like 100, so after it p <= 0 matches only 0.
        // Example with percent 30: randomInt(1, 100) is uniform over 100 values, and the 30 values
        // 1..30 pass, a 30% hit rate.
        val p = percent.coerceIn(0, 100)
        if (p <= 0) return false
        if (p >= 100) return true
        return randomInt(1, 100) <= p
    }

    /**
     * 生成 `Number` 类型随机值。
     * 当区间边界皆为整数时返回 `Int` / `Long`（按 [Int.MIN_VALUE]..[Int.MAX_VALUE]
     * 与 [Long.MIN_VALUE]..[Long.MAX_VALUE] 正常限定判断），否则返回保留 [scale] 位小数的 `Double`。
     *
     * @param min 最小值（包含）
     * @param max 最大值（包含）
     * @param scale 结果保留的小数位数（仅浮点结果生效）
     * @return [Number]（Int/Long/Double 三者之一）
     */
    @JvmOverloads
    fun random(min: Double, max: Double, scale: Int = 2): Number {
        require(max >= min) { "max must be >= min" }
        require(scale >= 0) { "decimals must >= 0" }

        // Two whole-number bounds select the integer path: random(1.0, 3.0) draws
        // Random.nextLong(1, 4), giving 1, 2 or 3, and returns it as an Int because it fits. A
        // bound of 2.5 on either side selects the decimal path instead.
        val isIntRange = (min % 1 == 0.0) && (max % 1 == 0.0)
        return if (isIntRange) {
            val minLong = min.toLong()
            val maxLong = max.toLong()
            // The upper bound of nextLong is exclusive, hence maxLong + 1; equal bounds return the
            // single value without drawing.
            val res = if (minLong == maxLong) minLong else Random.nextLong(minLong, maxLong + 1)
            if (res in Int.MIN_VALUE..Int.MAX_VALUE) res.toInt() else res
        } else {
            // Math.random() lies in [0, 1), so res never reaches max itself, but rounding can
            // reach it: with min 1.5, max 2.0 and scale 2, a draw of 1.996 rounds to 2.0.
            // kotlin.math.round rounds halves to even.
            val res = Math.random() * (max - min) + min
            val factor = 10.0.pow(scale)
            kotlin.math.round(res * factor) / factor
        }
    }

    /**
     * 随机整数，区间包含 [min, max]。
     */
    fun randomInt(min: Int, max: Int): Int {
        require(max >= min) { "max must be >= min" }
        // Both ends are inclusive, so equal bounds always return min.
        return (min..max).random()
    }

    /**
     * 随机小数，区间包含 [min, max]，保留 [scale] 位小数（[Math.rint] 舍入）。
     */
    fun randomDecimal(min: Double, max: Double, scale: Int): Double {
        require(max >= min) { "max must be >= min" }
        require(scale >= 0) { "decimalPlaces must >= 0" }
        // Works like the decimal branch of random but always returns a Double, even for
        // whole-number bounds: randomDecimal(0.0, 1.0, 1) yields 0.0 to 1.0 in tenths, with 1.0
        // only for draws of about 0.95 or more.
        val n = Math.random() * (max - min) + min
        val p = 10.0.pow(scale)
        return Math.rint(n * p) / p
    }
}
