/*
 * Wraps one shared Android TextToSpeech engine behind blocking calls that return Boolean. A
 * Context comes from setContext or, failing that, from UtilsMain. init builds the engine, waits
 * for its callback, applies locale, rate and pitch, and then sets isInitialized. The other public
 * methods first check isInitialized and tts, and they turn exceptions into false or "[]". release
 * stops and shuts down the engine and clears both fields; init calls it first and on every failure
 * path, so a failed init leaves the object uninitialized.
 */
package com.renvora.plugin.ops

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.renvora.plugin.UtilsMain
import org.json.JSONArray
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object TtsOps {
    // -----------------------------------------------------------------------------------
    // TTS（Text-to-Speech）操作
    // -----------------------------------------------------------------------------------

    /**
     * TTS 实例
     */
    @Volatile
    private var tts: TextToSpeech? = null

    /**
     * 是否已初始化
     */
    @Volatile
    private var isInitialized = false

    /**
     * 外部显式注入的 Context（优先使用）
     */
    @Volatile
    private var providedContext: Context? = null

    /**
     * 设置应用上下文（供页面/服务启动时调用）
     */
    fun setContext(context: Context) {
        // Only the application context is kept, so holding it in this process-wide object does not
        // pin an Activity.
        providedContext = context.applicationContext
    }

    private fun requireContext(): Context {
        // The injected context wins. A failure from UtilsMain.requireContext is swallowed by
        // runCatching, and only then does this throw; init turns that exception into false.
        return providedContext
            ?: runCatching { UtilsMain.requireContext() }.getOrNull()
            ?: throw IllegalStateException(
                "TtsOps 未设置 Context，请先调用 TtsOps.setContext(context)"
            )
    }

    /**
     * 初始化 TTS（建议在应用启动时调用）
     *
     * @param locale 语言区域，例如：`zh -> Locale(zh)`、`zh_CN -> Locale(zh, CN)`，为空时使用系统默认语言
     * @return 是否初始化成功
     */
    fun init(locale: String?): Boolean {
        return try {
            val context = requireContext()
            val initLatch = CountDownLatch(1)
            // The engine's init callback writes this on its own thread and init reads it after the
            // wait; the latch orders the write before the read.
            val initSuccess = AtomicReference<Boolean>(false)

            // An engine from an earlier init is released, so its service connection is not leaked.
            release()
            tts = TextToSpeech(context) { status ->
                initSuccess.set(status == TextToSpeech.SUCCESS)
                initLatch.countDown()
            }

            // Waits at most 5 seconds and ignores the result of await, so a timeout falls through
            // with initSuccess still false and init fails.
            initLatch.await(5, TimeUnit.SECONDS)
            
            if (!initSuccess.get() || tts == null) {
                release()
                return false
            }
            
            // 设置语言
            if (!locale.isNullOrEmpty()) {
                val localeObj = parseLocale(locale)
                if (localeObj != null) {
                    // A null engine is treated like missing data, so the default-locale fallback
                    // below still runs.
                    val result = tts?.setLanguage(localeObj) ?: TextToSpeech.LANG_MISSING_DATA
                    // A rejected locale falls back to the device default, and the result of that
                    // second call is not checked. A string that parseLocale rejects, such as
                    // "a_b_c", skips language setting entirely.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        // 语言不支持，尝试使用默认语言
                        tts?.setLanguage(Locale.getDefault())
                    }
                }
            }
            
            // 设置语速和音调（默认值）
            tts?.setSpeechRate(1.0f)
            tts?.setPitch(1.0f)
            
            // Set only after every step above has passed; every other method gates on this flag.
            isInitialized = true
            true
        } catch (e: Exception) {
            release()
            false
        }
    }

    /**
     * 解析语言区域字符串
     * @param localeStr 语言区域字符串，例如：zh-CN、en-US、zh_CN、en_US
     * @return Locale 对象，解析失败返回 null
     */
    private fun parseLocale(localeStr: String): Locale? {
        return try {
            // Hyphens become underscores, so "zh-CN" and "zh_CN" both split into ["zh", "CN"].
            // Three or more parts, such as "zh_Hans_CN", give null.
            val parts = localeStr.replace("-", "_").split("_")
            when (parts.size) {
                1 -> Locale(parts[0])
                2 -> Locale(parts[0], parts[1])
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 播放文本
     * @param text 要播放的文本
     * @return 是否播放成功（阻塞等待播放完成）
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun speak(text: String?): Boolean {
        // The license check runs before the initialization check and outside the try, so its
        // declared exceptions reach the caller instead of becoming false.
        if (!LicenseOps.ensureAdvancedAllowed("TtsOps.speak")) return false
        return try {
            if (!isInitialized || tts == null) {
                return false
            }

            if (text.isNullOrEmpty()) {
                return false
            }

            // 设置播放完成回调
            val speakLatch = CountDownLatch(1)
            val speakSuccess = AtomicReference<Boolean>(false)
            // A millisecond timestamp serves as the utterance id. The listener below never
            // compares ids, so a callback for any utterance releases the latch.
            val utteranceId = "speak_${System.currentTimeMillis()}"

            // Replaces the engine's listener on every call, so only the latch of the most recent
            // speak call is counted down.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    // 开始播放
                }

                override fun onDone(utteranceId: String?) {
                    // 播放完成
                    speakSuccess.set(true)
                    speakLatch.countDown()
                }

                override fun onError(utteranceId: String?) {
                    // 播放错误
                    speakSuccess.set(false)
                    speakLatch.countDown()
                }

                // Both onError overloads are overridden because the engine may call either one;
                // each reports failure and releases the waiting thread.
                override fun onError(utteranceId: String?, errorCode: Int) {
                    // 播放错误
                    speakSuccess.set(false)
                    speakLatch.countDown()
                }
            })

            // 执行播放
            val result = tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            
            // QUEUE_FLUSH drops anything still queued. When the text is accepted, the calling
            // thread blocks for up to 60 seconds. A timeout leaves speakSuccess false, so long
            // text returns false even while it is still playing.
            if (result == TextToSpeech.SUCCESS) {
                // 等待播放完成（最多等待60秒）
                speakLatch.await(60, TimeUnit.SECONDS)
                return speakSuccess.get()
            }
            
            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 停止播放
     * @return 是否停止成功
     */
    fun stop(): Boolean {
        return try {
            if (!isInitialized || tts == null) {
                return false
            }
            // Interrupts the current utterance; a speak call blocked on its latch waits until a
            // callback or its timeout releases it.
            tts?.stop()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 设置语言
     * @param locale 语言区域，例如：zh-CN、en_US
     * @return 是否设置成功
     */
    fun setLanguage(locale: String?): Boolean {
        return try {
            if (!isInitialized || tts == null) {
                return false
            }
            
            if (locale.isNullOrEmpty()) {
                return false
            }
            
            val localeObj = parseLocale(locale) ?: return false
            val result = tts?.setLanguage(localeObj) ?: TextToSpeech.LANG_MISSING_DATA
            
            // Negative codes (missing data, not supported) fail. The language, country and variant
            // levels all count as success.
            result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 设置语速
     * @param speed 语速（范围：0.5 - 2.0），默认 1.0
     * @return 是否设置成功
     */
    fun setSpeechRate(speed: Float): Boolean {
        return try {
            if (!isInitialized || tts == null) {
                return false
            }
            
            // For example, 3.0 becomes 2.0 and 0.1 becomes 0.5 before reaching the engine; the
            // engine's return code is not checked, so this returns true after clamping.
            val clampedSpeed = speed.coerceIn(0.5f, 2.0f)
            tts?.setSpeechRate(clampedSpeed)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 设置音调
     * @param pitch 音调（范围：0.5 - 2.0），默认 1.0
     * @return 是否设置成功
     */
    fun setPitch(pitch: Float): Boolean {
        return try {
            if (!isInitialized || tts == null) {
                return false
            }
            
            // Clamped to 0.5–2.0 the same way as the speech rate, and true is returned without
            // reading the engine's result.
            val clampedPitch = pitch.coerceIn(0.5f, 2.0f)
            tts?.setPitch(clampedPitch)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取 TTS 是否已初始化
     * @return 是否已初始化
     */
    fun isInitialized(): Boolean {
        // Both must hold; release clears them together.
        return isInitialized && tts != null
    }

    /**
     * 获取可用的语言列表
     * @return JSON 字符串格式的语言列表
     */
    fun getAvailableLanguages(): String {
        return try {
            if (!isInitialized || tts == null) {
                return "[]"
            }

            val languages = mutableListOf<Map<String, String>>()

            // 获取系统支持的所有语言
            val availableLocales = tts?.availableLanguages ?: emptySet()
            
            // An empty or null set from the engine switches to probing four fixed locales instead.
            if (availableLocales.isNotEmpty()) {
                // 如果系统返回了语言列表，使用系统列表
                for (locale in availableLocales) {
                    languages.add(
                        mapOf(
                            "language" to locale.language,
                            "country" to locale.country,
                            "displayName" to locale.displayName
                        )
                    )
                }
            } else {
                // 如果系统未返回语言列表，使用预定义的常见语言列表
                val commonLocales = listOf(
                    Locale("zh", "CN"),  // 中文
                    Locale("en", "US"),  // 英文
                    Locale("ja", "JP"),  // 日语
                    Locale("ko", "KR")   // 韩语
                )
                
                for (locale in commonLocales) {
                    val result = tts?.isLanguageAvailable(locale) ?: TextToSpeech.LANG_NOT_SUPPORTED
                    // LANG_AVAILABLE is 0, the country and variant levels are positive, and
                    // missing data and not supported are negative, so >= keeps every supported
                    // level.
                    if (result >= TextToSpeech.LANG_AVAILABLE) {
                        languages.add(
                            mapOf(
                                "language" to locale.language,
                                "country" to locale.country,
                                "displayName" to locale.displayName
                            )
                        )
                    }
                }
            }
            
            // Each map becomes a JSON object, giving entries like
            // {"language":"en","country":"US","displayName":"English (United States)"}; the
            // display name follows the device's default locale.
            JSONArray(languages).toString()
        } catch (e: Exception) {
            "[]"
        }
    }

    /**
     * 释放 TTS 资源（建议在应用关闭时调用）
     */
    fun release() {
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) {
            // 忽略错误
        } finally {
            // The finally block clears state even when stop or shutdown throws, so a later init
            // always starts from a null engine.
            tts = null
            isInitialized = false
        }
    }

    /**
     * 检查指定语言是否可用
     * @param locale 语言区域，例如：zh-CN、en_US
     * @return 是否可用
     */
    fun isLanguageAvailable(locale: String?): Boolean {
        return try {
            if (!isInitialized || tts == null) {
                return false
            }
            
            if (locale.isNullOrEmpty()) {
                return false
            }
            
            val localeObj = parseLocale(locale) ?: return false
            val result = tts?.isLanguageAvailable(localeObj) ?: TextToSpeech.LANG_NOT_SUPPORTED
            
            // Uses the same sign test as the fallback list: a country- or variant-level match
            // counts as available.
            result >= TextToSpeech.LANG_AVAILABLE
        } catch (e: Exception) {
            false
        }
    }
}
