/*
 * Runs one floating overlay window that shows a scrolling list of styled log lines, plus a
 * separate overlay toast that closes itself, all through mutable state kept in one object. show
 * builds the view tree and the WindowManager.LayoutParams and stores them in floatingLayout,
 * layoutParams and windowManager. Later calls such as setTitle, setProgress, addLog, move and
 * toggleVisibility reach the window only through those fields, so they do nothing before show runs
 * or after close clears them. Position and size can be saved to and read back from a private
 * SharedPreferences file, so a dragged or resized window reopens in the same place. Most mutators
 * hand their work to ThreadOps.runOnUiThread, while getProgress, getState and getLogs block the
 * caller until the main thread answers.
 */
package com.renvora.plugin.ops

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.renvora.plugin.UtilsMain
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 本地悬浮窗日志面板与 Toast 管理。
 * 通过 [addLog] 写入日志，支持拖动、缩放与最小化；未调用 [setContext] 时上下文取自 [UtilsMain]。
 */
@Suppress("MemberVisibilityCanBePrivate", "unused", "UNUSED_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER", "DEPRECATION")
object FloatLog {
    /**
     * Vertical placement of a toast only; showToast always centres the toast horizontally from its
     * measured width.
     */
    enum class ToastGravity {
        TOP,
        CENTER,
        BOTTOM
    }

    /**
     * Mutable style for one log line, read once by addLog when it builds the TextView. Padding
     * applies to all four sides, but margin sets only top and bottom, because addLog fixes the
     * left and right margins at 5; isBold replaces the typeface with DEFAULT_BOLD.
     */
    class LogStyle(
        var textColor: Int = Color.WHITE,
        var textSize: Float = 12f,
        var backgroundColor: Int = Color.TRANSPARENT,
        var padding: Int = 0,
        var margin: Int = 0,
        var typeface: Typeface = Typeface.DEFAULT,
        var isBold: Boolean = false
    ) {
        /**
         * Lets callers pass only colour and size; every other field keeps its default, so there is
         * no background, padding or margin.
         */
        constructor(textColor: Int, textSize: Float) : this(textColor = textColor, textSize = textSize, backgroundColor = Color.TRANSPARENT)

        /**
         * Each with* setter changes this instance and returns it, so calls can be chained as the
         * five-argument addLog does; two lines given the same instance share every change.
         */
        fun withTextColor(textColor: Int) = apply { this.textColor = textColor }
        fun withTextSize(textSize: Float) = apply { this.textSize = textSize }
        fun withBackgroundColor(backgroundColor: Int) = apply { this.backgroundColor = backgroundColor }
        fun withPadding(padding: Int) = apply { this.padding = padding }
        fun withMargin(margin: Int) = apply { this.margin = margin }
        fun withTypeface(typeface: Typeface) = apply { this.typeface = typeface }
        fun withBold(isBold: Boolean) = apply { this.isBold = isBold }
    }

    /**
     * Name of the private preferences file that holds positionX, positionY, windowWidth and
     * windowHeight.
     */
    private const val PREF_NAME = "plugin_config_float_window"

    /**
     * Last raw touch point, shared by the drag and resize listeners; each MOVE turns the gap from
     * it into a delta and then overwrites it.
     */
    private var lastX = 0
    private var lastY = 0
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP by ResizeOnTouchListener; MOVE events resize
     * only while it is true.
     */
    private var isResizing = false

    // 常量
    const val TOAST_GRAVITY_TOP = 0
    /**
     * Integer codes for the showToast overloads that take gravityIndex; any other value falls back
     * to BOTTOM.
     */
    const val TOAST_GRAVITY_CENTER = 1
    const val TOAST_GRAVITY_BOTTOM = 2
    // 定时相关变量
    internal var timerHandler: Handler? = null
    /**
     * Created by initTimer on each show that has a timer, and cleared by close; the runnable
     * reposts itself every second while isTimerRunning holds.
     */
    internal var timerRunnable: Runnable? = null
    /**
     * Wall-clock start in milliseconds, taken by startTimer; each tick shows the current time
     * minus this value.
     */
    private var startTime: Long = 0
    /**
     * Guard shared by startTimer, stopTimer and the tick runnable; once it is false the tick stops
     * reposting and startTimer may start again.
     */
    private var isTimerRunning = false

    /**
     * Volatile so a context set on one thread is seen by requireContext on another; setContext
     * stores the application context, never the caller's.
     */
    @Volatile
    private var providedContext: Context? = null

    // 日志相关变量
    internal var logScrollView: ScrollView? = null
    internal var logContainer: LinearLayout? = null
    /**
     * Upper bound on kept log lines: once the container holds this many, addLog removes the oldest
     * line before adding. setMaxCount keeps the value at least 1.
     */
    internal var maxLogCount = 100
    /**
     * Raised by addLog only when no line was removed, capped at maxLogCount, and reset to 0 by
     * clear.
     */
    internal var currentLogCount = 0

    // 日志添加锁，防止并发添加
    private val logAddLock = AtomicBoolean(false)

    // 控件引用
    internal var windowManager: WindowManager? = null
    /**
     * Screen size in pixels, taken in show; the drag listener clamps to it, and toggleVisibility
     * uses half its width to pick the side the minimized button docks on.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    // 悬浮窗相关变量
    internal var floatingLayout: LinearLayout? = null
    private var timerTextView: TextView? = null
    internal var titleTextView: TextView? = null
    /**
     * Exists only when show was called with the bottom bar on; otherwise setInfo changes nothing.
     */
    internal var infoTextView: TextView? = null
    /**
     * Built only when the progress bar is on and at least one top or bottom row is shown;
     * otherwise setProgress does nothing and getProgress returns 0.
     */
    internal var progressBar: ProgressBar? = null
    internal var minimizeButton: Button? = null
    internal var controlButton: Button? = null
    internal var layoutParams: WindowManager.LayoutParams? = null
    /**
     * True while the window is collapsed to its minimize button; toggleVisibility flips it, and
     * while it holds the drag listener keeps originalX and originalY in step.
     */
    internal var isMinimized = false
    /**
     * Size and position recorded when minimizing and written back when the window expands again.
     */
    internal var originalWidth = 0
    internal var originalHeight = 0
    internal var originalX = 0
    internal var originalY = 0
    private var buttonContainer: LinearLayout? = null
    private var bottomContainer: LinearLayout? = null
    private var areButtonsVisible = true

