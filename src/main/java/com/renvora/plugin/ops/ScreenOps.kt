/*
 * Reads display sizes and system screen settings, changes a window's full-screen and orientation
 * state, and captures the device screen as a Bitmap. snapShot tries ScrcpyScreenshotHelper first
 * and falls back to screencap. On rooted devices screencap runs through RootShellHelper into a
 * temp PNG; otherwise it runs as a plain process and its stdout is read. Both decoded bitmaps then
 * pass through cropBitmap. Every Context-dependent member goes through requireContext, so
 * setContext or UtilsMain must be initialised first. Capture and settings failures become null, -1
 * or false, while screenShot throws on a null activity.
 */
package com.renvora.plugin.ops

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.WindowManager
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.DeviceUtils
import com.renvora.plugin.UtilsMain
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 操作系统屏幕的工具类。
 */
object ScreenOps {

    /**
     * 是否支持导航栏
     */
    val isSupportNavBar: Boolean
        get() {
            val windowManager = requireContext()
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val defaultDisplay = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            defaultDisplay.getMetrics(outMetrics)
            val realSize = Point()
            defaultDisplay.getRealSize(realSize)
            // getMetrics leaves out areas such as the navigation bar but getRealSize does not, so
            // any shortfall on either axis counts as a nav bar; for example, a real height of 2400
            // against a metrics height of 2256 gives true.
            return realSize.y > outMetrics.heightPixels || realSize.x > outMetrics.widthPixels
        }

    /**
     * 判断设备是否已锁屏
     */
    val isLock: Boolean
        get() {
            // The keyguard tells the lock, whether the screen is on or off.
            val keyguardManager = requireContext()
                .getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            //true#设备已锁屏，false#设备没锁屏
            return keyguardManager.isKeyguardLocked
        }

