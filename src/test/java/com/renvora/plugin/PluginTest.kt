package com.renvora.plugin

import android.app.Application
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Starts the plug-in as the host does: UtilsMain.init on the Robolectric Application. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginTest {
    lateinit var app: Application

    @Before
    fun startPlugin() {
        app = RuntimeEnvironment.getApplication()
        UtilsMain.init(app)
    }

    /** Waits for a condition that a worker thread makes true, running the main looper meanwhile. */
    fun eventually(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }
}
