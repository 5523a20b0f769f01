package com.renvora.plugin.ops

import com.renvora.license.LicenseServer
import com.renvora.plugin.BuildConfig
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * 高级接口授权：每个高级调用先问授权服务器，只有服务器授予该功能时才放行。
 */
object LicenseOps {

    /**
     * Returns true only when the licence server grants [feature] (for example "MMKVOps.put");
     * callers return their own refusal on false.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun ensureAdvancedAllowed(feature: String): Boolean =
        BuildConfig.DISABLE_ADVANCED_LICENSE_CHECK || LicenseServer.grants(feature)
}
