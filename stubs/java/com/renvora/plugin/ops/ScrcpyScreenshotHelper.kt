package com.renvora.plugin.ops

import android.content.Context
import android.graphics.Bitmap

/**
 * Stand-in for the scrcpy screenshot helper, whose server runs on a device; these machines have
 * none. It never finds a server, so ScreenOps falls back to screencap.
 */
object ScrcpyScreenshotHelper {

    fun isServerReady(context: Context): Boolean = false

    fun captureBitmap(context: Context): Bitmap? = null
}
