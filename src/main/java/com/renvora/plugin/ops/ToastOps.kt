/*
 * Shows a single toast-like overlay window and removes it after a delay or on request. The style
 * helpers fill in colors, sizes and placement, then call showToasty. showToasty checks its inputs,
 * resolves a Context, posts the window work to the main looper and returns at once. The layout,
 * window manager, params, handler and auto-close runnable are shared state: each new toast first
 * tears down the old values, and close() clears them again. Results go to lastErrorCode and
 * lastErrorMsg, so callers must read those later to learn whether a posted show succeeded.
 */
package com.renvora.plugin.ops

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renvora.plugin.UtilsMain

/**
 * Toast 操作与相关功能
 */
object ToastOps {
    /** 无错误 */
    const val ERR_OK = 0

    /** 参数错误 */
    const val ERR_INVALID_PARAM = -1

    /** 上下文缺失 */
    const val ERR_NO_CONTEXT = -2

    /** 添加视图失败 */
    const val ERR_ADD_VIEW_FAILED = -3

    // 全局变量
    @Volatile
    private var providedContext: Context? = null

    /**
     * These fields hold the one live overlay and its pending auto-close. The code here reads and
     * writes them only inside blocks posted to the main looper.
     */
    private var toastRunnable: Runnable? = null
    private var toastHandler: Handler? = null
    private var toastWindowManager: WindowManager? = null
    private var toastLayout: LinearLayout? = null
    private var toastLayoutParams: WindowManager.LayoutParams? = null

    /**
     * Prefers the Context from setContext, then falls back to UtilsMain. A failing fallback
     * becomes an IllegalStateException, which showToasty turns into ERR_NO_CONTEXT.
     */
    private fun requireContext(): Context {
        providedContext?.let { return it }
        return runCatching { UtilsMain.requireContext() }.getOrElse {
            throw IllegalStateException("ToastOps 未設置 Context，請先調用 setContext 或 UtilsMain.init")
        }
    }

    /**
     * Sends every window operation here to the main thread, where Android views and WindowManager
     * must be used.
     */
    private fun runOnUi(block: () -> Unit) {
        ThreadOps.runOnUiThread { block() }
    }

    // ===== Error state (global) & codes =====
    @Volatile
    var lastErrorCode: Int = ERR_OK
        private set

    @Volatile
    var lastErrorMsg: String? = null
        private set

    /**
     * Writes the code and message together, and a success call passes null so an earlier failure's
     * message does not linger. Both fields are volatile because the main thread writes them while
     * caller threads read them.
     */
    private fun setError(code: Int, msg: String?) {
        lastErrorCode = code
        lastErrorMsg = msg
    }

    /** 上，中，下 */
    const val TOAST_GRAVITY_TOP = 0

    /**
     * Any value other than TOP or CENTER, including unknown ints, takes the bottom branch in
     * showToasty.
     */
    const val TOAST_GRAVITY_CENTER = 1
    const val TOAST_GRAVITY_BOTTOM = 2

