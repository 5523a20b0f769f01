/*
 * Wraps a native OCR engine that is loaded from a bundled shared library and driven through a
 * single native handle. Model files come from one of three sources: a bundled version whose assets
 * are copied into a writable directory, a directory scanned for det and rec param/bin files plus a
 * keys file, or five explicit paths. All three sources end in loadNcnnModel, which checks the
 * files, frees any previous model and stores the new handle. detect checks its arguments, runs
 * native detection under the same lock that guards loading and release, and turns the native
 * output into a JSON string. Public entry points record their outcome in lastErrorCode and
 * lastErrorMessage, which status reports together with the handle and library state.
 */
package com.renvora.plugin.ops

import android.graphics.Bitmap
import com.renvora.plugin.UtilsMain
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.reflect.Field
import java.util.Locale
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton, so there is at most one loaded model at a time; a new load always
 * replaces the previous handle.
 */
object PaddleOcrOps {
    private const val DEFAULT_VERSION = "v6"
    private const val DEFAULT_MAX_REC_WIDTH = 320
    private const val DEFAULT_KEYS = "keys.txt"
    private const val ERR_OK = 0
    /**
     * Argument and file errors use the 1xxx range, native library and init failures use 2xxx, and
     * runtime detection failures use 3xxx; the license failure code alone is negative.
     */
    private const val ERR_BAD_ARGUMENT = 1001
    private const val ERR_FILE_NOT_FOUND = 1002
    private const val ERR_NATIVE_LIBRARY = 2001
    private const val ERR_NATIVE_INIT = 2002
    private const val ERR_NOT_INITIALIZED = 3001
    private const val ERR_DETECT_FAILED = 3002
    private const val ERR_LICENSE_REQUIRED = -7

    /**
     * Set only by loadBundledNativeLibrary; once true it is never reset, so later
     * ensureNativeLoaded calls skip any retry.
     */
    @Volatile
    private var loadedLibrary = false
    /**
     * Zero means no model is loaded. It changes only inside synchronized(lock), and it is volatile
     * so that isInitialized and status can read it without taking the lock.
     */
    @Volatile
    private var nativeHandle = 0L
    /**
     * Set only by initFromBundledVersion after a successful load and cleared by releaseLocked, so
     * loads from a directory or from explicit paths leave it null.
     */
    @Volatile
    private var loadedVersion: String? = null
    @Volatile
    var lastErrorCode = ERR_OK
        private set
    @Volatile
    var lastErrorMessage = "ok"
        private set

    /**
     * Serializes model load, release and detect so the native handle is never freed while another
     * thread is still using it.
     */
    private val lock = Any()
    /**
     * Absolute file set found by scanning a user-supplied model directory, passed field by field
     * to loadNcnnModel.
     */
    data class ResolvedModelFiles(
        val detParam: File,
        val recParam: File,
        val detBin: File,
        val recBin: File,
        val keys: File
    )

    /**
     * Describes one bundled model: assetDir is the folder inside the packaged assets, modelDir is
     * the folder name the files are copied into, and the other fields are file names shared by
     * both locations.
     */
    data class ModelBundle(
        val version: String,
        val assetDir: String,
        val modelDir: String,
        val detParam: String,
        val detBin: String,
        val recParam: String,
        val recBin: String,
        val keys: String = DEFAULT_KEYS
    )

    /**
     * Keyed by normalized version string; insertion order is kept so the "supported=" list in
     * errors is stable.
     */
    private val modelBundles = linkedMapOf(
        DEFAULT_VERSION to ModelBundle(
            version = DEFAULT_VERSION,
            assetDir = "ppocrv6",
            modelDir = "xfx_ppocrv6",
            detParam = "PP_OCRv6_mobile_det.ncnn.param",
            detBin = "PP_OCRv6_mobile_det.ncnn.bin",
            recParam = "PP_OCRv6_mobile_rec.ncnn.param",
            recBin = "PP_OCRv6_mobile_rec.ncnn.bin"
        )
    )

    /**
     * Tries to load the library when the object is first touched. A failure is only recorded as an
     * error, and ensureNativeLoaded retries later.
     */
    init {
        loadBundledNativeLibrary()
    }

    val isInitialized: Boolean
        get() = nativeHandle != 0L

    /**
     * Loads the bundled default version, copying its assets to disk on first use.
     */
    fun init(): Boolean {
        return initFromBundledVersion(DEFAULT_VERSION)
    }

