/*
 * Wraps UtilCode's NetworkUtils and Android's ConnectivityManager, TelephonyManager and
 * WifiManager behind one object. The object takes its Context from setContext or, failing that,
 * from UtilsMain. Most status checks read the active network's NetworkCapabilities and answer
 * false or "NONE" when there is no active network or no capabilities. The public IP lookup walks a
 * fixed list of HTTP services in order. It parses each response body through parsePublicIp and
 * isValidIpv4 until one yields an IPv4 string. Reading and setting mobile data catch exceptions
 * and report them as false.
 */
package com.renvora.plugin.ops

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.Utils
import com.renvora.plugin.UtilsMain
import java.net.HttpURLConnection
import java.net.URL

/**
 * [com.blankj.utilcode.util.NetworkUtils] 的业务层封装，统一 Context 注入与部分 API 的 try-catch 防护。
 *
 * ### 设计说明（相对 UtilCode 直连）
 * - 为异常敏感高发接口 `setMobileDataEnabled` 集成 try-catch 和明确结果反馈。
 */
object NetworkOps {

    /**
     * Volatile so that a Context set on one thread is seen by callers on other threads; it holds
     * only an application context, see setContext.
     */
    @Volatile
    private var providedContext: Context? = null

    /** 公共 IP 探测服务列表;按顺序尝试,首个返回合法 IPv4 即停止。 */
    private val PUBLIC_IP_SERVICES = arrayOf(
        "https://ifconfig.me/ip",
        "https://myip.ipip.net",
        "https://ip.3322.net",
        "https://api.ipify.org",
    )

    /**
     * A hard cast: unlike telephony() and wifi(), a missing service throws here instead of
     * yielding null.
     */
    private fun connectivity(): ConnectivityManager =
        requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun telephony(): TelephonyManager? =
        requireContext().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    private fun wifi(): WifiManager? =
        requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    /**
     * Resolution order is the injected context, then UtilsMain.requireContext() with any exception
     * swallowed, else error() throws IllegalStateException; every method that reaches a system
     * service through this throws when neither source is set.
     */
    private fun requireContext(): Context =
        providedContext ?: runCatching { UtilsMain.requireContext() }.getOrNull()
            ?: error("未设置 Context，请先调用 NetworkOps.setContext(context) 或 UtilsMain.init(context)")

    /**
     * 显式注入 Context。
     * 未显式注入时，NetworkOps 会自动借用 UtilsMain 的 Context。
     */
    fun setContext(context: Context) {
        // Keeps the applicationContext rather than the given context, so passing an Activity does
        // not keep that Activity referenced here.
        providedContext = context.applicationContext
    }

    /**
     * 获取当前网络域名 IP 地址。
     */
    fun getDomainAddress(domain: String?) = NetworkUtils.getDomainAddress(domain)

    /**
     * 获取当前设备的 IP 地址。
     *
     * @param useIPv4 是否使用 IPv4。
     */
    fun getIPAddress(useIPv4: Boolean) = NetworkUtils.getIPAddress(useIPv4)