    /** Toast 顯示函數 */
    private fun showToasty(
        message: String?,
        duration: Long,
        gravityInt: Int,
        textColor: Int,
        textSize: Float,
        backgroundColor: Int,
        padding: Int,
        margin: Int,
        iconResId: Int?,
        tintColor: Int?
    ): Int {
        // 入参检查 -> -1
        if (message.isNullOrEmpty() || duration <= 0) {
            // Null or empty text and zero or negative durations are rejected synchronously, before
            // any main-thread work is posted.
            setError(ERR_INVALID_PARAM, "message 或 duration 非法")
            return ERR_INVALID_PARAM
        }

        // Context 缺失 -> -2
        val ctx = try {
            requireContext()
        } catch (e: Exception) {
            setError(ERR_NO_CONTEXT, e.message)
            return ERR_NO_CONTEXT
        }

        // This call's result so far, so the return below is not an earlier call's code.
        setError(ERR_OK, null)
        // 不阻塞调用线程，在主线程执行
        runOnUi {
            // This post runs the window work on a later turn of the main looper, not inside the
            // current call.
            Handler(Looper.getMainLooper()).post {
                try {
                    // 缺少懸浮窗權限僅記錄警告，不中斷
                    if (!Settings.canDrawOverlays(ctx))
                        // A missing overlay permission only records a message and keeps ERR_OK.
                        // addView below is still tried, and if it fails it reports
                        // ERR_ADD_VIEW_FAILED.
                        setError(ERR_OK, "缺少懸浮窗權限，可能無法顯示")

                    // 關閉之前可能存在的
                    toastRunnable?.let { toastHandler?.removeCallbacks(it) }
                    // The earlier pending runnable is removed first, because its close() would
                    // otherwise fire during this toast and take the new overlay down early. Errors
                    // from removeView are swallowed because the old view may already be detached.
                    toastLayout?.let { v ->
                        try { toastWindowManager?.removeView(v) } catch (_: Exception) {}
                    }
                    // All shared fields are cleared before rebuilding, so a failure further down
                    // leaves no reference to the previous overlay.
                    toastLayout = null
                    toastWindowManager = null
                    toastLayoutParams = null
                    toastHandler = null
                    toastRunnable = null

                    toastWindowManager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val windowManager = toastWindowManager ?: run {
                        setError(ERR_ADD_VIEW_FAILED, "WindowManager is null")
                        return@post
                    }

                    val dm: DisplayMetrics = ctx.resources.displayMetrics
                    // The screen size in pixels is used both to cap the measured width and to
                    // compute the window offsets.
                    val screenWidth = dm.widthPixels
                    val screenHeight = dm.heightPixels

                    // 訊息文字
                    val textView = TextView(ctx).apply {
                        text = message
                        setTextColor(textColor)
                        this.textSize = textSize
                        // padding is in pixels, while textSize goes through TextView's sp-based
                        // setter.
                        setPadding(padding, padding, padding, padding)
                        gravity = Gravity.CENTER
                        isSingleLine = false
                        // Text wraps to at most five lines, with an ellipsis at the end of the
                        // fifth.
                        maxLines = 5
                        ellipsize = TextUtils.TruncateAt.END
                    }

                    // 容器
                    val container = LinearLayout(ctx).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        background = GradientDrawable().apply {
                            setColor(backgroundColor)
                            cornerRadius = 12f
                        }
                        elevation = 8f
                    }

                    // 可選圖示，載入失敗時略過
                    if (iconResId != null) {
                        // getDrawable throws for an unknown id, and runCatching turns that into
                        // null, so the toast then shows text only.
                        runCatching { ctx.getDrawable(iconResId) }.getOrNull()?.let { drawable ->
                            if (tintColor != null) {
                                // BlendModeColorFilter needs API 29. Older releases use the
                                // PorterDuff form, which has the same SRC_IN effect of recoloring
                                // the icon's opaque pixels to tintColor.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    drawable.colorFilter = BlendModeColorFilter(tintColor, BlendMode.SRC_IN)
                                } else {
                                    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
                                }
                            }
                            val iconView = ImageView(ctx).apply {
                                setImageDrawable(drawable)
                                // The icon is a square twice the padding. With padding 16 it is 32
                                // by 32 px, with 8 px margins on each side.
                                layoutParams = LinearLayout.LayoutParams(padding * 2, padding * 2).apply {
                                    setMargins(padding / 2, padding / 2, padding / 2, padding / 2)
                                }
                            }
                            container.addView(iconView)
                        }
                    }

                    container.addView(textView)
                    // The layout is stored before addView so close() can find it; it is cleared
                    // again below if adding fails.
                    toastLayout = container

                    val layout = toastLayout ?: return@post
                    // The width may grow up to the screen minus both margins, and the height is
                    // unbounded. For example, on a 1080 px screen with margin 50, the text wraps
                    // within 980 px.
                    layout.measure(
                        View.MeasureSpec.makeMeasureSpec(screenWidth - margin * 2, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    val toastHeight = layout.measuredHeight
                    val toastWidth = layout.measuredWidth

                    // Offsets count from the top-left corner. Bottom example: screen 1080 by 2340,
                    // toast 400 by 100, margin 50 gives x = (1080 - 400) / 2 = 340 and y = 2340 -
                    // 100 - 50 = 2190.
                    val (x, y) = when (gravityInt) {
                        TOAST_GRAVITY_TOP -> (screenWidth - toastWidth) / 2 to margin
                        TOAST_GRAVITY_CENTER -> (screenWidth - toastWidth) / 2 to (screenHeight - toastHeight) / 2
                        else -> (screenWidth - toastWidth) / 2 to (screenHeight - toastHeight - margin)
                    }

                    toastLayoutParams = WindowManager.LayoutParams().apply {
                        // An overlay type is needed to draw above other apps' windows.
                        // TYPE_APPLICATION_OVERLAY is used from API 26 on, TYPE_PHONE before it.
                        type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        else WindowManager.LayoutParams.TYPE_PHONE
                        flags =
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        format = PixelFormat.TRANSLUCENT
                        this.x = x
                        this.y = y
                        width = WindowManager.LayoutParams.WRAP_CONTENT
                        height = WindowManager.LayoutParams.WRAP_CONTENT
                        // TOP or START makes x and y absolute offsets from the top-left corner.
                        gravity = Gravity.TOP or Gravity.START
                    }

                    try {
                        // addView can throw, for example without overlay permission. The shared
                        // fields are then reset, so close() finds nothing stale to remove.
                        windowManager.addView(layout, toastLayoutParams)
                    } catch (e: Exception) {
                        setError(ERR_ADD_VIEW_FAILED, e.message)
                        // 清理状态并返回
                        toastLayout = null
                        toastWindowManager = null
                        toastLayoutParams = null
                        return@post
                    }

                    // 定时关闭
                    toastHandler = Handler(Looper.getMainLooper())
                    // The timer calls close(), which posts its own cleanup, so removal happens one
                    // looper turn after the delay.
                    toastRunnable = Runnable { close() }
                    toastHandler?.postDelayed(toastRunnable!!, duration)

                    // Reached only after the view is attached and the auto-close is scheduled.
                    setError(ERR_OK, null)
                } catch (e: Exception) {
                    // Any other exception while building the views is also reported as
                    // ERR_ADD_VIEW_FAILED.
                    setError(ERR_ADD_VIEW_FAILED, e.message)
                }
            }
        }

        // 立即返回，实际结果异步写入 lastErrorCode
        return lastErrorCode
    }