    /**
     * Accepts a directory only. Blank or null input gives ERR_BAD_ARGUMENT, and a missing path or
     * a regular file gives ERR_FILE_NOT_FOUND before any scanning.
     */
    fun init(modelDirPath: String?): Boolean {
        val modelDir = modelDirPath?.trim().orEmpty()
        if (modelDir.isEmpty()) {
            setError(ERR_BAD_ARGUMENT, "modelDirPath is required")
            return false
        }
        val dir = File(modelDir)
        if (!dir.isDirectory) {
            setError(ERR_FILE_NOT_FOUND, "model dir not found: $modelDir")
            return false
        }
        return initFromModelDir(dir)
    }

    fun init(
        detParamPath: String?,
        recParamPath: String?,
        detBinPath: String?,
        recBinPath: String?,
        keyTxtPath: String?
    ): Boolean {
        return loadNcnnModel(detParamPath, recParamPath, detBinPath, recBinPath, keyTxtPath)
    }

    /**
     * All five paths are trimmed and must name existing regular files before the native library is
     * touched. Because releaseLocked runs before nativeInit, a failed load still leaves no model
     * loaded at all, not the previous one.
     */
    fun loadNcnnModel(
        detParamPath: String?,
        recParamPath: String?,
        detBinPath: String?,
        recBinPath: String?,
        keyTxtPath: String?
    ): Boolean {
        val det = detParamPath?.trim()
        val rec = recParamPath?.trim()
        val detBin = detBinPath?.trim()
        val recBin = recBinPath?.trim()
        val keys = keyTxtPath?.trim()

        if (det.isNullOrEmpty() || rec.isNullOrEmpty() || detBin.isNullOrEmpty() || recBin.isNullOrEmpty() || keys.isNullOrEmpty()) {
            setError(ERR_BAD_ARGUMENT, "detParamPath, recParamPath, detBinPath, recBinPath and keyTxtPath are required")
            return false
        }
        if (!checkFile(det, "detParamPath") || !checkFile(rec, "recParamPath") || !checkFile(detBin, "detBinPath") || !checkFile(recBin, "recBinPath") || !checkFile(keys, "keyTxtPath")) {
            return false
        }
        if (!ensureNativeLoaded()) {
            return false
        }

        synchronized(lock) {
            releaseLocked()
            try {
                val handle = nativeInit(det, rec, detBin, recBin, keys)
                if (handle == 0L) {
                    // A zero handle from native code is the failure signal, since zero is also the
                    // "not initialized" value for nativeHandle.
                    setError(ERR_NATIVE_INIT, "native init returned empty handle")
                    return false
                }
                nativeHandle = handle
                setOk()
                return true
            } catch (e: Throwable) {
                nativeHandle = 0L
                setError(ERR_NATIVE_INIT, e.message ?: "native init failed")
                return false
            }
        }
    }

    /**
     * Returns "" when the version is unsupported or preparation fails; the reason is then in
     * lastErrorMessage. For example, "7" becomes "v7", is not in modelBundles, and gives "".
     */
    fun getDefaultModelDir(version: String? = DEFAULT_VERSION): String {
        val bundle = resolveModelBundle(version) ?: return ""
        val dir = prepareModelFiles(bundle) ?: return ""
        return dir.absolutePath
    }
    /**
     * Always returns JSON and never throws for bad input: each rejection goes through errorJson,
     * which also updates lastErrorCode and lastErrorMessage.
     */
    fun detect(
        bitmap: Bitmap?,
        boxThreshold: Float = 0.3f,
        unclipRatio: Float = 1.6f,
        recScoreThreshold: Float = 0.0f,
        maxRecWidth: Int = DEFAULT_MAX_REC_WIDTH
    ): String {
        if (!LicenseOps.ensureAdvancedAllowed("PaddleOcrOps.detect")) {
            return errorJson(ERR_LICENSE_REQUIRED, "高级接口需要有效授权")
        }
        if (bitmap == null || bitmap.isRecycled) {
            return errorJson(ERR_BAD_ARGUMENT, "bitmap is null or recycled")
        }
        if (!isProbabilityValid(boxThreshold) || !isProbabilityValid(recScoreThreshold)) {
            return errorJson(ERR_BAD_ARGUMENT, "boxThreshold and recScoreThreshold must be in [0, 1]")
        }
        if (unclipRatio.isNaN() || unclipRatio.isInfinite() || unclipRatio <= 0f) {
            return errorJson(ERR_BAD_ARGUMENT, "unclipRatio must be greater than 0")
        }
        // Inclusive bounds, so 8 and 2048 are accepted and 7 or 2049 are rejected; the default is
        // 320.
        if (maxRecWidth !in 8..2048) {
            return errorJson(ERR_BAD_ARGUMENT, "maxRecWidth must be in [8, 2048]")
        }

        // The handle is read and used under the lock, so release or a new load cannot free the
        // model while nativeDetect runs.
        synchronized(lock) {
            val handle = nativeHandle
            if (handle == 0L) {
                return errorJson(ERR_NOT_INITIALIZED, "PaddleOCR is not initialized")
            }
            // Reached only with a non-zero handle, which implies the library loaded earlier, so
            // this normally returns true at once.
            if (!ensureNativeLoaded()) {
                return errorJson(lastErrorCode, lastErrorMessage)
            }
            return try {
                val raw = nativeDetect(handle, bitmap, boxThreshold, unclipRatio, recScoreThreshold, maxRecWidth)
                // Width and height come from the Kotlin bitmap, not from native output, and fill
                // any missing size fields.
                normalizeDetectResult(raw, bitmap.width, bitmap.height)
            } catch (e: Throwable) {
                errorJson(ERR_DETECT_FAILED, e.message ?: "detect failed")
            }
        }
    }

