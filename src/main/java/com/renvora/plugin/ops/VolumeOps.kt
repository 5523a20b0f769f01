/*
 * Reads and sets stream volumes through AudioManager and starts or cancels vibration. Every call
 * resolves a Context the same way: the injected application context first, then UtilsMain,
 * otherwise an IllegalStateException. Nothing is cached, and each call looks up the system service
 * again. The vibration path is chosen by SDK level: VibratorManager from API 31, CompatHelpers
 * one-shots from API 26, and the deprecated millisecond call below that.
 */
package com.renvora.plugin.ops

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import com.renvora.plugin.UtilsMain

object VolumeOps {
    /**
     * 外部显式注入的 Context（优先使用）
     */
    @Volatile
    private var providedContext: Context? = null

    /**
     * 设置应用上下文（供页面/服务在启动时调用）
     */
    fun setContext(context: Context) {
        // Only the application context is stored, so this object does not keep an Activity alive.
        providedContext = context.applicationContext
    }

    private fun requireContext(): Context {
        return providedContext
            ?: runCatching { UtilsMain.requireContext() }.getOrNull()
            ?: throw IllegalStateException("未设置 Context，请先调用 VolumeOps.setContext(context) 或 UtilsMain.init(context)")
    }
    
    /**
     * 获取指定音频流类型的音量
     * @param streamType 音频流类型
     * @return 音量值
     */
    fun getVolume(streamType: Int): Int {
        val context = requireContext()
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // streamType is an AudioManager stream constant, for example STREAM_MUSIC; the value is in
        // steps between 0 and getMaxVolume for that stream.
        return audioManager.getStreamVolume(streamType)
    }

    /**
     * 设置指定音频流类型的音量
     * @param streamType 音频流类型
     * @param volume 音量值
     * @param flags 标志位，可结合 AudioManager.FLAG_SHOW_UI 等常量控制行为
     */
    fun setVolume(streamType: Int, volume: Int, flags: Int) {
        val context = requireContext()
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume and flags go to AudioManager without clamping here; a caller should keep volume
        // between getMinVolume and getMaxVolume.
        audioManager.setStreamVolume(streamType, volume, flags)
    }

    /**
     * 获取指定音频流类型的最大音量
     * @param streamType 音频流类型
     * @return 最大音量值
     */
    fun getMaxVolume(streamType: Int): Int {
        val context = requireContext()
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.getStreamMaxVolume(streamType)
    }

    /**
     * 获取指定音频流类型的最小音量
     * @param streamType 音频流类型
     * @return 最小音量值（固定为 0）
     */
    fun getMinVolume(streamType: Int): Int {
        // Returns 0 for any stream without asking AudioManager.
        return 0
    }

    // -----------------------------------------------------------------------------------
    // 振动设备控制
    // -----------------------------------------------------------------------------------

    /**
     * 获取设备的振动器实例（兼容 API < 31）
     * @return Vibrator 实例，如果设备不支持振动则返回 null
     */
    private fun vibrator(): Vibrator? {
        val context = requireContext()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // as? gives null when the service is absent, and vibrate and cancel then return
            // without doing anything.
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }
    
    /**
     * 振动指定毫秒（兼容 API < 31）
     * @param durationMs 振动时长（毫秒）
     */
    fun vibrate(durationMs: Long) {
        // A device without a vibrator makes this a no-op, but a missing Context still throws from
        // requireContext.
        val v = vibrator() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(CompatHelpers.vibrateOneShot(durationMs))
        } else {
            // API 26 以下使用默认方式（不指定振幅）
            @Suppress("DEPRECATION")
            v.vibrate(durationMs)
        }
    }
    
    /**
     * 取消振动（兼容 API < 31）
     */
    fun cancel() {
        val v = vibrator() ?: return
        // Stops any vibration in progress on the default vibrator.
        v.cancel()
    }
}