    /** 關閉 Toast */
    fun close(): Int {
        // Cancels the pending auto-close, detaches the view and clears all shared fields. With no
        // toast showing, each step finds null, and only ERR_OK is written.
        runOnUi {
            Handler(Looper.getMainLooper()).post {
                try {
                    toastRunnable?.let { toastHandler?.removeCallbacks(it) }
                    toastRunnable = null
                    toastHandler = null

                    // Only IllegalArgumentException is swallowed here, which WindowManager throws
                    // for a view that is not attached.
                    toastLayout?.let { v ->
                        try { toastWindowManager?.removeView(v) } catch (_: IllegalArgumentException) {}
                    }
                    toastLayout = null
                    toastWindowManager = null
                    toastLayoutParams = null

                    setError(ERR_OK, null)
                } catch (e: Exception) {
                    setError(ERR_ADD_VIEW_FAILED, e.message)
                }
            }
        }
        // Returns before the posted cleanup runs, so this is the value lastErrorCode held
        // beforehand.
        return lastErrorCode
    }

    /** 自訂 Toast */
    fun custom(
        message: String?,
        duration: Long,
        gravityInt: Int,
        backgroundColor: Int,
        textColor: Int,
        textSize: Float,
        padding: Int,
        margin: Int
    ): Int = showToasty(message, duration, gravityInt, textColor, textSize, backgroundColor, padding, margin, null, null)

    /** 成功提示 */
    @JvmOverloads
    fun success(message: String?, duration: Long = 2000): Int =
        showToasty(message, duration, TOAST_GRAVITY_BOTTOM, Color.WHITE, 14f, Color.argb(220, 40, 167, 69), 16, 50, null, null)

    /** 警告提示 */
    @JvmOverloads
    fun warn(message: String?, duration: Long = 2000): Int =
        showToasty(message, duration, TOAST_GRAVITY_BOTTOM, Color.BLACK, 14f, Color.argb(230, 255, 193, 7), 16, 50, null, null)

    /** 錯誤提示 */
    @JvmOverloads
    fun error(message: String?, duration: Long = 2000): Int =
        showToasty(message, duration, TOAST_GRAVITY_BOTTOM, Color.WHITE, 14f, Color.argb(220, 220, 53, 69), 16, 50, null, null)

    /** 信息提示 */
    @JvmOverloads
    fun info(message: String?, duration: Long = 2000): Int =
        showToasty(message, duration, TOAST_GRAVITY_BOTTOM, Color.WHITE, 14f, Color.argb(220, 66, 133, 244), 16, 50, null, null)

    /** 普通提示 */
    @JvmOverloads
    fun normal(message: String?, duration: Long = 2000): Int =
        showToasty(message, duration, TOAST_GRAVITY_BOTTOM, Color.WHITE, 14f, Color.argb(200, 0, 0, 0), 16, 50, null, null)

    /** 帶圖示提示 */
    fun normalWithIcon(
        message: String?,
        duration: Long,
        iconResId: Int,
        tinted: Boolean,
        tintColor: Int
    ): Int = showToasty(
        message,
        duration,
        TOAST_GRAVITY_BOTTOM,
        Color.WHITE,
        14f,
        Color.argb(200, 0, 0, 0),
        16,
        50,
        iconResId,
        if (tinted) tintColor else null
    )

    /** 外部設置 Context */
    fun setContext(context: Context) {
        // Storing the application context keeps this object from holding an Activity. This value
        // takes priority over UtilsMain in requireContext.
        providedContext = context.applicationContext
    }

}
