/*
 * Exercises the OCR, YOLO and text-to-speech ops from UtilsMain on Robolectric's Android classes.
 * Each test drives init with a bundled model, a model directory or explicit file paths, then reads
 * back status JSON, lastErrorCode and lastErrorMessage. Detect is expected to answer code -7
 * rather than results, even with models loaded. Text-to-speech init runs on a worker thread while
 * the test plays the engine's init callback on its own thread. The @After hook releases all three
 * ops so one test's state does not reach the next.
 */
package com.renvora.plugin

import android.graphics.Bitmap
import android.os.Bundle
import android.speech.tts.TextToSpeech
import com.renvora.plugin.ops.YoloModelDirResolver
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/** PaddleOcrOps and YoloOps over the native stand-in, TtsOps on Robolectric's TextToSpeech. */
class AiTest : PluginTest() {
    private val ocr = UtilsMain.paddleOcrOps()
    private val yolo = UtilsMain.yoloOps()
    private val tts = UtilsMain.ttsOps()
    /**
     * The 8x8 ARGB bitmap is only passed to detect; its pixels are never checked.
     */
    private val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)

    /**
     * Runs after every test, failing ones included. The boolean results are ignored because an op
     * that was never initialised may refuse to release.
     */
    @After
    fun release() {
        ocr.release()
        yolo.release()
        tts.release()
    }

    /**
     * Makes filesDir/model<N>, where N is the number of names, and writes each file with its own
     * name as content. For example, two names give model2, and the missing det bin message below
     * depends on that folder name. Two calls with the same count share one folder.
     */
    private fun modelDir(vararg names: String) = File(app.filesDir, "model${names.size}").apply {
        mkdirs()
        names.forEach { File(this, it).writeText(it) }
    }

    @Test
    fun ocrLoadsTheBundledAndGivenModels() {
        val expected = "ncnn stand-in 0 (no model runtime)"
        assertTrue(ocr.init())
        // A bare init reports the bundled v6 model; after init with a directory path the
        // modelVersion field is empty, as checked just below.
        assertEquals("""{"code":0,"message":"ok","initialized":true,"nativeLoaded":true,"modelVersion":"v6"}""", ocr.status())
        assertEquals(expected, ocr.nativeVersion())
        val bundled = File(ocr.getDefaultModelDir())
        assertTrue(File(bundled, "keys.txt").readText().startsWith("Placeholder"))

        assertTrue(ocr.init(bundled.path))
        assertTrue(ocr.isInitialized)
        assertEquals("", JSONObject(ocr.status()).getString("modelVersion"))
        // The five-path init takes det param, rec param, det bin, rec bin, then keys. The list is
        // built in that order so that files[0] to files[4] line up with it.
        val files = listOf("PP_OCRv6_mobile_det.ncnn.param", "PP_OCRv6_mobile_rec.ncnn.param",
            "PP_OCRv6_mobile_det.ncnn.bin", "PP_OCRv6_mobile_rec.ncnn.bin", "keys.txt").map { File(bundled, it).path }
        assertTrue(ocr.init(files[0], files[1], files[2], files[3], files[4]))
        // Even with all five files loaded, detect answers -7, and the same code is kept as
        // lastErrorCode.
        assertEquals(-7, JSONObject(ocr.detect(bitmap)).getInt("code"))
        assertEquals(-7, ocr.lastErrorCode)
        // Release resets the error message to ok, replacing the -7 state that detect left behind.
        assertTrue(ocr.release())
        assertFalse(ocr.isInitialized)
        assertEquals("ok", ocr.lastErrorMessage)
    }

    @Test
    fun ocrReportsMissingFilesAndUnknownVersions() {
        // Codes split by cause: 1002 when a model file or folder is missing, and 1001 when the
        // argument itself is unusable, such as the empty path below.
        assertFalse(ocr.init(File(app.filesDir, "nothing").path, "a", "b", "c", "d"))
        assertEquals(1002, ocr.lastErrorCode)
        // model2 holds keys.txt and det.param but no det bin. The message names the folder that
        // was searched.
        assertFalse(ocr.init(modelDir("keys.txt", "det.param").path))
        assertEquals("det bin not found in: ${File(app.filesDir, "model2")}", ocr.lastErrorMessage)
        // An unknown version returns an empty path instead of throwing; "9" shows up as v9 in the
        // message, next to the supported list.
        assertEquals("", ocr.getDefaultModelDir("9"))
        assertEquals("unsupported model version: v9; supported=v6", ocr.lastErrorMessage)
        assertFalse(ocr.init(""))
        assertEquals(1001, ocr.lastErrorCode)
        assertEquals(-7, JSONObject(ocr.detect(null)).getInt("code"))
    }

    @Test
    fun yoloLoadsAModelFoundInADirectory() {
        // The pose bin is rewritten to be the larger file, yet init with false still chooses
        // yolo11n.param, and targetSize falls back to 640.
        val dir = modelDir("labels.txt", "yolo11n.param", "yolo11n.bin", "yolo11n-pose.param", "yolo11n-pose.bin")
        File(dir, "yolo11n-pose.bin").writeText("a bigger pose model than the detect one")
        assertTrue(yolo.init(dir.path, false))
        val status = JSONObject(yolo.status())
        assertEquals("$dir/yolo11n.param", status.getString("paramPath"))
        assertEquals(640, status.getInt("targetSize"))
        assertTrue(yolo.init(dir.path, true, 320))
        assertEquals(320, JSONObject(yolo.status()).getInt("targetSize"))
        val labels = File(dir, "labels.txt").path
        // The explicit form takes labels, bin, param, the flag and an optional target size, in
        // that order.
        assertTrue(yolo.init(labels, File(dir, "yolo11n.bin").path, File(dir, "yolo11n.param").path, false))
        assertTrue(yolo.init(labels, File(dir, "yolo11n.bin").path, File(dir, "yolo11n.param").path, false, 416))
        assertEquals(416, JSONObject(yolo.status()).getInt("targetSize"))
        assertTrue(yolo.isInitialized())
        assertEquals("ncnn stand-in 0 (no model runtime)", yolo.nativeVersion())
        assertEquals(-7, JSONObject(yolo.detect(bitmap, 0.5f, 0.5f)).getInt("code"))
        assertTrue(yolo.release())
        assertFalse(yolo.isInitialized())

        // Each of these names counts as specialized; "segment" with no separator before it does
        // not.
        for (name in listOf("m_seg", "m-seg", "m_pose", "m-obb")) {
            assertTrue(name, YoloModelDirResolver.isSpecializedModelName("$name.param"))
        }
        assertFalse(YoloModelDirResolver.isSpecializedModelName("segment.param"))
        assertFalse(yolo.init(labels, File(dir, "missing.bin").path, File(dir, "yolo11n.param").path, false))
        assertEquals(1002, yolo.lastErrorCode)
        // A folder with no model files gives 1002, the same code as a missing bin. A target size
        // of 0 gives 1001 even though all the paths exist.
        assertFalse(yolo.init(modelDir("readme.txt").path, false))
        assertEquals(1002, yolo.lastErrorCode)
        assertFalse(yolo.init(labels, labels, labels, false, 0))
        assertEquals(1001, yolo.lastErrorCode)
    }

    /** Runs init on a worker as a script does; the engine (played here) answers on the main thread. */
    private fun initOnAWorker(locale: String?): Boolean {
        // init blocks until the engine calls back, so it runs on another thread. The earlier
        // instance is kept so the wait can see when init has built a new engine; the test then
        // fires onInit with SUCCESS itself.
        val before = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val result = AtomicReference<Boolean>()
        Thread { result.set(tts.init(locale)) }.start()
        assertTrue(eventually { ShadowTextToSpeech.getLastTextToSpeechInstance() !== before })
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(eventually { result.get() != null })
        return result.get()
    }

    /**
     * Reads the engine's private mParams bundle to see the rate and pitch actually handed to it.
     */
    private fun engineParams() = ReflectionHelpers.getField<Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams")

    @Test
    fun textToSpeechIsSetUpAndReleased() {
        // Only US is made available. setLanguage fails before setContext and init, because no
        // engine exists yet.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        assertFalse(tts.setLanguage("en_US"))
        tts.setContext(app)
        // Both "en-US" and "en_US" are accepted; "a_b_c" has three parts and is rejected.
        assertTrue(initOnAWorker("en-US"))
        assertTrue(tts.isInitialized())
        assertTrue(tts.setLanguage("en_US"))
        assertFalse(tts.setLanguage("xx_YY"))
        assertFalse(tts.setLanguage("a_b_c"))
        assertTrue(tts.isLanguageAvailable("en-US"))
        assertFalse(tts.isLanguageAvailable("ko_KR"))
        val languages = JSONArray(tts.getAvailableLanguages())
        assertEquals(1, languages.length())
        assertEquals("US", languages.getJSONObject(0).getString("country"))
        // TextToSpeech stores rate and pitch times 100. So 200 means 2.0 and 50 means 0.5: the op
        // lowers a rate of 5 to 2.0 and raises a pitch of 0.1 to 0.5.
        assertTrue(tts.setSpeechRate(5f))
        assertEquals(200, engineParams().getInt("rate"))
        assertTrue(tts.setPitch(0.1f))
        assertEquals(50, engineParams().getInt("pitch"))
        assertFalse(tts.speak("hello"))
        assertTrue(tts.stop())
        // After release, stop fails, but a later init with a null locale succeeds, so the op can
        // be used again.
        tts.release()
        assertFalse(tts.isInitialized())
        assertFalse(tts.stop())
        assertTrue(initOnAWorker(null))
    }
}