    // 控制按钮状态标记
    internal var isControlButtonRunning = true // 初始状态为停止图标（红色）
    
    // 控制按钮回调
    internal var onStartCallback: Runnable? = null
    /**
     * Run by startControl and stopControl only when the button state actually changes, so repeated
     * calls in the same state do not fire twice.
     */
    internal var onStopCallback: Runnable? = null

    private var sharedPreferences: SharedPreferences? = null
    /**
     * Corner radius of the window background in pixels; show applies it and setRadius updates it.
     */
    internal var windowRadius = 8 // 窗口圆角半径
    /**
     * Side length in pixels of the minimize and control buttons, and the size the window shrinks
     * to when minimized.
     */
    internal var buttonSize = 30
    /**
     * Overwritten by each show; move and the drag listener check it before writing positionX and
     * positionY.
     */
    internal var isSaveDragPosition: Boolean = false  // 是否保存拖动位置
    /**
     * Overwritten by each show; resize writes windowWidth and windowHeight only when it is set.
     */
    internal var isSaveSize: Boolean = false          // 是否保存窗口尺寸

    /**
     * Size chosen by show after any saved size was applied; resetSize() with no arguments returns
     * the window to it.
     */
    private var defaultWidth = 0

    private var defaultHeight = 0

    /**
     * The toast keeps its own window manager, layout, params and dismiss timer, apart from the log
     * window, so a toast can appear whether or not the log window is shown.
     */
    private var toastWindowManager: WindowManager? = null
    private var toastLayout: LinearLayout? = null

    private var toastLayoutParams: WindowManager.LayoutParams? = null

    /**
     * Handler and runnable of the pending auto-close; showToast cancels them before showing a new
     * toast, so the old timer cannot close the new one.
     */
    private var toastHandler: Handler? = null

    private var toastRunnable: Runnable? = null

    private var savedX = 0
    private var savedY = 0

    var btnToggle: Button? = null

    /**
     * Only stored; it takes effect on the next state change made by startControl.
     */
    fun setOnStartCallback(onStartCallback: Runnable?) {
        this.onStartCallback = onStartCallback
    }

    fun setOnStopCallback(onStopCallback: Runnable?) {
        this.onStopCallback = onStopCallback
    }

    /**
     * Reads the bar on the main thread and blocks the caller until done; returns 0 when no bar was
     * built.
     */
    fun getProgress(): Int = runOnUiBlocking { progressBar?.progress ?: 0 }

