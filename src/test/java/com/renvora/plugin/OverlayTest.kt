/*
 * Drives the log panel and toasts of FloatLog and ToastOps, then checks the result by walking the
 * views held by the Robolectric window manager. windows() idles the main looper before it reads,
 * so changes queued there are applied first. views() flattens each window's tree so that texts and
 * widgets can be found by type. Panel geometry and flags are read back from getState as JSON.
 * After each test every panel and toast is closed, so no window carries over into the next test.
 */
package com.renvora.plugin

import android.content.Context
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.renvora.plugin.ops.FloatLog
import com.renvora.plugin.ops.ToastOps
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** FloatLog and ToastOps add overlay windows; the test reads them back from the WindowManager. */
class OverlayTest : PluginTest() {
    private val log = UtilsMain.floatLog()
    private val toast = UtilsMain.toastOps()

    @After
    fun closeWindows() {
        log.close(); log.closeToast(); toast.close()
        // Idling lets the closes take effect before the next test starts.
        ShadowLooper.idleMainLooper()
    }

    private fun windows(): List<View> {
        ShadowLooper.idleMainLooper()
        return Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    }

    /**
     * Walks depth-first: the root comes first, then each child's subtree in child order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts() = windows().flatMap(::views).filterIsInstance<TextView>().map { it.text.toString() }
    private fun state() = JSONObject(log.getState())

    /**
     * Passes true for every boolean switch, and save goes to the last two arguments.
     */
    private fun showAll(x: Int = 10, y: Int = 20, save: Boolean = true) =
        log.show(x, y, 300, 400, 12f, 10f, true, true, true, true, true, true, true, save, save)

    @Test
    fun logPanelShowsItsPartsAndIsClosed() {
        showAll(save = false)
        // single() also asserts that showing the panel adds exactly one window.
        val panel = windows().single()
        log.setTitle("Title")
        log.setInfo("Info")
        // With every switch on, the panel shows the title, the info, a timer at zero and two
        // button glyphs.
        assertTrue(texts().containsAll(listOf("Title", "Info", "00:00:00", "×", "■")))
        assertEquals(10, state().getInt("x"))
        log.setProgress(40)
        assertEquals(40, log.getProgress())
        // Progress is clamped to 0..100, so 150 reads back as 100 and -5 reads back as 0.
        log.setProgress(150)
        assertEquals(100, log.getProgress())
        log.setProgress(-5)
        assertEquals(0, log.getProgress())
        log.setProgressBarColor(Color.RED)
        val bar = views(panel).filterIsInstance<ProgressBar>().single()
        assertEquals(Color.RED, ((bar.progressDrawable as LayerDrawable).getDrawable(0).colorFilter as BlendModeColorFilter).color)
        // Alpha is clamped to 255 and a negative radius to 0.
        log.setAlpha(300)
        assertEquals(255, panel.background.alpha)
        log.setRadius(-3)
        assertEquals(0f, (panel.background as GradientDrawable).cornerRadius)
        // A maximum of 0 is raised to 1.
        log.setMaxCount(0)
        assertEquals(1, FloatLog.maxLogCount)
        log.setVisible(false)
        // A hidden panel keeps its layout space, so its visibility is INVISIBLE and not GONE.
        assertEquals(View.INVISIBLE, panel.visibility)
        log.toggleVisible()
        assertEquals(View.VISIBLE, panel.visibility)
        log.close()
        assertTrue(windows().isEmpty())

        // With every switch off the panel has no text at all, and getState reports the geometry
        // exactly as given.
        log.show(0, 0, 200, 100, 12f, 10f, false, false, false, false, false, false, false, false, false)
        assertEquals(listOf(0, 0, 200, 100), listOf("x", "y", "width", "height").map { state().getInt(it) })
        assertTrue(texts().isEmpty())
        // Showing the panel again still leaves a single window.
        showAll(save = false)
        assertEquals(1, windows().size)
    }

    @Test
    fun logPanelIsMovedMinimisedAndRemembersItsPosition() {
        showAll()
        log.move(50, 60)
        log.resetSize(250, 150)
        assertEquals(listOf(50, 60, 250, 150), listOf("x", "y", "width", "height").map { state().getInt(it) })
        log.toggleVisibility()
        ShadowLooper.idleMainLooper()
        // Minimising collapses the width to 30, and restoring brings back 250.
        assertTrue(state().getBoolean("isMinimized"))
        assertEquals(30, state().getInt("width"))
        log.toggleVisibility()
        assertEquals(250, state().getInt("width"))
        log.close()
        // The position was saved, so reopening at 0,0 puts the panel back at 50,60.
        showAll(0, 0)
        assertEquals(50, state().getInt("x"))
        assertEquals(60, state().getInt("y"))
    }

