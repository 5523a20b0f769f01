/*
 * Checks the screen helper and the volume, activity, view, unit and notification helpers against
 * Robolectric's shadow services. Each test sets state through a shadow or a system setting, calls
 * the helper, and compares the answer with what the framework reports. Because the state changes
 * between reads, the helpers must read the live services on each call. Activities come from
 * activity(), which takes a plain Activity through its full start-up so that it has a laid-out
 * window.
 */
package com.renvora.plugin

import android.app.Activity
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import android.view.Surface
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics give bitmaps real pixels, which the screenshot sizes and the pixel colour check
 * rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest : PluginTest() {
    private val screen = UtilsMain.screenOps()

    /**
     * setup() runs create, start and resume and makes the window visible, so the decor view has a
     * size.
     */
    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun screenMetricsComeFromTheDisplay() {
        val metrics = app.resources.displayMetrics
        assertEquals(metrics.widthPixels, screen.screenWidth)
        assertEquals(metrics.heightPixels, screen.screenHeight)
        assertEquals(metrics.widthPixels, screen.appScreenWidth)
        assertEquals(metrics.heightPixels, screen.appScreenHeight)
        assertEquals(metrics.density, screen.density)
        assertEquals(metrics.densityDpi, screen.densityDpi)
        assertEquals(metrics.xdpi, screen.xDpi)
        assertEquals(metrics.ydpi, screen.yDpi)
        // The bar heights only need to be positive, since their values depend on the emulated
        // device.
        assertTrue(screen.statusBarHeight > 0)
        assertTrue(screen.navBarHeight > 0)
        assertTrue(screen.actionBarHeight > 0)
        assertFalse(screen.isSupportNavBar)
        assertFalse(screen.isLock)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        // isLock follows the keyguard: it reads true while locked, and after unlocking it stays
        // false even with the screen turned off.
        assertTrue(screen.isLock)
        keyguard.setKeyguardLocked(false)
        shadowOf(app.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        assertFalse(screen.isLock)
        assertTrue(screen.isPortrait)
        // Switching the qualifiers to land flips both orientation checks.
        RuntimeEnvironment.setQualifiers("land")
        assertTrue(screen.isLandscape)
        assertFalse(screen.isPortrait)
    }

    @Test
    fun activityWindowsChangeMode() {
        val activity = activity()
        assertEquals(Surface.ROTATION_0, screen.getRotation(activity))
        assertFalse(screen.isFullScreen(activity))
        // Going full screen, toggling back, toggling on again and then calling setNonFullScreen
        // each leave the state that is asserted.
        screen.setFullScreen(activity)
        assertTrue(screen.isFullScreen(activity))
        screen.toggleFullScreen(activity)
        assertFalse(screen.isFullScreen(activity))
        screen.toggleFullScreen(activity)
        screen.setNonFullScreen(activity)
        assertFalse(screen.isFullScreen(activity))
        screen.setLandscape(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        screen.setPortrait(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // A null activity gets default answers instead of an exception, unlike screenShot below.
        assertEquals(Surface.ROTATION_0, screen.getRotation(null))
        assertFalse(screen.isFullScreen(null))
    }

    @Test
    fun screenShotsCutTheStatusBarWhenAsked() {
        val activity = activity()
        val whole = screen.screenShot(activity)
        val cut = screen.screenShot(activity, true)
        assertEquals(activity.window.decorView.width, whole.width)
        // Cutting removes exactly statusBarHeight rows from the capture, and the width stays the
        // same.
        assertEquals(whole.height - screen.statusBarHeight, cut.height)
        assertThrows(IllegalArgumentException::class.java) { screen.screenShot(null) }
    }

    @Test
    fun snapShotFallsBackToScreencapAndCrops() {
        // stubs/bin/screencap: a 720x1280 screen in #2E7D32.
        assertFalse(screen.isScrcpyReady)
        // Without scrcpy ready this path returns null, so snapShot falls back to screencap.
        assertNull(screen.snapShotByScrcpy(0, 0, 0, 0))
        // The arguments are left, top, right and bottom, so 10,20 to 110,70 gives 100 by 50.
        val part = screen.snapShot(10, 20, 110, 70)!!
        assertEquals(100 to 50, part.width to part.height)
        assertEquals(0xFF2E7D32.toInt(), part.getPixel(50, 25))
        // All zeros means the whole screen.
        val whole = screen.snapShot(0, 0, 0, 0)!!
        assertEquals(720 to 1280, whole.width to whole.height)
        // A right or bottom edge past the screen is clamped to 720 and 1280, so starting at
        // 100,200 gives 620 by 1080.
        val clamped = screen.snapShotByShell(100, 200, 5000, 3000)!!
        assertEquals(620 to 1080, clamped.width to clamped.height)
    }

    @Test
    fun brightnessAndSleepGoThroughSystemSettings() {
        // Brightness is clamped to 0..255, so 300 becomes 255 and -4 becomes 0.
        assertTrue(screen.setBrightness(300))
        assertEquals(255, screen.brightness)
        assertTrue(screen.setBrightness(-4))
        assertEquals(0, screen.brightness)
        assertFalse(screen.isAutoBrightnessEnabled)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        // The auto flag is read from system settings on each call, so the direct write shows up at
        // once.
        assertTrue(screen.isAutoBrightnessEnabled)
        screen.setSleepDuration(30_000)
        assertEquals(30_000, screen.sleepDuration)
    }

    @Test
    fun volumeAndVibrationUseTheAudioAndVibratorServices() {
        val volume = UtilsMain.volumeOps()
        val max = volume.getMaxVolume(AudioManager.STREAM_MUSIC)
        assertTrue(max > 0)
        assertEquals(0, volume.getMinVolume(AudioManager.STREAM_MUSIC))
        volume.setVolume(AudioManager.STREAM_MUSIC, max - 1, 0)
        assertEquals(max - 1, volume.getVolume(AudioManager.STREAM_MUSIC))
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        volume.vibrate(200)
        assertTrue(vibrator.isVibrating)
        volume.cancel()
        assertFalse(vibrator.isVibrating)
        // An unknown stream type reads as volume 0.
        assertEquals(0, volume.getVolume(99))
    }

    @Test
    fun activitiesViewsUnitsAndNotifications() {
        val activities = UtilsMain.activityOps()
        activities.homeActivity()
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        activities.startActivity(Intent(Intent.ACTION_VIEW))
        // startActivity adds FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
        // started from a non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertFalse(activities.isActivityExists("com.renvora.plugin", "com.renvora.plugin.Nothing"))
        val activity = activity()
        assertTrue(activities.isActivityAlive(activity))
        activities.finishActivity(activity)
        assertFalse(activities.isActivityAlive(activity))

        val views = UtilsMain.viewOps()
        val view = View(app)
        views.setViewVisible(view, false)
        // Hiding uses GONE, so the view also gives up its layout space.
        assertEquals(View.GONE, view.visibility)
        views.setViewVisible(view, true)
        assertEquals(View.VISIBLE, view.visibility)
        views.setViewEnabled(view, false)
        assertFalse(view.isEnabled)

        val units = UtilsMain.adaptScreenOps()
        val density = app.resources.displayMetrics.density
        // The conversion adds 0.5 and then truncates, so at density 2.625, 10 dp gives 26.25 + 0.5
        // = 26.75, which becomes 26.
        assertEquals((10 * density + 0.5f).toInt(), units.dp2px(10f))
        // Each pair of unit conversions must round-trip back to the starting value.
        assertEquals(10, units.px2dp(units.dp2px(10f).toFloat()))
        assertEquals(12, units.px2sp(units.sp2px(12f).toFloat()))
        assertEquals(10, units.px2Pt(units.pt2Px(10f).toFloat()))

        val notifications = UtilsMain.notificationOps()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build()
        manager.notify(1, notification)
        manager.notify("tag", 2, notification)
        manager.notify(3, notification)
        assertTrue(notifications.areNotificationsEnabled())
        // One cancel is by id and one is by tag and id, so only notification 3 remains.
        notifications.cancel(1)
        notifications.cancel("tag", 2)
        assertEquals(listOf(3), shadowOf(manager).activeNotifications.map { it.id })
        notifications.cancelAll()
        assertEquals(0, shadowOf(manager).size())
    }
}
