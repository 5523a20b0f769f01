package com.renvora.plugin.example

import com.renvora.plugin.UtilsMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's part, as the README shows it: init on the Application, then an ops object and one call. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        UtilsMain.init(RuntimeEnvironment.getApplication())
        val stringOps = UtilsMain.stringOps()
        println("plug-in ${UtilsMain.versionName()}: toPinyin(\"你好\") = ${stringOps.toPinyin("你好")}")
    }
}