    /**
     * Returns a JSON string with x, y, width, height and isMinimized, or an empty object "{}" when
     * no window is shown.
     */
    fun getState(): String = runOnUiBlocking {
        JSONObject().apply {
            layoutParams?.let {
                try {
                    put("x", it.x)
                    put("y", it.y)
                    put("width", it.width)
                    put("height", it.height)
                    put("isMinimized", isMinimized)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.toString()
    }

    /**
     * Sets the window's top-left corner with no clamp to the screen, unlike dragging. When saving
     * is on, the position is stored even if no window exists.
     */
    fun move(x: Int, y: Int) {
        ThreadOps.runOnUiThread {
            layoutParams?.let {
                it.x = x
                it.y = y
                windowManager?.updateViewLayout(floatingLayout, it)
            }
            if (isSaveDragPosition) {
                setConfig("positionX", x)
                setConfig("positionY", y)
            }
        }
    }

    /**
     * Opens the preferences file once and later calls keep that instance. requireContext runs
     * before the try, so a missing context throws to the caller instead of being printed.
     */
    private fun initConfig() {
        val context = requireContext()
        try {
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes one value with apply(), which stores it asynchronously. Int, Boolean, Long, Float and
     * String keep their type, any other value is stored as its toString(), and a null value writes
     * nothing.
     */
    internal fun setConfig(name: String, value: Any?) {
        if (sharedPreferences == null) {
            initConfig()
        }
        sharedPreferences?.let { prefs ->
            value?.let {
                try {
                    prefs.edit().apply {
                        // The position and size keys are always written as Int, which matches
                        // getConfig reading every key with getInt.
                        when (it) {
                            is Int -> putInt(name, it)
                            is Boolean -> putBoolean(name, it)
                            is Long -> putLong(name, it)
                            is Float -> putFloat(name, it)
                            is String -> putString(name, it)
                            else -> putString(name, it.toString())
                        }
                        apply()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Hides with INVISIBLE, not GONE, so the root view keeps its size inside the window.
     */
    fun setVisible(visible: Boolean) {
        ThreadOps.runOnUiThread {
            floatingLayout?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Runs block on the main thread and returns its value. On the main thread it runs inline;
     * elsewhere it posts through runOnUi, waits on a one-count latch, then rethrows any error the
     * block threw. A caller holding something the main thread is waiting for would block both.
     */
    private fun <T> runOnUiBlocking(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return block()
        }
        // Result and error are written on the main thread and read after await; the countDown and
        // await pair makes those writes visible to the waiting thread.
        var result: T? = null
        var error: Throwable? = null
        val latch = CountDownLatch(1)
        runOnUi {
            try {
                result = block()
            } catch (e: Throwable) {
                error = e
            } finally {
                latch.countDown()
            }
        }
        latch.await()
        error?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun setTitle(title: String?) {
        ThreadOps.runOnUiThread {
            titleTextView?.text = title
        }
    }

    /**
     * Builds and adds the overlay from top to bottom: header row with timer, title and minimize
     * button; progress bar; scrolling log list; then bottom bar with progress bar, info text and
     * control button. A part whose flag is false is not created.
     */
    fun show(
        x: Int, y: Int, width: Int, height: Int,
        topTextSize: Float, bottomTextSize: Float,
        isShowTimer: Boolean, isShowTitle: Boolean,
        isShowMinBtn: Boolean, isShowProgressBar: Boolean,
        isShowBottomBar: Boolean, isShowControlBtn: Boolean,
        isAllowDrag: Boolean, isSaveDragPosition: Boolean,
        isSaveSize: Boolean
    ) {
        ThreadOps.runOnUiThread {
            // A window from an earlier show is removed first, so it is not left on screen.
            close()
            val context = requireContext()
            // The save flags are set before the saved values are read, so move and the drag
            // listener follow this call's choice.
            this@FloatLog.isSaveDragPosition = isSaveDragPosition
            this@FloatLog.isSaveSize = isSaveSize

            var actualX = x
            var actualY = y
            var actualWidth = width
            var actualHeight = height

            // Saved values are looked at only when dragging is allowed. Each pair needs both keys
            // present, so a saved x without a y is ignored and the given x and y stand.
            if (isAllowDrag) {
                initConfig()
                val savedX = getConfig("positionX") as? Int
                val savedY = getConfig("positionY") as? Int
                val savedWidth = getConfig("windowWidth") as? Int
                val savedHeight = getConfig("windowHeight") as? Int

                if (isSaveDragPosition && savedX != null && savedY != null) {
                    actualX = savedX
                    actualY = savedY
                }

                if (isSaveSize && savedWidth != null && savedHeight != null) {
                    actualWidth = savedWidth
                    actualHeight = savedHeight
                }
            }

            // Keeps the chosen size so resetSize() can return to it.
            defaultWidth = actualWidth
            defaultHeight = actualHeight

            // Screen size is read once here; the drag clamp and minimize docking use these values
            // until the next show.
            val screenMetrics = context.resources.displayMetrics
            screenWidth = screenMetrics.widthPixels
            screenHeight = screenMetrics.heightPixels

            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // The GradientDrawable set last replaces the plain colour background. It gives
            // translucent black, alpha 180 of 255, with rounded corners, and setAlpha and
            // setRadius later act on this drawable.
            floatingLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.argb(180, 0, 0, 0))

                val gradientDrawable = GradientDrawable().apply {
                    setColor(Color.argb(180, 0, 0, 0))
                    cornerRadius = windowRadius.toFloat()
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    elevation = 8f
                }
                background = gradientDrawable
            }

            // 最上方层的控件
            val controlLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL

                // The header row lines up from the start whenever a timer or title takes space, or
                // when there is no minimize button; only a row holding the button alone pushes it
                // to the end.
                gravity = if (isShowTimer || isShowTitle || !isShowMinBtn) {
                    Gravity.CENTER_VERTICAL
                } else {
                    Gravity.END or Gravity.CENTER_VERTICAL
                }

                val controlBackground = GradientDrawable().apply {
                    setColor(Color.argb(50, 0, 0, 0))
                }
                background = controlBackground
            }

            if (isShowTimer) {
                timerTextView = TextView(context).apply {
                    setTextColor(Color.GREEN)
                    textSize = topTextSize
                    setSingleLine(true)
                    ellipsize = null
                    gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
                    setPadding(5, 0, 0, 0)

                    // Fixed width measured from the three-digit-hour text plus 5 for the left
                    // padding, so the title beside it does not shift as the digits change.
                    val textWidth = (paint.measureText("000:00:00") + 5).toInt()
                    layoutParams = LinearLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }
                controlLayout.addView(timerTextView)
            }

            if (isShowTitle) {
                titleTextView = TextView(context).apply {
                    setTextColor(Color.YELLOW)
                    textSize = topTextSize
                    setSingleLine(true)
                    setPadding(5, 0, 0, 0)
                    // Width 0 with weight 1 lets the title fill whatever the timer and button
                    // leave.
                    layoutParams = LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                    )
                }
                controlLayout.addView(titleTextView)
            }

            if (isShowMinBtn) {
                minimizeButton = Button(context).apply {
                    text = "×"
                    textSize = 10f
                    setBackgroundColor(Color.TRANSPARENT)
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    setPadding(0, 0, 0, 0)
                    minWidth = 0
                    minHeight = 0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        elevation = 0f
                    }
                    background = null
                    // The × button minimizes rather than closes: it calls toggleVisibility.
                    setOnClickListener { toggleVisibility() }
                    layoutParams = LinearLayout.LayoutParams(buttonSize, buttonSize)
                }
                controlLayout.addView(minimizeButton)
            }

            // The header row is attached only when it holds at least one child.
            if (isShowTimer || isShowTitle || isShowMinBtn) {
                floatingLayout?.addView(controlLayout, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
            }

            // 进度条
            var progressParams: LinearLayout.LayoutParams? = null
            // The bar is built only if a row exists to place it by. With the bottom bar it is
            // added later, after the log list; otherwise it goes under the header with a 10 px
            // bottom margin.
            if (isShowProgressBar && (isShowBottomBar || isShowTimer || isShowTitle || isShowMinBtn)) {
                progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100
                    progress = 0
                    progressDrawable?.let {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            it.colorFilter = BlendModeColorFilter(Color.CYAN, BlendMode.SRC_IN)
                        } else {
                            it.setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN)
                        }
                    }
                }

                // Height of 2 px makes the bar a thin line across the window.
                progressParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    2
                )

                if (!isShowBottomBar) {
                    progressParams.setMargins(0, 0, 0, 10)
                    floatingLayout?.addView(progressBar, progressParams)
                }
            }

            // The list gets height 0 with weight 1 further down, so it takes all height left
            // between the top and bottom rows.
            logScrollView = ScrollView(context).apply {
                isVerticalScrollBarEnabled = true
                scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
            }

            logContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }

            logScrollView?.addView(logContainer)
            floatingLayout?.addView(logScrollView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            ))

            if (isShowBottomBar) {
                // Reuses the same params object as the top case, now with a 5 px top margin, so
                // the bar sits just above the bottom bar.
                if (isShowProgressBar && progressParams != null) {
                    progressParams.setMargins(0, 5, 0, 0)
                    floatingLayout?.addView(progressBar, progressParams)
                }

                bottomContainer = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    val bottomBackground = GradientDrawable().apply {
                        setColor(Color.argb(50, 0, 0, 0))
                    }
                    background = bottomBackground
                }

                infoTextView = TextView(context).apply {
                    setTextColor(Color.CYAN)
                    textSize = bottomTextSize
                    setPadding(5, 0, 5, 0)
                    setSingleLine(true)
                    layoutParams = LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                    )
                }
                bottomContainer?.addView(infoTextView)

                if (isShowControlBtn) {
                    // Drawn as a red square; taps go through toggleControlButton, which decides
                    // the next state from isControlButtonRunning.
                    controlButton = Button(context).apply {
                        text = "■"
                        textSize = 10f
                        setBackgroundColor(Color.TRANSPARENT)
                        setTextColor(Color.RED)
                        gravity = Gravity.CENTER
                        setPadding(0, 0, 0, 0)
                        minWidth = 0
                        minHeight = 0
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            elevation = 0f
                        }
                        background = null
                        layoutParams = LinearLayout.LayoutParams(buttonSize, buttonSize).apply {
                            gravity = Gravity.CENTER_VERTICAL
                        }
                        setOnClickListener { toggleControlButton() }
                    }
                    bottomContainer?.addView(controlButton)
                }

                floatingLayout?.addView(bottomContainer, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
            }

            // TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before it both need the
            // draw-over-other-apps permission. FLAG_NOT_FOCUSABLE leaves key input to what lies
            // below, and TOP|LEFT gravity makes x and y offsets from the top-left corner.
            val params = WindowManager.LayoutParams().apply {
                type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                }
                flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                format = PixelFormat.TRANSLUCENT
                gravity = Gravity.TOP or Gravity.LEFT
                this.x = actualX
                this.y = actualY
                this.width = actualWidth
                this.height = actualHeight
            }
            layoutParams = params      // 保留引用

            windowManager?.addView(floatingLayout, layoutParams)

            // Without isAllowDrag the window gets no touch listener and moves only through move or
            // minimizing.
            if (isAllowDrag) {
                floatingLayout?.setOnTouchListener(FloatingOnTouchListener())
            }

            // The timer counts from this show.
            if (isShowTimer) {
                initTimer()
                startTimer()
            }
        }
    }

    /**
     * Each tick computes the elapsed time, writes it as hours, minutes and seconds, and reposts
     * itself one second later. Example: 3,725,000 ms gives seconds 5, minutes 2 and hours 1, shown
     * as "01:02:05"; from 100 hours on, the hour field widens to three digits.
     */
    private fun initTimer() {
        val handler = Handler(Looper.getMainLooper())
        timerHandler = handler
        timerRunnable = Runnable {
            if (isTimerRunning && timerTextView != null) {
                val elapsed = System.currentTimeMillis() - startTime
                val seconds = ((elapsed / 1000) % 60).toInt()
                val minutes = ((elapsed / (1000 * 60)) % 60).toInt()
                val hours = (elapsed / (1000 * 60 * 60)).toInt()

                val timeFormat = if (hours < 100) {
                    String.format("%02d:%02d:%02d", hours, minutes, seconds)
                } else {
                    String.format("%03d:%02d:%02d", hours, minutes, seconds)
                }

                timerTextView?.text = timeFormat

                // Reposting from inside the runnable keeps the clock going; stopTimer clears the
                // flag and removes the pending post, and the flag check stops a tick already
                // running from posting again.
                timerHandler?.postDelayed(timerRunnable!!, 1000)
            }
        }
    }

    /**
     * Does nothing while already running or before initTimer has made the handler; posting at once
     * shows 00:00:00 straight away instead of after one second.
     */
    private fun startTimer() {
        if (!isTimerRunning) {
            timerHandler?.let { handler ->
                startTime = System.currentTimeMillis()
                isTimerRunning = true
                handler.post(timerRunnable!!)
            }
        }
    }

    /**
     * Clears the flag before removing callbacks, so a tick that is running does not repost; close
     * calls this first.
     */
    internal fun stopTimer() {
        isTimerRunning = false
        timerHandler?.removeCallbacks(timerRunnable!!)
    }

    /**
     * Flips the state by calling stopControl or startControl; does nothing when no control button
     * was built.
     */
    internal fun toggleControlButton() {
        ThreadOps.runOnUiThread {
            if (controlButton != null) {
                if (isControlButtonRunning) stopControl() else startControl()
            }
        }
    }

    /**
     * Only from the running state: switches the button to a green ▶, marks it stopped and runs
     * onStopCallback inside the same UI block. With no control button, neither the state nor the
     * callback is touched.
     */
    fun stopControl() {
        ThreadOps.runOnUiThread {
            controlButton?.let { button ->
                if (isControlButtonRunning) {
                    button.text = "▶"
                    button.setTextColor(Color.GREEN)
                    isControlButtonRunning = false
                    onStopCallback?.run()
                }
            }
        }
    }

    /**
     * Only from the stopped state: switches back to a red ■, marks it running and runs
     * onStartCallback inside the same UI block.
     */
    fun startControl() {
        ThreadOps.runOnUiThread {
            controlButton?.let { button ->
                if (!isControlButtonRunning) {
                    button.text = "■"
                    button.setTextColor(Color.RED)
                    isControlButtonRunning = true
                    onStartCallback?.run()
                }
            }
        }
    }

    /**
     * Collapses the window to its minimize button or restores it. Collapsing records size and
     * position, hides every child except within LinearLayout rows, where only the minimize button
     * stays visible, then shrinks the window. Expanding restores the recorded geometry and shows
     * everything again.
     */
    fun toggleVisibility() {
        ThreadOps.runOnUiThread {
            val layout = floatingLayout ?: return@runOnUiThread
            val params = layoutParams ?: return@runOnUiThread
            val wm = windowManager ?: return@runOnUiThread

            if (isMinimized) {
                params.apply {
                    width = originalWidth
                    height = originalHeight
                    x = originalX
                    y = originalY
                }

                wm.updateViewLayout(layout, params)

                // Rows that are LinearLayouts get their own children shown one by one; other
                // children, such as the log ScrollView and the progress bar, are shown directly,
                // as collapsing hid them that way.
                for (i in 0 until layout.childCount) {
                    val child = layout.getChildAt(i)
                    if (child is LinearLayout) {
                        for (j in 0 until child.childCount) {
                            child.getChildAt(j).visibility = View.VISIBLE
                        }
                    } else {
                        child.visibility = View.VISIBLE
                    }
                }
                isMinimized = false
            } else {
                originalWidth = params.width
                originalHeight = params.height
                originalX = params.x
                originalY = params.y

                for (i in 0 until layout.childCount) {
                    val child = layout.getChildAt(i)
                    if (child is LinearLayout) {
                        for (j in 0 until child.childCount) {
                            val grandChild = child.getChildAt(j)
                            // The header row itself is never hidden, only its children, so the
                            // button keeps its place inside the row.
                            if (grandChild == minimizeButton) {
                                grandChild.visibility = View.VISIBLE
                            } else {
                                grandChild.visibility = View.GONE
                            }
                        }
                    } else {
                        child.visibility = View.GONE
                    }
                }

                // Shrinking is posted to the button, so it runs on a later pass of the main loop,
                // after the visibility changes above. The window docks on the side its right edge
                // falls on: left of screen centre keeps its x, else its right edge stays put.
                // Example: screen 1080, x 700, width 300, button 30 gives x 970.
                minimizeButton?.let { btn ->
                    btn.post {
                        params.apply {
                            width = buttonSize
                            height = buttonSize
                            x = if (originalX + originalWidth < screenWidth / 2) {
                                originalX
                            } else {
                                originalX + originalWidth - buttonSize
                            }
                            y = originalY
                        }
                        wm.updateViewLayout(layout, params)
                    }
                }
                // Set before the posted shrink runs. While minimized the drag listener updates
                // originalX and originalY, so expanding puts the window's top-left corner where
                // the button was dragged, at the recorded size.
                isMinimized = true
            }
        }
    }

    /**
     * Unlike toggleVisibility, this only flips the root between VISIBLE and INVISIBLE; the window
     * keeps its size and position.
     */
    fun toggleVisible() {
        ThreadOps.runOnUiThread {
            floatingLayout?.let {
                it.visibility = if (it.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
            }
        }
    }

    /**
     * Removes every log line in a UI block and resets the count; maxLogCount is kept.
     */
    fun clear() {
        ThreadOps.runOnUiThread {
            logContainer?.removeAllViews()
        }
        currentLogCount = 0
    }

    /**
     * Stores the application context so a short-lived context is not held; requireContext prefers
     * it over UtilsMain.
     */
    fun setContext(context: Context) {
        providedContext = context.applicationContext
    }

    fun setInfo(info: String?) {
        ThreadOps.runOnUiThread {
            infoTextView?.text = info
        }
    }

    /**
     * Sets only the background drawable's alpha, clamped to 0..255, so 300 becomes 255; text and
     * child views keep their own opacity.
     */
    fun setAlpha(alpha: Int) {
        ThreadOps.runOnUiThread {
            floatingLayout?.background?.setAlpha(alpha.coerceIn(0, 255))
        }
    }

    /**
     * Clamped to 0..100 to match the max set in show, so -5 becomes 0 and 150 becomes 100.
     */
    fun setProgress(progress: Int) {
        ThreadOps.runOnUiThread {
            progressBar?.progress = progress.coerceIn(0, 100)
        }
    }

    /**
     * Tints both the progress and indeterminate drawables; mutate() gives this bar its own
     * drawable state, so the tint does not spread to other views that share the same drawable.
     */
    fun setProgressBarColor(color: Int) {
        ThreadOps.runOnUiThread {
            progressBar?.let { bar ->
                listOfNotNull(bar.progressDrawable, bar.indeterminateDrawable)
                    .forEach { drawable ->
                        val mutate = drawable.mutate()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            mutate.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_IN)
                        } else {
                            mutate.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                        }
                    }
            }
        }
    }

    /**
     * Negative values become 0; the stored radius is also used by the next show.
     */
    fun setRadius(radius: Int) {
        ThreadOps.runOnUiThread {
            windowRadius = radius.coerceAtLeast(0)
            (floatingLayout?.background as? GradientDrawable)?.cornerRadius = windowRadius.toFloat()
        }
    }

    /**
     * Returns the window to the size chosen at show and does not save it, even when isSaveSize is
     * set.
     */
    private fun resetSize() {
        layoutParams?.let { params ->
            params.width = defaultWidth
            params.height = defaultHeight
            windowManager?.updateViewLayout(floatingLayout, params)
        }
    }

    /**
     * 添加日志
     * @param message 日志内容
     * @param style 日志样式
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun addLog(message: String?, style: LogStyle?) {
        // Nothing is logged when LicenseOps.ensureAdvancedAllowed refuses; this check runs on the
        // calling thread, before the null check.
        if (!LicenseOps.ensureAdvancedAllowed("FloatLog.addLog")) {
            return
        }
        // A null message or null style is dropped silently.
        if (message == null || style == null) return
        ThreadOps.runOnUiThread {
            // The lock is taken with compareAndSet, and a call that finds it already held drops
            // its line; finally releases it once the inner post has been queued.
            if (logAddLock.compareAndSet(false, true)) {
                try {
                    // The line is built in a further post to the main looper, so it is added after
                    // whatever the main thread is running now.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            val context = requireContext()

                            val textView = TextView(context).apply {
                                text = message
                                setTextColor(style.textColor)
                                textSize = style.textSize
                                setBackgroundColor(style.backgroundColor)
                                setPadding(style.padding, style.padding, style.padding, style.padding)
                                typeface = if (style.isBold) Typeface.DEFAULT_BOLD else style.typeface
                                setSingleLine(false)

                                val params = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply {
                                    // Left and right margins are fixed at 5; the style's margin
                                    // sets only top and bottom.
                                    setMargins(5, style.margin, 5, style.margin)
                                }
                                layoutParams = params
                            }

                            logContainer?.let { container ->
                                if (container.childCount >= maxLogCount) {
                                    if (container.childCount > 0) {
                                        container.removeViewAt(0)
                                    } else {
                                        currentLogCount = minOf(maxLogCount, currentLogCount + 1)
                                    }
                                } else {
                                    currentLogCount = minOf(maxLogCount, currentLogCount + 1)
                                }
                            } ?: run {
                                currentLogCount = minOf(maxLogCount, currentLogCount + 1)
                            }

                            logContainer?.addView(textView)

                            // Scrolling is posted instead of done now, giving the list a chance to
                            // lay out the new line first, so the newest line ends up in view.
                            logScrollView?.post {
                                logScrollView?.fullScroll(ScrollView.FOCUS_DOWN)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } finally {
                    logAddLock.set(false)
                }
            }
        }
    }

    /**
     * Shorthand for a line with the given colour and size, no background, padding or margin.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun addLog(message: String?, textColor: Int, textSize: Float) {
        addLog(message, LogStyle(textColor, textSize))
    }

    /**
     * Builds a style with a background and equal padding on all sides; margin stays 0.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun addLog(
        message: String?,
        textColor: Int,
        textSize: Float,
        backgroundColor: Int,
        padding: Int
    ) {
        val style = LogStyle(textColor, textSize)
            .withBackgroundColor(backgroundColor)
            .withPadding(padding)
        addLog(message, style)
    }

    /**
     * Stops the timer, removes the window and drops the references show made, so later calls such
     * as setProgress and addLog find null and do nothing. With no window or window manager it
     * returns right after stopping the timer and clears nothing.
     */
    fun close() {
        ThreadOps.runOnUiThread {
            stopTimer()

            val manager = windowManager
            val layout = floatingLayout ?: return@runOnUiThread
            if (manager == null) return@runOnUiThread

            try {
                // removeView throws IllegalArgumentException when the view is not attached; it is
                // printed and cleanup goes on.
                manager.removeView(layout)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

            floatingLayout = null
            windowManager = null
            layoutParams = null
            logScrollView = null
            logContainer = null
            timerHandler = null
            timerRunnable = null
            progressBar = null
        }
    }

    /**
     * Builds a JSON array with one object per log line: its text, its text colour as #RRGGBB with
     * the alpha byte masked off, and the time of this call rather than when the line was added.
     * Example: opaque white 0xFFFFFFFF becomes "#FFFFFF". The caller blocks until the main thread
     * has built it.
     */
    fun getLogs(): String {
        return runOnUiBlocking {
            JSONArray().apply {
                logContainer?.let { container ->
                    for (i in 0 until container.childCount) {
                        val view = container.getChildAt(i)
                        if (view is TextView) {
                            put(JSONObject().apply {
                                try {
                                    put("text", view.text.toString())
                                    put("color", String.format("#%06X", 0xFFFFFF and view.currentTextColor))
                                    put("timestamp", System.currentTimeMillis())
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            })
                        }
                    }
                }
            }.toString()
        }
    }

    /**
     * Values below 1 become 1; lines already shown are not trimmed here.
     */
    fun setMaxCount(maxCount: Int) {
        maxLogCount = maxCount.coerceAtLeast(1)
    }

    /**
     * Writes getLogs() to the path, replacing any file there; returns false for a null or empty
     * path or any write error.
     */
    fun export(filePath: String?): Boolean {
        if (filePath.isNullOrEmpty()) return false
        return try {
            FileWriter(File(filePath)).use { writer -> writer.write(getLogs()) }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Two-second toast at the bottom with the default look.
     */
    fun showToast(message: String?) {
        showToast(message, 2000)
    }

    fun showToast(message: String?, gravity: ToastGravity) {
        showToast(message, 2000, gravity)
    }

    /**
     * Fills in the default look: white 14sp text on black with alpha 200, padding 16 and margin 50
     * px.
     */
    fun showToast(message: String?, duration: Long, gravity: ToastGravity) {
        showToast(message, duration, gravity, Color.WHITE, 14f, Color.argb(200, 0, 0, 0), 16, 50)
    }

    /**
     * 显示Toast提示
     * @param message 提示内容
     * @param duration 显示时长（毫秒）
     */
    fun showToast(message: String?, duration: Long) {
        showToast(message, duration, ToastGravity.BOTTOM)
    }

    /**
     * 显示Toast提示
     * @param message 提示内容
     */
    fun showToast(
        message: String?,
        duration: Long = 2000,
        gravity: ToastGravity = ToastGravity.BOTTOM,
        textColor: Int = Color.WHITE,
        textSize: Float = 14f,
        backgroundColor: Int = Color.argb(200, 0, 0, 0),
        padding: Int = 16,
        margin: Int = 50
    ) {
        // A null or empty message shows nothing and leaves any current toast up.
        if (message.isNullOrEmpty()) return

        ThreadOps.runOnUiThread {
            // The work is posted again to the main looper, so a toast called from the main thread
            // appears after the current message finishes.
            Handler(Looper.getMainLooper()).post {
            try {
                val context = requireContext()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Settings.canDrawOverlays(context)
                }

                // Only one toast exists at a time: the previous one's timer is cancelled and its
                // view removed before the new one is built, and removal errors are ignored.
                val oldWm = toastWindowManager
                val oldLayout = toastLayout
                val oldRunnable = toastRunnable
                val oldHandler = toastHandler
                if (oldRunnable != null && oldHandler != null) {
                    oldHandler.removeCallbacks(oldRunnable)
                }
                if (oldWm != null && oldLayout != null) {
                    try {
                        oldWm.removeView(oldLayout)
                    } catch (_: Exception) {}
                }
                toastRunnable = null
                toastHandler = null
                toastLayout = null
                toastWindowManager = null
                toastLayoutParams = null

                toastWindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                if (toastWindowManager == null) {
                    return@post
                }

                val currentScreenWidth: Int
                val currentScreenHeight: Int
                context.resources.displayMetrics.let {
                    currentScreenWidth = it.widthPixels
                    currentScreenHeight = it.heightPixels
                }

                val textView = TextView(context).apply {
                    text = message
                    setTextColor(textColor)
                    this.textSize = textSize
                    setPadding(padding, padding, padding, padding)
                    this.gravity = Gravity.CENTER
                    setSingleLine(false)
                    maxLines = 5
                    ellipsize = TextUtils.TruncateAt.END
                }

                toastLayout = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    this.gravity = Gravity.CENTER

                    val background = GradientDrawable().apply {
                        setColor(backgroundColor)
                        cornerRadius = 8f
                    }
                    this.background = background

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        elevation = 8f
                    }
                }

                toastLayout?.addView(textView)

                // The text is measured against the screen width less both margins, so long text
                // wraps, up to 5 lines, instead of running off screen. Example: a 1080 px screen
                // with margin 50 allows at most 980 px.
                val measureWidth = View.MeasureSpec.makeMeasureSpec(
                    currentScreenWidth - 2 * margin,
                    View.MeasureSpec.AT_MOST
                )
                val measureHeight = View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
                )
                textView.measure(measureWidth, measureHeight)

                // The measured size already holds the text view's padding.
                val contentWidth = textView.measuredWidth
                val contentHeight = textView.measuredHeight

                // Centred horizontally by measured width; y is the margin from the top, the screen
                // centre, or the margin above the bottom. Example: screen 1920 tall, text 120
                // tall, margin 50 gives TOP 50, CENTER 900, BOTTOM 1750.
                val finalX = (currentScreenWidth - contentWidth) / 2
                val finalY = when (gravity) {
                    ToastGravity.TOP -> margin
                    ToastGravity.CENTER -> (currentScreenHeight - contentHeight) / 2
                    ToastGravity.BOTTOM -> currentScreenHeight - contentHeight - margin
                }

                toastLayoutParams = WindowManager.LayoutParams().apply {
                    type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    } else {
                        WindowManager.LayoutParams.TYPE_PHONE
                    }
                    flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

                    format = PixelFormat.TRANSLUCENT
                    this.x = finalX
                    this.y = finalY
                    // WRAP_CONTENT lets the window take the layout's own size, which matches the
                    // measured text because the layout adds no padding of its own.
                    width = WindowManager.LayoutParams.WRAP_CONTENT
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                    this.gravity = Gravity.TOP or Gravity.LEFT
                }

                // If adding the window fails, all toast fields are reset and no dismiss timer is
                // set.
                try {
                    toastWindowManager?.addView(toastLayout, toastLayoutParams)
                } catch (e: Exception) {
                    e.printStackTrace()
                    toastLayout = null
                    toastWindowManager = null
                    toastLayoutParams = null
                    return@post
                }

                // The dismiss timer is set only once the window is up; duration is in
                // milliseconds.
                toastHandler = Handler(Looper.getMainLooper())
                toastRunnable = Runnable { closeToast() }
                toastHandler?.postDelayed(toastRunnable!!, duration)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            }
        }
    }

    /**
     * 关闭Toast提示
     */
    fun closeToast() {
        // Cancels the pending auto-close, removes the toast window if one is up and clears every
        // toast field; with no toast shown it only clears fields that are already null.
        ThreadOps.runOnUiThread {
            Handler(Looper.getMainLooper()).post {
            try {
                toastRunnable?.let { runnable ->
                    toastHandler?.removeCallbacks(runnable)
                }
                toastRunnable = null
                toastHandler = null

                val wmRef = toastWindowManager
                val layoutRef = toastLayout
                if (wmRef != null && layoutRef != null) {
                    try {
                        wmRef.removeView(layoutRef)
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }
                toastLayout = null
                toastWindowManager = null
                toastLayoutParams = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
            }
        }
    }

    // 拖动监听器
    class FloatingOnTouchListener : View.OnTouchListener {
        /**
         * Moves the whole window by the finger's travel in raw screen coordinates, clamped so it
         * stays on screen. Example: screen 1080 wide, window 300 wide at x 750, a 100 px move
         * right gives min(780, 850) = 780.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Returns false, leaving the event unhandled, once close has cleared the window
            // fields.
            val layout = floatingLayout ?: return false
            val params = layoutParams ?: return false
            val wm = windowManager ?: return false

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX.toInt() - lastX
                    val dy = event.rawY.toInt() - lastY

                    params.x = maxOf(0, minOf(screenWidth - layout.width, params.x + dx))
                    params.y = maxOf(0, minOf(screenHeight - layout.height, params.y + dy))

                    wm.updateViewLayout(layout, params)
                    // The anchor moves after each step, so the next delta is measured from here
                    // and not from the DOWN point.
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // While minimized, the dragged button's spot becomes the position the expanded
                    // window returns to.
                    if (isMinimized) {
                        originalX = params.x
                        originalY = params.y
                    }
                    // 保存位置
                    if (isSaveDragPosition) {
                        // The position is saved once per gesture, on release, not on every move.
                        setConfig("positionX", params.x)
                        setConfig("positionY", params.y)
                    }
                    return true
                }
            }
            return false
        }
    }

    /**
     * Maps the integer code to ToastGravity; unknown codes such as 7 show at the bottom.
     */
    fun showToast(message: String?, duration: Long, gravityIndex: Int) {
        val gravity = when (gravityIndex) {
            TOAST_GRAVITY_TOP -> ToastGravity.TOP
            TOAST_GRAVITY_CENTER -> ToastGravity.CENTER
            TOAST_GRAVITY_BOTTOM -> ToastGravity.BOTTOM
            else -> ToastGravity.BOTTOM
        }
        showToast(message, duration, gravity)
    }

    /**
     * Same mapping as the short overload, for callers that also set the look.
     */
    fun showToast(
        message: String?,
        duration: Long,
        gravityIndex: Int,
        textColor: Int,
        textSize: Float,
        backgroundColor: Int,
        padding: Int = 16,
        margin: Int = 50
    ) {
        val gravity = when (gravityIndex) {
            TOAST_GRAVITY_TOP -> ToastGravity.TOP
            TOAST_GRAVITY_CENTER -> ToastGravity.CENTER
            TOAST_GRAVITY_BOTTOM -> ToastGravity.BOTTOM
            else -> ToastGravity.BOTTOM
        }
        showToast(message, duration, gravity, textColor, textSize, backgroundColor, padding, margin)
    }

    /**
     * Default line: white 12sp text with no background.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun addLog(message: String?) {
        addLog(message, LogStyle(Color.WHITE, 12f))
    }

    /**
     * Sets the size with no clamp and does not save it, whatever isSaveSize says; does nothing
     * before show.
     */
    fun resetSize(width: Int, height: Int) {
        ThreadOps.runOnUiThread {
            layoutParams?.let {
                it.width = width
                it.height = height
                windowManager?.updateViewLayout(floatingLayout, it)
            }
        }
    }

    // 辅助函数
    internal fun requireContext(): Context {
        // The context from setContext wins; otherwise UtilsMain is asked, and any failure there
        // becomes an IllegalStateException that tells the caller to call setContext first.
        providedContext?.let { return it }
        return runCatching { UtilsMain.requireContext() }.getOrElse {
            throw IllegalStateException("FloatLog 未设置 Context，请先调用 FloatLog.setContext(context)")
        }
    }

    /**
     * Returns the stored value for a present key and null for a missing one, so show can tell a
     * key never saved from a saved 0.
     */
    private fun getConfig(name: String): Any? {
        if (sharedPreferences == null) {
            initConfig()
        }
        sharedPreferences?.let { prefs ->
            if (prefs.contains(name)) {
                // 配置值均按 Int 读取
                return prefs.getInt(name, 0)
            }
        }
        return null
    }

    /**
     * 调整窗口大小
     * @param deltaWidth 宽度变化量（正数增加，负数减小）
     * @param deltaHeight 高度变化量（正数增加，负数减小）
     */
    private fun resize(deltaWidth: Int, deltaHeight: Int) {
        // Clamps each new side to at least 50 px and at most the screen size read fresh here, not
        // the values show stored, and saves both when isSaveSize is set. Example: width 300 with
        // delta -280 gives max(50, 20) = 50.
        val metrics = requireContext().resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels

        layoutParams?.let { params ->
            params.width = maxOf(50, minOf(screenWidth, params.width + deltaWidth))
            params.height = maxOf(50, minOf(screenHeight, params.height + deltaHeight))

            windowManager?.updateViewLayout(floatingLayout, params)

            if (isSaveSize) {
                setConfig("windowWidth", params.width)
                setConfig("windowHeight", params.height)
            }
        }
    }

    // 可缩放监听器
    class ResizeOnTouchListener : View.OnTouchListener {
        /**
         * Turns each MOVE's raw-coordinate travel into a resize, so dragging right or down grows
         * the window; it shares lastX and lastY with the drag listener.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                    isResizing = true
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isResizing) {
                        val dx = event.rawX.toInt() - lastX
                        val dy = event.rawY.toInt() - lastY
                        resize(dx, dy)
                        lastX = event.rawX.toInt()
                        lastY = event.rawY.toInt()
                    }
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    isResizing = false
                    return true
                }
            }
            return false
        }
    }

    /**
     * 在主线程执行给定逻辑。
     */
    private inline fun runOnUi(crossinline block: () -> Unit) {
        // Thin wrapper so runOnUiBlocking can hand its lambda to ThreadOps.runOnUiThread.
        ThreadOps.runOnUiThread { block() }
    }
}