    /**
     * Always reports success, even when no model was loaded or the native release threw.
     */
    fun release(): Boolean {
        synchronized(lock) {
            releaseLocked()
            setOk()
        }
        return true
    }

    /**
     * Reads the volatile fields without the lock, so during a concurrent load the values can come
     * from different moments.
     */
    fun status(): String {
        return JSONObject()
            .put("code", lastErrorCode)
            .put("message", lastErrorMessage)
            .put("initialized", isInitialized)
            .put("nativeLoaded", loadedLibrary)
            .put("modelVersion", loadedVersion ?: "")
            .toString()
    }

    /**
     * Returns "" if the library cannot be loaded or the call throws. A successful call does not
     * reset the last error.
     */
    fun nativeVersion(): String {
        if (!ensureNativeLoaded()) {
            return ""
        }
        return try {
            nativeGetVersion()
        } catch (e: Throwable) {
            setError(ERR_NATIVE_LIBRARY, e.message ?: "nativeVersion failed")
            ""
        }
    }

    /**
     * Caller must hold lock. The fields are cleared before the native release, so even if
     * nativeRelease throws, the object is left in the "not initialized" state. The native call is
     * skipped when the library never loaded.
     */
    private fun releaseLocked() {
        val handle = nativeHandle
        nativeHandle = 0L
        loadedVersion = null
        if (handle != 0L && loadedLibrary) {
            try {
                nativeRelease(handle)
            } catch (_: Throwable) {
            }
        }
    }

    private fun ensureNativeLoaded(): Boolean {
        if (loadedLibrary) {
            return true
        }
        return loadBundledNativeLibrary()
    }

    /**
     * Delegates to the five-path init; loadedVersion is set only afterwards because loadNcnnModel
     * clears it through releaseLocked.
     */
    private fun initFromBundledVersion(version: String): Boolean {
        val bundle = resolveModelBundle(version) ?: return false
        val dir = prepareModelFiles(bundle) ?: return false
        val loaded = init(
            File(dir, bundle.detParam).absolutePath,
            File(dir, bundle.recParam).absolutePath,
            File(dir, bundle.detBin).absolutePath,
            File(dir, bundle.recBin).absolutePath,
            File(dir, bundle.keys).absolutePath
        )
        if (loaded) {
            loadedVersion = bundle.version
        }
        return loaded
    }

    /**
     * The directory is scanned once; any missing role stops with ERR_FILE_NOT_FOUND before native
     * code runs.
     */
    private fun initFromModelDir(dir: File): Boolean {
        val files = resolveModelFilesFromDir(dir) ?: return false
        return init(
            files.detParam.absolutePath,
            files.recParam.absolutePath,
            files.detBin.absolutePath,
            files.recBin.absolutePath,
            files.keys.absolutePath
        )
    }

    private fun resolveModelBundle(version: String?): ModelBundle? {
        val normalized = normalizeVersion(version)
        val bundle = modelBundles[normalized]
        if (bundle == null) {
            // The error names the normalized version, for example "v7", followed by every
            // supported key.
            setError(ERR_BAD_ARGUMENT, "unsupported model version: $normalized; supported=${modelBundles.keys.joinToString(",")}")
            return null
        }
        return bundle
    }

