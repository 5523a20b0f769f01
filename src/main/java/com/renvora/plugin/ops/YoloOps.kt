/*
 * Wraps a native YOLO detector in one process-wide singleton that holds at most one loaded model,
 * identified by a native handle. The object's initializer tries to load the bundled native
 * library, and later calls retry that load if it failed. `init` resolves and checks the labels,
 * bin and param files, frees any earlier model, and stores the new handle under `lock`. `detect`
 * uses that handle under the same lock and turns the native output into a JSON envelope with code,
 * message, image size, count and data. Failures are recorded in `lastErrorCode` and
 * `lastErrorMessage`, which `status()` reports along with the current model paths.
 */
package com.renvora.plugin.ops

import android.graphics.Bitmap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object YoloOps {
    /**
     * Zero means no model is loaded. It is written only while `lock` is held, and is volatile so
     * the lock-free read in `isInitialized` sees the latest value.
     */
    @Volatile
    private var nativeHandle: Long = 0L
    @Volatile
    private var loadedLibrary = false
    @Volatile
    var lastErrorCode: Int = 0
        private set
    @Volatile
    var lastErrorMessage: String = "ok"
        private set

    @Volatile
    private var lastLabelsPath: String = ""

    @Volatile
    private var lastBinPath: String = ""

    @Volatile
    private var lastParamPath: String = ""

    @Volatile
    private var lastTargetSize: Int = 0

    private val lock = Any()

    private const val ERR_OK = 0
    private const val ERR_BAD_ARGUMENT = 1001
    private const val ERR_FILE_NOT_FOUND = 1002
    private const val ERR_NATIVE_LIBRARY = 2001
    private const val ERR_NATIVE_INIT = 2002
    private const val ERR_NOT_INITIALIZED = 3001
    private const val ERR_DETECT_FAILED = 3002
    private const val ERR_LICENSE_REQUIRED = -7
    private const val DEFAULT_TARGET_SIZE = 640

    /**
     * Runs on first access to the object, so the library load is attempted before any public call.
     * A failure here is only recorded in the error fields, and `ensureNativeLoaded` retries it
     * later.
     */
    init {
        loadBundledNativeLibrary()
    }

    fun init(modelPath: String?, isGPU: Boolean): Boolean {
        return init(modelPath, isGPU, DEFAULT_TARGET_SIZE)
    }

    /**
     * Trims the path and requires an existing directory. `YoloModelDirResolver` then picks the
     * three file names, which are joined with `modelDir` and passed to the explicit-path overload,
     * so that overload's checks still apply. A resolver error is recorded with the resolver's own
     * message.
     */
    fun init(modelPath: String?, isGPU: Boolean, targetSize: Int): Boolean {
        val dir = modelPath?.trim().orEmpty()
        if (dir.isEmpty()) {
            setError(ERR_BAD_ARGUMENT, "modelPath is required")
            return false
        }
        val modelDir = File(dir)
        if (!modelDir.isDirectory) {
            setError(ERR_FILE_NOT_FOUND, "model dir not found: $dir")
            return false
        }
        val resolve = YoloModelDirResolver.resolve(modelDir)
        return when (resolve) {
            is YoloModelDirResolver.Result.Ok -> {
                init(
                    labelsPath = YoloModelDirResolver.pathInDir(modelDir, resolve.files.labels),
                    binPath = YoloModelDirResolver.pathInDir(modelDir, resolve.files.bin),
                    paramPath = YoloModelDirResolver.pathInDir(modelDir, resolve.files.param),
                    isGPU = isGPU,
                    targetSize = targetSize
                )
            }
            is YoloModelDirResolver.Result.Err -> {
                setError(ERR_FILE_NOT_FOUND, resolve.error.message)
                false
            }
        }
    }

    fun init(labelsPath: String?, binPath: String?, paramPath: String?, isGPU: Boolean): Boolean {
        return init(labelsPath, binPath, paramPath, isGPU, DEFAULT_TARGET_SIZE)
    }

    /**
     * Arguments, target size, file existence and the native library are all checked before the
     * lock is taken. An early `false` from any of these leaves the previously loaded model in
     * place, because nothing has been released yet.
     */
    fun init(labelsPath: String?, binPath: String?, paramPath: String?, isGPU: Boolean, targetSize: Int): Boolean {
        val labels = labelsPath?.trim().orEmpty()
        val bin = binPath?.trim().orEmpty()
        val param = paramPath?.trim().orEmpty()

        if (labels.isEmpty() || bin.isEmpty() || param.isEmpty()) {
            setError(ERR_BAD_ARGUMENT, "labelsPath, binPath and paramPath are required")
            return false
        }
        if (targetSize <= 0) {
            setError(ERR_BAD_ARGUMENT, "targetSize must be greater than 0")
            return false
        }
        if (!checkFile(labels, "labelsPath") || !checkFile(bin, "binPath") || !checkFile(param, "paramPath")) {
            return false
        }
        if (!ensureNativeLoaded()) return false

        synchronized(lock) {
            // The old model is freed before `nativeInit` runs. If the native init throws or
            // returns 0, the object is left uninitialized rather than still holding the previous
            // model.
            releaseLocked()
            val handle = try {
                nativeInit(labels, bin, param, targetSize, isGPU)
            } catch (e: Throwable) {
                nativeHandle = 0L
                setError(ERR_NATIVE_INIT, e.message ?: "native init failed")
                return false
            }

            if (handle == 0L) {
                setError(ERR_NATIVE_INIT, "native init returned empty handle")
                return false
            }

            nativeHandle = handle
            lastLabelsPath = labels
            lastBinPath = bin
            lastParamPath = param
            // Stores the size the native side reports it will use. If that query throws, the
            // requested value is kept instead, so a request of 320 is stored as 320.
            lastTargetSize = try {
                nativeGetTargetSize(handle)
            } catch (_: Throwable) {
                targetSize
            }
            setOk()
            return true
        }
    }

    fun isInitialized(): Boolean = nativeHandle != 0L

    /**
     * Never throws; every outcome is a JSON string. Error results also update the error fields, so
     * `status()` shows the latest failure.
     */
    fun detect(bitmap: Bitmap?, prob_threshold: Float, nms_threshold: Float): String {
        if (!LicenseOps.ensureAdvancedAllowed("YoloOps.detect")) {
            return errorJson(ERR_LICENSE_REQUIRED, "高级接口需要有效授权")
        }
        if (bitmap == null || bitmap.isRecycled) {
            return errorJson(ERR_BAD_ARGUMENT, "bitmap is null or recycled")
        }
        if (!isThresholdValid(prob_threshold) || !isThresholdValid(nms_threshold)) {
            return errorJson(ERR_BAD_ARGUMENT, "thresholds must be in [0, 1]")
        }

        // The handle is read and used under the lock, so release or init cannot free the model
        // while the native call runs.
        synchronized(lock) {
            val handle = nativeHandle
            if (handle == 0L) {
                return errorJson(ERR_NOT_INITIALIZED, "YOLO is not initialized")
            }
            // Only reached when a handle exists. In that case the library normally loaded already,
            // and this returns at once.
            if (!ensureNativeLoaded()) {
                return errorJson(lastErrorCode, lastErrorMessage)
            }

            return try {
                normalizeDetectResult(nativeDetect(handle, bitmap, prob_threshold, nms_threshold), bitmap.width, bitmap.height)
            } catch (e: Throwable) {
                errorJson(ERR_DETECT_FAILED, e.message ?: "detect failed")
            }
        }
    }

    fun release(): Boolean {
        synchronized(lock) {
            releaseLocked()
            setOk()
            return true
        }
    }

    fun nativeVersion(): String {
        if (!ensureNativeLoaded()) return ""
        return try {
            nativeGetVersion()
        } catch (e: Throwable) {
            setError(ERR_NATIVE_LIBRARY, e.message ?: "nativeVersion failed")
            ""
        }
    }

    /**
     * Android's `org.json` writes `/` as `\/`. The replace turns those back so the reported paths
     * read as plain filesystem paths.
     */
    fun status(): String {
        return JSONObject()
            .put("code", lastErrorCode)
            .put("message", lastErrorMessage)
            .put("initialized", isInitialized())
            .put("nativeLoaded", loadedLibrary)
            .put("labelsPath", lastLabelsPath)
            .put("binPath", lastBinPath)
            .put("paramPath", lastParamPath)
            .put("targetSize", lastTargetSize)
            .toString()
            .replace("\\/", "/")
    }

    private external fun nativeInit(labelsPath: String,
                                    binPath: String,
                                    paramPath: String,
                                    targetSize: Int,
                                    isGPU: Boolean): Long

    private external fun nativeDetect(handle: Long,
                                      bitmap: Bitmap,
                                      prob_threshold: Float,
                                      nms_threshold: Float): String

    private external fun nativeRelease(handle: Long)

    private external fun nativeGetTargetSize(handle: Long): Int

    private external fun nativeGetVersion(): String

    /**
     * Tries each name in turn, and the first successful load returns straight out of the function.
     * If every name fails, the message lists each name with its error, joined by `; `.
     */
    private fun loadBundledNativeLibrary(): Boolean {
        if (loadedLibrary) return true

        val errors = mutableListOf<String>()
        listOf("xfx_yolo", "yolo").forEach { name ->
            try {
                System.loadLibrary(name)
                loadedLibrary = true
                setOk()
                return true
            } catch (t: Throwable) {
                errors.add("$name: ${t.message ?: t.javaClass.simpleName}")
            }
        }

        loadedLibrary = false
        setError(ERR_NATIVE_LIBRARY, "bundled native library load failed: ${errors.joinToString("; ")}")
        return false
    }

    private fun ensureNativeLoaded(): Boolean {
        if (loadedLibrary) return true
        return loadBundledNativeLibrary()
    }

    /**
     * Requires a regular file, so a path that names a directory also fails with
     * `ERR_FILE_NOT_FOUND`.
     */
    private fun checkFile(path: String, field: String): Boolean {
        val file = File(path)
        if (file.exists() && file.isFile) return true
        setError(ERR_FILE_NOT_FOUND, "$field not found: $path")
        return false
    }

    private fun isThresholdValid(value: Float): Boolean {
        // Accepts the closed range 0 to 1, so 0 and 1 pass while -0.1 and 1.01 are rejected.
        return !value.isNaN() && !value.isInfinite() && value in 0f..1f
    }

    /**
     * Null or blank native output becomes a success with an empty `data` array and `count` 0. Text
     * starting with `[` is taken as the detection list and wrapped, so `[{..},{..}]` gives `count`
     * 2. Any other text is parsed as an object; its own code and message are kept, and only the
     * missing fields are filled in. If parsing fails, the result is an `ERR_DETECT_FAILED` error.
     */
    private fun normalizeDetectResult(raw: String?, imageWidth: Int, imageHeight: Int): String {
        val trimmed = raw?.trim()
        if (trimmed.isNullOrEmpty()) return successJson(JSONArray(), imageWidth, imageHeight)

        return try {
            if (trimmed.startsWith("[")) {
                successJson(JSONArray(trimmed), imageWidth, imageHeight)
            } else {
                JSONObject(trimmed).apply {
                    if (!has("code")) put("code", ERR_OK)
                    if (!has("message")) put("message", "ok")
                    if (!has("imageWidth")) put("imageWidth", imageWidth)
                    if (!has("imageHeight")) put("imageHeight", imageHeight)
                }.toString()
            }
        } catch (e: Throwable) {
            errorJson(ERR_DETECT_FAILED, e.message ?: "invalid native detect json")
        }
    }

    private fun successJson(data: JSONArray, imageWidth: Int, imageHeight: Int): String {
        return JSONObject()
            .put("code", ERR_OK)
            .put("message", "ok")
            .put("imageWidth", imageWidth)
            .put("imageHeight", imageHeight)
            .put("count", data.length())
            .put("data", data)
            .toString()
    }

    /**
     * Records the error before building the result, so callers can also read it from the error
     * fields. Unlike `successJson`, the result has no image size.
     */
    private fun errorJson(code: Int, message: String): String {
        setError(code, message)
        return JSONObject()
            .put("code", code)
            .put("message", message)
            .put("count", 0)
            .put("data", JSONArray())
            .toString()
    }

    private fun setOk() {
        lastErrorCode = ERR_OK
        lastErrorMessage = "ok"
    }

    private fun setError(code: Int, message: String) {
        lastErrorCode = code
        lastErrorMessage = message
    }

    /**
     * Must be called while holding `lock`. The stored handle and paths are cleared before the
     * native release runs, so a teardown that throws still leaves the object uninitialized. The
     * native call is skipped when there is no handle or the library never loaded.
     */
    private fun releaseLocked() {
        val handle = nativeHandle
        nativeHandle = 0L
        lastLabelsPath = ""
        lastBinPath = ""
        lastParamPath = ""
        lastTargetSize = 0
        if (handle != 0L && loadedLibrary) {
            try {
                nativeRelease(handle)
            } catch (_: Throwable) {
                // The handle has already been detached. Ignore native teardown failure.
            }
        }
    }
}
