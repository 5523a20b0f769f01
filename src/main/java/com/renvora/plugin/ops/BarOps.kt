/*
 * Reports system bar geometry: action bar height from the theme, status and navigation bar heights
 * from BarUtils, and whether a navigation bar takes screen space. The two methods that need a
 * Context get it from requireContext, which throws IllegalStateException unless setContext or
 * UtilsMain.init has run first.
 */
package com.renvora.plugin.ops

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowInsets
import android.view.WindowManager
import com.blankj.utilcode.util.BarUtils
import com.renvora.plugin.UtilsMain

/**
 * 状态栏/导航栏工具，需先 setContext 或 UtilsMain.init
 */
object BarOps {

    /**
     * Volatile so a context set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var providedContext: Context? = null

    /** 获取已设置的 Context，未设置时回退到 UtilsMain 的 Context */
    private fun requireContext(): Context {
        providedContext?.let { return it }
        // runCatching swallows any failure from UtilsMain and replaces it with the
        // IllegalStateException below.
        return runCatching { UtilsMain.requireContext() }.getOrNull()
            ?: throw IllegalStateException(
                "未设置 Context，请先调用 BarOps.setContext(context) 或 UtilsMain.init(context)"
            )
    }

    /**
     * 获取 actionBar 高度
     */
    fun getActionBarHeight(): Int {
        val context = requireContext()
        val tv = TypedValue()
        // If the theme lacks actionBarSize, resolveAttribute returns false and the height is 0;
        // otherwise tv.data holds a complex dimension that is converted to pixels.
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
        }
        return 0
    }

    fun getNavBarHeight(): Int {
        return BarUtils.getNavBarHeight()
    }

    /**
     * 获取状态栏高度
     */
    fun getStatusBarHeight(): Int {
        return BarUtils.getStatusBarHeight()
    }

    /**
     * 判断是否支持导航栏
     */
    fun isSupportNavBar(): Boolean {
        val context = requireContext()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = windowManager.currentWindowMetrics
            val realBounds = windowMetrics.bounds
            val windowInsets = windowMetrics.windowInsets
            val insets = windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()
            )
            // Insets are taken ignoring visibility, and display cutout insets count too, so any
            // nonzero inset gives true; for example, bounds height 2400 with a bottom inset of 126
            // gives h 2274, so the result is true.
            val w = realBounds.width() - insets.left - insets.right
            val h = realBounds.height() - insets.top - insets.bottom
            return if (realBounds.width() <= w && realBounds.height() <= h) {
                false
            } else {
                true
            }
        } else {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val realSize = Point()
            display.getRealSize(realSize)
            val realHeight: Int = realSize.y
            val realWidth: Int = realSize.x
            val displayHeight: Int = outMetrics.heightPixels
            val displayWidth: Int = outMetrics.widthPixels
            // Below Android R the result is true when the real size exceeds the usable size in
            // either dimension, for example 2400 against 2274.
            return if (realHeight <= displayHeight && realWidth <= displayWidth) {
                false
            } else {
                true
            }
        }
    }

    /**
     * 设置 Context
     */
    fun setContext(context: Context) {
        // Keeps the application context, so a passed Activity is not held by this object.
        providedContext = context.applicationContext
    }

}