    /**
     * Copies the five bundled assets into a writable directory and returns it. Any exception from
     * a copy becomes ERR_FILE_NOT_FOUND with the exception message, and null is returned.
     */
    private fun prepareModelFiles(bundle: ModelBundle): File? {
        return try {
            val root = getWritableModelDir(bundle.modelDir)
            // getWritableModelDir can return a directory it could not create, so creation is
            // checked again here.
            if (!root.exists() && !root.mkdirs()) {
                setError(ERR_FILE_NOT_FOUND, "model dir create failed: ${root.absolutePath}")
                return null
            }

            copyBundledAssetIfNeeded(bundle, bundle.detParam, File(root, bundle.detParam))
            copyBundledAssetIfNeeded(bundle, bundle.detBin, File(root, bundle.detBin))
            copyBundledAssetIfNeeded(bundle, bundle.recParam, File(root, bundle.recParam))
            copyBundledAssetIfNeeded(bundle, bundle.recBin, File(root, bundle.recBin))
            copyBundledAssetIfNeeded(bundle, bundle.keys, File(root, bundle.keys))
            root
        } catch (e: Throwable) {
            setError(ERR_FILE_NOT_FOUND, "prepare ${bundle.version} model files failed: ${e.message ?: e.javaClass.simpleName}")
            null
        }
    }

    /**
     * If the bundled size is unknown (-1 or 0), any non-empty existing file is kept. Otherwise the
     * lengths must match exactly, so a truncated earlier copy is overwritten.
     */
    private fun copyBundledAssetIfNeeded(bundle: ModelBundle, assetName: String, output: File) {
        val assetPath = "${bundle.assetDir}/$assetName"
        val assetSize = getBundledAssetSize(assetPath)
        // Skip the copy when a non-empty file of the expected size already exists
        if (output.exists() && output.length() > 0L && (assetSize <= 0L || output.length() == assetSize)) {
            return
        }
        openBundledAsset(assetPath).use { input ->
            FileOutputStream(output).use { out ->
                input.copyTo(out)
            }
        }
        // A zero-length result is treated as a failed copy and thrown, and prepareModelFiles turns
        // that into an error.
        if (!output.exists() || output.length() <= 0L) {
            throw IllegalStateException("asset copy failed: $assetPath")
        }
    }
    /**
     * Candidates in order are filesDir/assets/<dirName> from the app context, then
     * java.io.tmpdir/<dirName>, then /sdcard/<dirName>. The first one that exists or can be
     * created and is writable wins.
     */
    private fun getWritableModelDir(dirName: String): File {
        val targets = ArrayList<File>()
        try {
            // Skipped when requireContext throws, so the temp directory becomes the first
            // candidate.
            targets.add(File(File(UtilsMain.requireContext().filesDir, "assets"), dirName))
        } catch (_: Throwable) {
        }
        System.getProperty("java.io.tmpdir")?.takeIf { it.isNotBlank() }?.let {
            targets.add(File(it, dirName))
        }
        targets.add(File("/sdcard/$dirName"))

        for (target in targets) {
            val ok = try {
                (target.exists() || target.mkdirs()) && target.canWrite()
            } catch (_: Throwable) {
                false
            }
            if (ok) {
                return target
            }
        }
        // No candidate was usable, so the first one is returned anyway and prepareModelFiles
        // reports the mkdirs failure against that path.
        return targets.first()
    }
    /**
     * Only regular files directly in dir are considered; subdirectories are not searched.
     */
    private fun resolveModelFilesFromDir(dir: File): ResolvedModelFiles? {
        val files = dir.listFiles()?.filter { it.isFile }.orEmpty()
        if (files.isEmpty()) {
            setError(ERR_FILE_NOT_FOUND, "model dir is empty: ${dir.absolutePath}")
            return null
        }

        val keys = pickKeysFile(files)
        if (keys == null) {
            setError(ERR_FILE_NOT_FOUND, "keys.txt not found in: ${dir.absolutePath}")
            return null
        }

        val detParam = pickRoleFile(files, "det", "param")
        if (detParam == null) {
            setError(ERR_FILE_NOT_FOUND, "det param not found in: ${dir.absolutePath}")
            return null
        }
        // The bin is matched to the chosen param file first, so a det param and a bin from a
        // different model are not mixed when a name pair exists.
        val detBin = pickPairedBin(files, detParam, "det")
        if (detBin == null) {
            setError(ERR_FILE_NOT_FOUND, "det bin not found in: ${dir.absolutePath}")
            return null
        }

        val recParam = pickRoleFile(files, "rec", "param")
        if (recParam == null) {
            setError(ERR_FILE_NOT_FOUND, "rec param not found in: ${dir.absolutePath}")
            return null
        }
        val recBin = pickPairedBin(files, recParam, "rec")
        if (recBin == null) {
            setError(ERR_FILE_NOT_FOUND, "rec bin not found in: ${dir.absolutePath}")
            return null
        }

        return ResolvedModelFiles(
            detParam = detParam,
            recParam = recParam,
            detBin = detBin,
            recBin = recBin,
            keys = keys
        )
    }

