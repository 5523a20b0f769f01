/*
 * Tests the COS ops against a bucket store kept as files under filesDir/cos, and the network ops
 * against Robolectric's ConnectivityManager, TelephonyManager and the host's own name resolution.
 * COS calls return JSON text with a success or exists flag plus an error message. They need init
 * first, and release puts the ops back into the uninitialised state. Uploads and downloads are
 * refused with the licence message.
 */
package com.renvora.plugin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.telephony.TelephonyManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

class CosNetworkTest : PluginTest() {
    private val cos = UtilsMain.cosOps()
    private val network = UtilsMain.networkOps()

    @Test
    fun cosBucketsAndObjectsLiveInTheStore() {
        cos.init("secret-id", "secret-key", "ap-test")
        assertTrue(cos.isInitialized())
        // The location is built from the bucket name and region.
        assertEquals("""{"success":true,"location":"b1.cos.ap-test.myqcloud.com"}""", cos.createBucket("b1", "ap-test"))
        assertEquals("""{"exists":true}""", cos.bucketExists("b1"))
        assertEquals("""{"exists":false}""", cos.bucketExists("b2"))
        // An interrupted wait ends with no answer, which is an error result, not null.
        Thread.currentThread().interrupt()
        val unanswered = listOf(cos.deleteFile("b1", "none"), cos.createBucket("b1", "ap-test"), cos.bucketExists("b2"), cos.deleteBucket("b2"))
        assertTrue(Thread.interrupted())
        unanswered.forEach { assertFalse(it, JSONObject(it).optBoolean("exists") || JSONObject(it).optBoolean("success")) }
        // An object is a plain file under cos/<bucket>/<key>. Deleting it once succeeds and a
        // second time gives NoSuchKey, with the slash escaped as \/ by org.json.
        File(app.filesDir, "cos/b1/dir/o.txt").apply { parentFile!!.mkdirs(); writeText("o") }
        assertEquals("""{"success":true}""", cos.deleteFile("b1", "dir/o.txt"))
        assertEquals("""{"success":false,"error":"COS服务错误: NoSuchKey - no such key: dir\/o.txt"}""", cos.deleteFile("b1", "dir/o.txt"))
        assertEquals("""{"success":true}""", cos.deleteBucket("b1"))
        assertEquals("""{"exists":false}""", cos.bucketExists("b1"))
        assertTrue(cos.deleteBucket("b1").contains("NoSuchBucket"))

        val refused = """{"success":false,"error":"高级接口需要有效授权"}"""
        // The refusal comes before any file check; the local file x does not even exist.
        assertEquals(refused, cos.uploadFile("b1", "a.txt", File(app.filesDir, "x").path))
        assertEquals(refused, cos.downloadFile("b1", "a.txt", app.cacheDir.path, null))

        // The temporary-credential form takes the region first, then id, key, token and an expiry
        // in epoch seconds, here 600 s ahead.
        cos.init("ap-test", "tmp-id", "tmp-key", "token", System.currentTimeMillis() / 1000 + 600)
        assertTrue(cos.createBucket("b3", "ap-test").contains("\"success\":true"))
        cos.release()
        assertFalse(cos.isInitialized())
        assertEquals("""{"success":false,"error":"COS 服务未初始化，请先调用 init()"}""", cos.bucketExists("b3"))
    }

    /**
     * Replaces the active network's capabilities with a single transport plus INTERNET, which is
     * what the network ops read.
     */
    private fun useNetwork(transport: Int) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun networkStateIsReadFromTheSystemServices() {
        useNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(network.isConnected())
        assertTrue(network.isWifiConnected())
        assertFalse(network.isMobileData())
        assertFalse(network.is4G())
        assertEquals("WIFI", network.getNetworkTypeName())

        useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // LTE is what is4G accepts, and the operator name comes from TelephonyManager.
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        telephony.setNetworkOperatorName("Carrier")
        assertTrue(network.isMobileData())
        assertTrue(network.is4G())
        assertEquals("CELLULAR", network.getNetworkTypeName())
        assertEquals("Carrier", network.getNetworkOperatorName())

        network.setWifiEnabled(false)
        assertFalse(network.getWifiEnabled())
        network.setWifiEnabled(true)
        assertTrue(network.getWifiEnabled())
        assertTrue(network.setMobileDataEnabled(true))
        assertTrue(network.getMobileDataEnabled())
        network.openWirelessSettings()
        // openWirelessSettings starts an activity with the wireless settings action, which
        // Robolectric records.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun addressesAndPingUseTheHost() {
        assertEquals("127.0.0.1", network.getDomainAddress("localhost"))
        assertTrue(network.getIPAddress(true).matches(Regex("""\d+\.\d+\.\d+\.\d+""")))
        assertTrue(network.isAvailableByPing("127.0.0.1"))
        assertFalse(network.isAvailableByPing("256.0.0.1"))
    }
}