    @Test
    fun controlButtonStartsAndStops() {
        showAll()
        val starts = AtomicInteger()
        val stops = AtomicInteger()
        log.setOnStartCallback { starts.incrementAndGet() }
        log.setOnStopCallback { stops.incrementAndGet() }
        // The button is found by its stop glyph, and a click swaps that glyph for the play glyph.
        val button = windows().flatMap(::views).filterIsInstance<Button>().single { it.text == "■" }
        button.performClick()
        assertEquals("▶", button.text.toString())
        log.stopControl()
        // After the click and stopControl, the stop callback has run exactly once.
        assertEquals(1, stops.get())
        log.startControl()
        assertEquals("■", button.text.toString())
        assertEquals(1, starts.get())
    }

    @Test
    fun logLinesAreRefusedAndExported() {
        // Before any panel is shown, progress is 0 and the log list is empty.
        assertEquals(0, log.getProgress())
        assertEquals("[]", log.getLogs())
        showAll()
        log.addLog("a")
        log.addLog("b", Color.RED, 12f)
        log.addLog("c", Color.RED, 12f, Color.BLACK, 2)
        log.addLog("d", FloatLog.LogStyle().withBold(true))
        log.clear()
        assertEquals("[]", log.getLogs())
        val file = File(app.filesDir, "logs.json")
        assertTrue(log.export(file.path))
        assertEquals("[]", file.readText())
        // A directory or an empty path cannot be written to, so export returns false.
        assertFalse(log.export(app.filesDir.path))
        assertFalse(log.export(""))
    }

    @Test
    fun logToastsShowInEachFormAndClose() {
        val forms = listOf<(String) -> Unit>(
            { log.showToast(it) },
            { log.showToast(it, FloatLog.ToastGravity.TOP) },
            { log.showToast(it, 1000, FloatLog.ToastGravity.CENTER) },
            { log.showToast(it, 1000) },
            { log.showToast(it, 1000, FloatLog.ToastGravity.BOTTOM, Color.RED, 16f, Color.BLACK, 8, 20) },
            { log.showToast(it, 1000, 0) },
            { log.showToast(it, 1000, 1, Color.RED, 16f, Color.BLACK) },
        )
        // Each new toast replaces the one before it, so exactly one text is on screen.
        forms.forEachIndexed { i, show ->
            show("toast $i")
            assertEquals(listOf("toast $i"), texts())
        }
        log.closeToast()
        assertTrue(windows().isEmpty())
        log.showToast("short", 500)
        assertEquals(1, windows().size)
        // Moving the main clock forward 600 ms passes the 500 ms duration, and the toast window is
        // removed.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertTrue(windows().isEmpty())
        // An empty message shows no toast.
        log.showToast("")
        assertTrue(windows().isEmpty())
    }

    @Test
    fun toastsShowInEachStyle() {
        // An empty message is refused with ERR_INVALID_PARAM. That code is also stored in
        // lastErrorCode, and a message is stored in lastErrorMsg.
        assertEquals(ToastOps.ERR_INVALID_PARAM, toast.success(""))
        assertEquals(ToastOps.ERR_INVALID_PARAM, toast.lastErrorCode)
        assertEquals("message 或 duration 非法", toast.lastErrorMsg)
        // A duration of 0 is refused in the same way.
        assertEquals(ToastOps.ERR_INVALID_PARAM, toast.info("x", 0))
        val shows = listOf<(String) -> Int>({ toast.success(it) }, { toast.warn(it) }, { toast.error(it) },
            { toast.info(it) }, { toast.normal(it) },
            { toast.custom(it, 1000, ToastOps.TOAST_GRAVITY_TOP, Color.BLUE, Color.WHITE, 15f, 10, 30) })
        shows.forEachIndexed { i, show ->
            show("toast $i")
            assertEquals(listOf("toast $i"), texts())
            assertEquals(ToastOps.ERR_OK, toast.lastErrorCode)
        }
        toast.normalWithIcon("with icon", 1000, android.R.drawable.ic_dialog_info, true, Color.RED)
        val icon = windows().flatMap(::views).filterIsInstance<ImageView>().single()
        // Passing true with a colour tints the icon, so its drawable carries a colour filter.
        assertNotNull(icon.drawable.colorFilter)
        assertEquals(ToastOps.ERR_OK, toast.close())
        assertTrue(windows().isEmpty())
    }
}