    /**
     * An exact "keys.txt" match, ignoring case, wins. For example, given "ppocr_keys_v1.txt" and
     * "keys_en.txt", the fallback picks "keys_en.txt" because its 11 characters are fewer than 17.
     */
    private fun pickKeysFile(files: List<File>): File? {
        files.firstOrNull { it.name.equals(DEFAULT_KEYS, ignoreCase = true) }?.let {
            return it
        }
        // Fall back to the shortest *.txt file whose name contains "keys"
        return files
            .filter { file ->
                val name = file.name.lowercase(Locale.ROOT)
                name.endsWith(".txt") && name.contains("keys")
            }
            .sortedWith(compareBy<File>({ it.name.length }, { it.name.lowercase(Locale.ROOT) }))
            .firstOrNull()
    }

    /**
     * For "PP_OCRv6_mobile_det.ncnn.param", dropLast(6) removes ".param" and the pair is
     * "PP_OCRv6_mobile_det.ncnn.bin". A name without ".param" just gets ".bin" appended.
     */
    private fun pickPairedBin(files: List<File>, param: File, role: String): File? {
        val pairedName = if (param.name.endsWith(".param", ignoreCase = true)) {
            param.name.dropLast(6) + ".bin"
        } else {
            param.name + ".bin"
        }
        files.firstOrNull { it.name.equals(pairedName, ignoreCase = true) }?.let {
            return it
        }
        // With no exact pair, the bin is chosen by the same role ranking as the param files.
        return pickRoleFile(files, role, "bin")
    }

    /**
     * Names containing "cls" are excluded even when they also contain the role token. Ranking
     * sorts false before true, so files that meet each preference come first, and alphabetical
     * order breaks the last ties.
     */
    private fun pickRoleFile(files: List<File>, role: String, ext: String): File? {
        val roleLower = role.lowercase(Locale.ROOT)
        val extLower = ext.lowercase(Locale.ROOT)
        // Prefer an exact role name, then "<role>.ncnn.", then shorter names
        return files
            .filter { file ->
                val name = file.name.lowercase(Locale.ROOT)
                name.endsWith(".$extLower") && containsRoleToken(name, roleLower) && !name.contains("cls")
            }
            .sortedWith(
                compareBy<File>(
                    { !it.name.substringBeforeLast('.').equals(role, ignoreCase = true) },
                    { !it.name.lowercase(Locale.ROOT).contains("$roleLower.ncnn.") },
                    { it.name.length },
                    { it.name.lowercase(Locale.ROOT) }
                )
            )
            .firstOrNull()
    }

    /**
     * The role must be a whole token. For "pp_ocrv6_mobile_det.ncnn.param" the base
     * "pp_ocrv6_mobile_det.ncnn" splits into pp, ocrv6, mobile, det and ncnn, so "det" matches but
     * "detector.param" does not.
     */
    private fun containsRoleToken(fileName: String, role: String): Boolean {
        val base = fileName.substringBeforeLast('.')
        return base.split('_', '-', '.', ' ').any { it == role }
    }

