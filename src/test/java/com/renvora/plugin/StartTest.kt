/*
 * Checks that both entry points start the plug-in. Each one must also make every static
 * no-argument accessor that returns an ops-package type hand out that type's single INSTANCE.
 */
package com.renvora.plugin

import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun assertEveryAccessorHandsOutItsOps(entry: Class<*>) {
        val accessors = entry.methods.filter {
            Modifier.isStatic(it.modifiers) && it.parameterCount == 0 && it.returnType.packageName == "com.renvora.plugin.ops"
        }
        for (accessor in accessors) {
            val ops = accessor.invoke(null)
            // A Kotlin object exposes its single instance as the static field INSTANCE. The
            // accessor name is used as the failure message.
            assertSame(accessor.name, accessor.returnType.getField("INSTANCE").get(null), ops)
        }
        // This fails if the filter matched nothing, which would otherwise let the loop pass
        // without checking anything.
        assertNotNull(accessors.firstOrNull())
    }

    @Test
    fun utilsMainInitStartsThePlugin() {
        val app = RuntimeEnvironment.getApplication()
        UtilsMain.init(app)
        assertSame(app, UtilsMain.requireContext())
        assertEquals("""{"versionName":"1.0.20","versionCode":20}""", UtilsMain.versionInfo())
        assertEveryAccessorHandsOutItsOps(UtilsMain::class.java)
    }

    @Test
    fun mainInitPublishesItsContextToTheOps() {
        val app = RuntimeEnvironment.getApplication()
        // The wrapper returns itself as its application context, yet after Main.init
        // requireContext must still be the Application.
        PluginContext.INSTANCE.set(object : ContextWrapper(app) {
            override fun getApplicationContext() = this
        })
        Main.init(app)
        assertSame(app, UtilsMain.requireContext())
        assertEveryAccessorHandsOutItsOps(Main::class.java)
    }
}