    /** 通过 scrcpy 截图；获取失败时返回 null */
    fun snapShotByScrcpy(left: Int, top: Int, right: Int, bottom: Int): Bitmap? {
        // Any exception from the scrcpy helper or from cropping is logged and turned into null, so
        // snapShot can still fall through to screencap.
        return try {
            val bitmap = ScrcpyScreenshotHelper.captureBitmap(requireContext()) ?: return null
            cropBitmap(bitmap, left, top, right, bottom)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "snapShotByScrcpy failed: ${e.message}", e)
            null
        }
    }

    /** screencap 兜底通道 */
    fun snapShotByShell(left: Int, top: Int, right: Int, bottom: Int): Bitmap? {
        return try {
            // Rooted devices capture into a temp file through a root shell; other devices read
            // screencap's standard output directly.
            val png = if (DeviceUtils.isDeviceRooted()) captureByRootShell() else captureByPlainShell()
            if (png == null) return null
            // An empty array is treated as a failure like null, but is logged here before
            // returning.
            if (png.isEmpty()) {
                android.util.Log.w(TAG, "screencap failed, bytes=0")
                return null
            }
            // decodeByteArray gives null for bytes it cannot decode, and that null is passed
            // straight on.
            val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size) ?: return null
            cropBitmap(bitmap, left, top, right, bottom)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "snapShotByShell failed: ${e.message}", e)
            null
        }
    }

    /**
     * 优先通过 scrcpy 截取系统屏幕，失败时自动降级到 screencap。
     */
    fun snapShot(left: Int, top: Int, right: Int, bottom: Int): Bitmap? {
        // 优先使用 scrcpy 通道
        val bitmap = snapShotByScrcpy(left, top, right, bottom)
        // Any non-null result, cropped or not, ends the chain; only null triggers the screencap
        // fallback.
        if (bitmap != null) return bitmap
        // 降级到 screencap 兜底
        android.util.Log.w(TAG, "snapShot: scrcpy failed, fallback to screencap")
        return snapShotByShell(left, top, right, bottom)
    }

    private fun captureByPlainShell(): ByteArray? {
        // "screencap -p" writes a PNG to standard output, which is copied here in chunks of 8192
        // bytes.
        val process = Runtime.getRuntime().exec(arrayOf("screencap", "-p"))
        val output = ByteArrayOutputStream()
        process.inputStream.use { input ->
            val buffer = ByteArray(8192)
            var len = input.read(buffer)
            while (len > 0) {
                output.write(buffer, 0, len)
                len = input.read(buffer)
            }
        }
        // The exit code is awaited only after stdout is fully drained, because a process blocked
        // on a full pipe would otherwise never exit.
        val exitCode = process.waitFor()
        val bytes = output.toByteArray()
        // A non-zero exit or empty output both count as failure and yield null.
        if (exitCode != 0 || bytes.isEmpty()) {
            android.util.Log.w(TAG, "plain screencap failed, exit=$exitCode, bytes=${bytes.size}")
            return null
        }
        return bytes
    }

    private fun captureByRootShell(): ByteArray? {
        // The thread id in the file name keeps captures running on different threads from writing
        // to the same file.
        val tempFile = File(requireContext().cacheDir, "xfx-screencap-${Thread.currentThread().id}.png")
        return try {
            val path = tempFile.absolutePath
            // The stale file is removed first so the checks below reflect only this run, and chmod
            // 644 lets the app read a file the root shell created; every path is wrapped by
            // shellQuote.
            val cmd = "rm -f ${shellQuote(path)}; screencap -p ${shellQuote(path)}; chmod 644 ${shellQuote(path)}"
            val result = RootShellHelper.exec(cmd, 8_000L)
            if (result.code != 0 || !tempFile.exists() || tempFile.length() <= 0L) {
                android.util.Log.w(TAG, "root screencap failed, exit=${result.code}, output=${result.output.trim()}")
                return null
            }
            tempFile.readBytes()
        } finally {
            // The temp file is deleted on every path, including the early return and exceptions.
            tempFile.delete()
        }
    }

    private fun cropBitmap(bitmap: Bitmap, left: Int, top: Int, right: Int, bottom: Int): Bitmap {
        // All-zero bounds mean no crop, and the input is returned unchanged.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) return bitmap
        // Negative or inverted bounds also return the whole bitmap instead of failing.
        if (left < 0 || top < 0 || right <= left || bottom <= top) return bitmap
        // Clamping keeps at least one pixel; for example, a 1080x2400 bitmap with bounds (100,
        // 200, 5000, 2600) becomes left 100, top 200, right 1080, bottom 2400, a 980x2200 crop.
        val safeLeft = left.coerceIn(0, bitmap.width - 1)
        val safeTop = top.coerceIn(0, bitmap.height - 1)
        val safeRight = right.coerceIn(safeLeft + 1, bitmap.width)
        val safeBottom = bottom.coerceIn(safeTop + 1, bitmap.height)
        val width = safeRight - safeLeft
        val height = safeBottom - safeTop
        // When clamping leaves the full area, no new bitmap is allocated.
        if (safeLeft == 0 && safeTop == 0 && width == bitmap.width && height == bitmap.height) return bitmap
        return try {
            val cropped = Bitmap.createBitmap(bitmap, safeLeft, safeTop, width, height)
            // The source is recycled once a distinct crop exists, so callers must not reuse the
            // bitmap they passed in; on an exception the original is returned without being
            // recycled.
            if (cropped != bitmap && !bitmap.isRecycled) bitmap.recycle()
            cropped
        } catch (e: Exception) {
            android.util.Log.e(TAG, "cropBitmap failed: ${e.message}", e)
            bitmap
        }
    }

    private fun shellQuote(value: String): String {
        // The value is wrapped in single quotes and each embedded quote becomes '\'' (close,
        // escaped quote, reopen); for example, a'b becomes 'a'\''b'.
        return "'${value.replace("'", "'\\''")}'"
    }

    /**
     * 获取 status bar height(单位：px)
     */
    val statusBarHeight: Int
        get() = BarUtils.getStatusBarHeight()

    /**
     * 获取 action bar 高度(单位：px)
     */
    val actionBarHeight: Int
        get() {
            val ctx = requireContext()
            var actionBarHeight = 0
            val tv = TypedValue()
            // resolveAttribute returns false when the theme has no actionBarSize, and the height
            // then stays 0.
            if (ctx.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, ctx.resources.displayMetrics)
            }
            return actionBarHeight
        }

    /**
     * 获取 nav bar height(单位：px)
     */
    val navBarHeight: Int
        get() = BarUtils.getNavBarHeight()

    /**
     * 获取屏幕宽度(单位：px)
     */
    val screenWidth: Int
        get() {
            val point = Point()
            // getRealSize includes system decoration areas, unlike the app* properties that read
            // DisplayMetrics.
            display.getRealSize(point)
            return point.x
        }

    /**
     * 获取屏幕高度(单位：px)
     */
    val screenHeight: Int
        get() {
            val point = Point()
            display.getRealSize(point)
            return point.y
        }

    /**
     * 获取应用屏幕宽度(单位：px)
     */
    val appScreenWidth: Int
        get() = displayMetrics.widthPixels

    /**
     * 获取应用屏幕高度(单位：px)
     */
    val appScreenHeight: Int
        get() = displayMetrics.heightPixels

    /**
     * 获取屏幕像素密度
     */
    val density: Float
        get() = displayMetrics.density

    /**
     * 获取屏幕缩放密度 DPI
     */
    val densityDpi: Int
        get() = displayMetrics.densityDpi

    /**
     * 获取屏幕物理像素 X 轴密度
     */
    val xDpi: Float
        get() = displayMetrics.xdpi

    /**
     * 获取屏幕物理像素 Y 轴密度
     */
    val yDpi: Float
        get() = displayMetrics.ydpi

    /**
     * 获取屏幕亮度，范围是：0-255，-1 表示获取失败。
     */
    val brightness: Int
        get() {
            var value = -1
            val ctx = requireContext()
            try {
                value = Settings.System.getInt(ctx.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
                // A stored value outside 0-255 is clamped into that range, and any exception
                // leaves -1.
                value = value.coerceIn(0, 255)

            } catch (e: Exception) {

            }
            return value
        }

    /**
     * 获取当前是否使用系统默认的屏幕亮度自动调节模式。0：手动模式、1：自动模式。
     */
    val isAutoBrightnessEnabled: Boolean
        get() {
            var value = 0
            val ctx = requireContext()
            try {
                // The MANUAL default applies when the setting is absent, so only an explicit
                // automatic value gives true.
                value = Settings.System.getInt(
                    ctx.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )
            } catch (e: Exception) {

            }
            return value == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        }

    /**
     * 获取屏幕休眠时间。单位：ms，-1 表示获取失败。
     */
    val sleepDuration: Int
        get() {
            var value = -1
            val ctx = requireContext()
            try {
                value = Settings.System.getInt(ctx.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
            } catch (e: Exception) {

            }
            // The stored timeout is returned as is; a failed read leaves -1.
            return value
        }

    /**
     * 获取 [activity] 旋转角度
     *
     * @param activity activity
     * @return [Surface.ROTATION_0] 或 [Surface.ROTATION_90] 或 [Surface.ROTATION_180] 或 [Surface.ROTATION_270]
     */
    fun getRotation(activity: Activity?): Int {
        // A null anywhere in the chain, including a null activity, gives ROTATION_0.
        return activity?.windowManager?.defaultDisplay?.rotation ?: Surface.ROTATION_0
    }

    /**
     * 是否为全面屏
     *
     * @param activity activity
     * @return `true`: 是<br></br>`false`: 否
     */
    fun isFullScreen(activity: Activity?): Boolean {
        return (activity?.window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
    }

    /**
     * 是否是横屏
     *
     * @return `true`: 是<br></br>`false`: 否
     */
    val isLandscape: Boolean
        get() {
            val ctx = requireContext()
            return ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        }

    /**
     * 是否是竖屏
     *
     * @return `true`: 是<br></br>`false`: 否
     */
    val isPortrait: Boolean
        get() {
            val ctx = requireContext()
            return ctx.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        }

    /**
     * 设置全面屏
     *
     * @param activity activity
     */
    fun setFullScreen(activity: Activity?) {
        // Both the window flag and the decor view's system UI flags are set, and IMMERSIVE_STICKY
        // lets the bars reappear briefly on a swipe; a null activity or window does nothing.
        activity?.window?.also {
            it.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * 设置非全面屏
     *
     * @param activity activity
     */
    fun setNonFullScreen(activity: Activity?) {
        activity?.window?.also {
            it.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // SYSTEM_UI_FLAG_VISIBLE replaces every flag that setFullScreen put on the decor view.
            it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * 切换是否为全面屏
     *
     * 如果是全面屏则设置为非全面屏，否则设置为全面屏
     *
     * @param activity activity
     */
    fun toggleFullScreen(activity: Activity?) {
        // The choice depends only on FLAG_FULLSCREEN in the window attributes, not on the decor
        // view's system UI flags.
        if (isFullScreen(activity)) {
            setNonFullScreen(activity)
        } else {
            setFullScreen(activity)
        }
    }

    /**
     * 设置屏幕为横屏
     *
     * @param activity activity
     */
    fun setLandscape(activity: Activity?) {
        // A null activity makes this a no-op, and the same holds for setPortrait.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /**
     * 设置屏幕为竖屏
     *
     * @param activity activity
     */
    fun setPortrait(activity: Activity?) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * 判断 scrcpy 是否已就绪
     */
    val isScrcpyReady: Boolean
        get() = try {
            // Any exception, including a missing Context, is reported as not ready.
            ScrcpyScreenshotHelper.isServerReady(requireContext())
        } catch (e: Exception) { false }

    /**
     * 设置屏幕亮度。需要 WRITE_SETTINGS 权限。
     */
    fun setBrightness(value: Int): Boolean {
        var isSuccess = false
        val ctx = requireContext()
        // Out-of-range values are clamped, so 300 becomes 255 and -5 becomes 0; the result is
        // putInt's return value, and an exception leaves false.
        val targetValue = value.coerceIn(0, 255)
        try {
            isSuccess =
                Settings.System.putInt(ctx.contentResolver, Settings.System.SCREEN_BRIGHTNESS, targetValue)
        } catch (e: Exception) {

        }
        return isSuccess
    }

    /**
     * 设置屏幕休眠时间。单位：ms。
     */
    fun setSleepDuration(value: Int) {
        val ctx = requireContext()
        try {
            // The value is written unclamped, and a failure is only printed.
            Settings.System.putInt(ctx.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun screenShot(activity: Activity?, isDeleteStatusBar: Boolean): Bitmap {
        // Unlike the other Activity helpers, this one throws IllegalArgumentException when there
        // is no activity or window.
        val decorView = activity?.window?.decorView?.rootView ?: throw IllegalArgumentException("Activity 不能为空")
        decorView.isDrawingCacheEnabled = true
        // The root view's drawing cache is built for the copy and disabled again afterwards so the
        // cache is not kept.
        decorView.buildDrawingCache()
        val cache = decorView.drawingCache
        val top = if (isDeleteStatusBar) statusBarHeight else 0
        // When asked, statusBarHeight pixels are cut from the top; for example, a 1080x2400 cache
        // with a 63 px status bar gives 1080x2337, starting at y = 63.
        val bmp = Bitmap.createBitmap(cache, 0, top, cache.width, cache.height - top)
        decorView.isDrawingCacheEnabled = false
        return bmp
    }

    /**
     * 显示窗体截屏
     *
     * @param activity activity
     * @return bitmap
     */
    fun screenShot(activity: Activity?): Bitmap {
        return screenShot(activity, false)
    }

    /**
     * Marked volatile so a Context set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var providedContext: Context? = null

    /**
     * 注入 Context，未注入时使用 [UtilsMain] 中的 Context。
     */
    fun setContext(context: Context) {
        // Only the application context is kept, so this singleton holds no Activity.
        providedContext = context.applicationContext
    }

    /**
     * runCatching turns any failure from UtilsMain into null, so the only error raised here is the
     * IllegalStateException below.
     */
    private fun requireContext(): Context =
        providedContext ?: runCatching { UtilsMain.requireContext() }.getOrNull()
            ?: throw IllegalStateException("未设置 Context，请先调用 ScreenOps.setContext(context) 或 UtilsMain.init(context)")

    /**
     * A new DisplayMetrics is filled on each access, so every app size and density property
     * reflects the current display rather than a cached copy.
     */
    private val displayMetrics: DisplayMetrics
        get() {
            val wm = requireContext()
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            return dm
        }

    /**
     * The default display whose real size feeds screenWidth and screenHeight.
     */
    private val display: Display
        get() {
            val wm = requireContext()
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
            return wm.defaultDisplay
        }

    private const val TAG = "ScreenOps"
}