    /**
     * Caller owns the returned stream. When it comes from an archive, closing it closes both the
     * entry stream and the ZipFile.
     */
    private fun openBundledAsset(assetPath: String): InputStream {
        try {
            return UtilsMain.requireContext().assets.open(assetPath)
        } catch (_: Throwable) {
        }

        // The host context may not see the plugin's assets; read them from the plugin archive instead
        for (apkFile in findPluginApkFiles()) {
            try {
                val zipFile = ZipFile(apkFile)
                val entry = zipFile.getEntry("assets/$assetPath")
                if (entry != null) {
                    // The wrapper keeps the ZipFile open for as long as the caller reads, because
                    // the entry stream depends on it.
                    return object : InputStream() {
                        private val input = zipFile.getInputStream(entry)
                        override fun read(): Int = input.read()
                        override fun read(b: ByteArray, off: Int, len: Int): Int = input.read(b, off, len)
                        override fun close() {
                            input.close()
                            zipFile.close()
                        }
                    }
                }
                // Entry not present in this archive, so it is closed before the next candidate is
                // tried.
                zipFile.close()
            } catch (_: Throwable) {
            }
        }

        // The candidate list is computed again only to build the message, so the list of searched
        // archives is visible when diagnosing.
        throw IllegalStateException("asset not found: assets/$assetPath; apkCandidates=${findPluginApkFiles().joinToString("|")}")
    }

    /**
     * Returns -1 when no source has the asset. From the context, the size is whatever available()
     * reports on a fresh stream; from an archive, it is the entry size.
     */
    private fun getBundledAssetSize(assetPath: String): Long {
        try {
            UtilsMain.requireContext().assets.open(assetPath).use { input ->
                return input.available().toLong()
            }
        } catch (_: Throwable) {
        }

        findPluginApkFiles().forEach { apkFile ->
            try {
                ZipFile(apkFile).use { zipFile ->
                    val entry = zipFile.getEntry("assets/$assetPath")
                    if (entry != null) {
                        // ZipEntry.size can also be -1 when unknown, and copyBundledAssetIfNeeded
                        // treats that like a missing size.
                        return entry.size
                    }
                }
            } catch (_: Throwable) {
            }
        }

        return -1L
    }

    // Collects archive files backing this class loader, from its description and its dex path list
    private fun findPluginApkFiles(): List<File> {
        // LinkedHashSet drops duplicates found by both strategies and keeps the order in which
        // they were found.
        val result = LinkedHashSet<File>()
        val loader = PaddleOcrOps::class.java.classLoader
        val loaderString = loader?.toString() ?: ""
        // Picks quoted paths ending in .apk, .jar, .zip or .dex out of the loader's toString text;
        // only existing regular files are kept.
        val pathRegex = Regex("[\"']([^\"']+\\.(?:apk|jar|zip|dex))[\"']")
        pathRegex.findAll(loaderString).forEach { match ->
            val file = File(match.groupValues[1])
            if (file.exists() && file.isFile) {
                result.add(file)
            }
        }

        try {
            // Reads the dex path list by reflection; every step is nullable, so a loader without
            // these fields just adds nothing.
            val pathListField = findField(loader?.javaClass, "pathList")
            val dexPathList = pathListField?.get(loader)
            val dexElementsField = findField(dexPathList?.javaClass, "dexElements")
            val dexElements = dexElementsField?.get(dexPathList)
            if (dexElements is Array<*>) {
                dexElements.forEach { element ->
                    val file = readFileField(element, "path")
                        ?: readFileField(element, "file")
                        ?: readFileField(readAnyField(element, "dexFile"), "mFile")
                    if (file != null && file.exists() && file.isFile) {
                        result.add(file)
                    }
                }
            }
        } catch (_: Throwable) {
        }

        return result.toList()
    }