    /**
     * 移动数据总开关是否开启
     */
    fun getMobileDataEnabled(): Boolean {
        // On API 26+ with a TelephonyManager, the answer comes only from isDataEnabled; an
        // exception there gives false, and the settings fallback below is never consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            telephony()?.let { tm ->
                return runCatching { tm.isDataEnabled }.getOrDefault(false)
            }
        }
        return try {
            // Fallback for older APIs or a missing TelephonyManager: default 0 means a missing key
            // counts as off, and only the value 1 counts as on.
            Settings.Global.getInt(requireContext().contentResolver, "mobile_data", 0) == 1
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取当前运营商名称。
     */
    fun getNetworkOperatorName(): String = telephony()?.networkOperatorName.orEmpty()

    /**
     * 获取当前网络连接类型文本。
     */
    fun getNetworkTypeName(): String {
        val cm = connectivity()
        val network = cm.activeNetwork ?: return "NONE"
        val netCap = cm.getNetworkCapabilities(network) ?: return "NONE"
        // Branch order settles ties, so a network reporting both Wi‑Fi and cellular transports is
        // named "WIFI"; a network with none of the three transports yields "UNKNOWN".
        return when {
            netCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            netCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            netCap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "UNKNOWN"
        }
    }

    /**
     * 获取公网 IP 地址。
     *
     * 通过轮询多个公共 IP 探测服务,首个返回合法 IPv4 文本即返回;每个请求独立超时,fall-back 自动切换。
     * 与 [getIPAddress] 的区别:本方法返回**外网出口 IP**(NAT 后),后者返回**本机在局域网的 IP**。
     *
     * 行为约束:
     * - 阻塞调用,**不可在主线程调用**(会触发 `NetworkOnMainThreadException`)。
     * - 任一环节抛异常(无网络、超时、解析失败、Throwable)均返回 `null`,**绝不向主线程传播**。
     *
     * @param timeoutMs 单次连接/读取超时毫秒数;≤0 时直接返回 `null`。
     * @return 公网 IPv4 字符串;所有服务均失败时返回 `null`。
     */
    fun getPublicIPAddress(timeoutMs: Int): String? {
        // HttpURLConnection treats a timeout of 0 as infinite and rejects a negative one, so both
        // return null before any request is made.
        if (timeoutMs <= 0) return null
        // Services are tried one after another on the calling thread, each with its own connect
        // and read timeout, so blocking time grows with every service that fails before one
        // succeeds.
        for (service in PUBLIC_IP_SERVICES) {
            fetchPublicIpFromService(service, timeoutMs)?.let { return it }
        }
        return null
    }

    /**
     * Wi‑Fi 开关是否开启。
     */
    fun getWifiEnabled(): Boolean = wifi()?.isWifiEnabled ?: false

    /**
     * 是否为 4G 移动网络。
     */
    fun is4G(): Boolean {
        val cm = connectivity()
        val network = cm.activeNetwork ?: return false
        val netCap = cm.getNetworkCapabilities(network) ?: return false
        if (!netCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return false
        val tm = telephony() ?: return false
        // Only NETWORK_TYPE_LTE counts, so other cellular types, NR included, return false; an
        // exception from reading dataNetworkType is not caught.
        return tm.dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE
    }

    /**
     * 是否可以 ping 通默认地址（由 UtilCode 决定）。
     */
    fun isAvailableByPing(): Boolean = NetworkUtils.isAvailableByPing()

    /**
     * 此刻是否存在可用互联网（无 ping）。
     */
    fun isConnected(): Boolean {
        val cm = connectivity()
        val network = cm.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(network) ?: return false
        // The internet capability alone is not enough, since one of the three transports is also
        // required; NET_CAPABILITY_VALIDATED is not checked, so an unvalidated network with
        // internet capability still counts.
        val hasInternet = cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (!hasInternet) return false
        return cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * 当前是否为移动数据。
     */
    fun isMobileData(): Boolean {
        val cm = connectivity()
        val network = cm.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(network) ?: return false
        return cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /**
     * 是否可以 ping 通指定地址。
     */
    fun isAvailableByPing(address: String?): Boolean = NetworkUtils.isAvailableByPing(address)

    /**
     * 当前是否已连接 Wi‑Fi 且具备互联网能力。
     */
    fun isWifiConnected(): Boolean {
        val cm = connectivity()
        val network = cm.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(network) ?: return false
        // Unlike getNetworkTypeName, this returns false for a Wi‑Fi transport that lacks the
        // internet capability.
        return cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * 打开无线设置页（Wi‑Fi / 蓝牙等入口）。
     */
    fun openWirelessSettings() {
        val ctx = requireContext()
        val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
            // The flag is needed because the context is an application context with no task of its
            // own; a failure to start the activity is swallowed.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { ctx.startActivity(intent) }
    }

    /**
     * 设置移动数据开关（依赖系统签名权限；调用前需校验）。
     *
     * @return 调用是否完成且未抛出异常
     */
    fun setMobileDataEnabled(enabled: Boolean): Boolean {
        try {
            // This uses Utils.getApp() rather than requireContext(), so a context set through
            // setContext does not apply here.
            val tm = Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tm.setDataEnabled(enabled)
                return true
            }
            // Below API 26 the method is found by reflection as a declared method with one
            // primitive boolean parameter; if it is absent, NoSuchMethodException lands in the
            // catch.
            val method = tm.javaClass.getDeclaredMethod("setDataEnabled", Boolean::class.javaPrimitiveType)
            method.invoke(tm, enabled)
            return true
        } catch (e: Exception) {
            // Failures are only printed; the caller learns of them solely through the false
            // result.
            e.printStackTrace()
        }
        return false
    }

    /**
     * 设置 Wi‑Fi 开关。
     */
    fun setWifiEnabled(enabled: Boolean) {
        wifi()?.setWifiEnabled(enabled)
    }

    /**
     * 调用单个公网 IP 探测服务。任何异常 / 超时 / 解析失败一律返回 `null`,不向上抛。
     */
    private fun fetchPublicIpFromService(urlString: String, timeoutMs: Int): String? = runCatching {
        val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            requestMethod = "GET"
            setRequestProperty("User-Agent", "xfxPlugin/NetworkOps")
        }
        try {
            // return@runCatching leaves the lambda early, but the finally block still disconnects;
            // a timeout thrown while connecting or reading becomes null through runCatching.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            parsePublicIp(body)
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * 将探测服务响应文本规整为 IPv4 字符串。
     *
     * - 优先整段就是合法 IPv4 的情况;
     * - 其次在 HTML/混合文本中提取首个 IPv4 token。
     * - 只接受 IPv4;否则返回 null,调用方 fall-back 下一服务。
     */
    private fun parsePublicIp(text: String): String? {
        val trimmed = text.trim()
        if (isValidIpv4(trimmed)) return trimmed
        val match = IPV4_IN_TEXT.find(text) ?: return null
        val ip = match.value
        return if (isValidIpv4(ip)) ip else null
    }

    private fun isValidIpv4(text: String): Boolean {
        val parts = text.split('.')
        if (parts.size != 4) return false
        for (p in parts) {
            val n = p.toIntOrNull() ?: return false
            if (n !in 0..255) return false
        }
        return true
    }

    /** 在混合文本里捕获首个看起来像 IPv4 的 token。*/
    private val IPV4_IN_TEXT = Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")
}