    /**
     * Returns null on a null target, a missing field or an access failure instead of throwing.
     */
    private fun readAnyField(target: Any?, name: String): Any? {
        if (target == null) {
            return null
        }
        return try {
            val field = findField(target.javaClass, name)
            field?.get(target)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Accepts either a File or a path String; any other type, including null, gives null.
     */
    private fun readFileField(target: Any?, name: String): File? {
        return when (val value = readAnyField(target, name)) {
            is File -> value
            is String -> File(value)
            else -> null
        }
    }

    /**
     * Walks up the superclass chain because getDeclaredField only sees fields declared on that
     * exact class; the found field is made accessible before it is returned.
     */
    private fun findField(start: Class<*>?, name: String): Field? {
        var clazz = start
        while (clazz != null) {
            try {
                return clazz.getDeclaredField(name).apply { isAccessible = true }
            } catch (_: Throwable) {
                clazz = clazz.superclass
            }
        }
        return null
    }
    /**
     * Null or blank gives the default. Otherwise the value is lowercased and prefixed with "v" if
     * needed, so " V6 " and "6" both become "v6".
     */
    private fun normalizeVersion(version: String?): String {
        val value = version?.trim().orEmpty()
        if (value.isEmpty()) {
            return DEFAULT_VERSION
        }
        val lower = value.lowercase(Locale.ROOT)
        return if (lower.startsWith("v")) lower else "v$lower"
    }

    private fun loadBundledNativeLibrary(): Boolean {
        if (loadedLibrary) {
            return true
        }

        val errors = ArrayList<String>()
        // The names are tried in order and the first successful load wins. Every failure message
        // is collected, so the final error lists all attempts.
        for (libraryName in arrayOf("xfx_yolo", "paddle_ocr", "yolo")) {
            try {
                System.loadLibrary(libraryName)
                loadedLibrary = true
                setOk()
                return true
            } catch (e: Throwable) {
                errors.add("$libraryName: ${e.message ?: e.javaClass.simpleName}")
            }
        }

        loadedLibrary = false
        setError(ERR_NATIVE_LIBRARY, "bundled native library load failed: ${errors.joinToString("; ")}")
        return false
    }

    private fun checkFile(path: String, fieldName: String): Boolean {
        val file = File(path)
        if (file.exists() && file.isFile) {
            return true
        }
        setError(ERR_FILE_NOT_FOUND, "$fieldName not found: $path")
        return false
    }

    /**
     * A native result that is null or blank becomes success with an empty data array and count 0.
     * A top-level array is wrapped by successJson. An object keeps its own fields and only gains
     * code, message, image size and count when they are missing. Unparsable text becomes
     * ERR_DETECT_FAILED.
     */
    private fun normalizeDetectResult(raw: String?, imageWidth: Int, imageHeight: Int): String {
        val text = raw?.trim()
        if (text.isNullOrEmpty()) {
            return successJson(JSONArray(), imageWidth, imageHeight)
        }
        return try {
            if (text.startsWith("[")) {
                successJson(JSONArray(text), imageWidth, imageHeight)
            } else {
                val sourceJson = JSONObject(text)
                if (!sourceJson.has("code")) sourceJson.put("code", ERR_OK)
                if (!sourceJson.has("message")) sourceJson.put("message", "ok")
                if (!sourceJson.has("imageWidth")) sourceJson.put("imageWidth", imageWidth)
                if (!sourceJson.has("imageHeight")) sourceJson.put("imageHeight", imageHeight)
                // count is derived from the "data" array when present, so {"data":[a,b]} gains
                // "count":2 and an object without data gains 0.
                if (!sourceJson.has("count")) sourceJson.put("count", sourceJson.optJSONArray("data")?.length() ?: 0)
                sourceJson.toString()
            }
        } catch (e: Throwable) {
            errorJson(ERR_DETECT_FAILED, e.message ?: "invalid native detect json")
        }
    }

    /**
     * elapsedMs is always 0 from the shown callers, because none of them passes a value.
     */
    private fun successJson(data: JSONArray, imageWidth: Int, imageHeight: Int, elapsedMs: Int = 0): String {
        return JSONObject()
            .put("code", ERR_OK)
            .put("message", "ok")
            .put("imageWidth", imageWidth)
            .put("imageHeight", imageHeight)
            .put("count", data.length())
            .put("elapsedMs", elapsedMs)
            .put("data", data)
            .toString()
    }

    /**
     * Has the side effect of recording the error as the last error, so status reflects rejected
     * detect calls too.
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
     * Both bounds are inclusive, so 0 and 1 are valid; NaN and infinities are rejected.
     */
    private fun isProbabilityValid(value: Float): Boolean {
        return !value.isNaN() && !value.isInfinite() && value in 0f..1f
    }

    /**
     * Returns an opaque handle, and zero means failure; each path has already been checked as an
     * existing file.
     */
    private external fun nativeInit(
        detParamPath: String,
        recParamPath: String,
        detBinPath: String,
        recBinPath: String,
        keyTxtPath: String
    ): Long

    /**
     * Returns raw JSON text, either an array or an object, which normalizeDetectResult reshapes.
     * The caller holds lock for the whole call.
     */
    private external fun nativeDetect(
        handle: Long,
        bitmap: Bitmap,
        boxThreshold: Float,
        unclipRatio: Float,
        recScoreThreshold: Float,
        maxRecWidth: Int
    ): String

    private external fun nativeRelease(handle: Long)

    private external fun nativeGetVersion(): String
}
