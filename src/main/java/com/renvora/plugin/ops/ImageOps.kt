/*
 * Bitmap helpers that accept nullable input and signal failure with null, false or -1 rather than
 * exceptions, mostly delegating to utilcodex ImageUtils. Besides plain wrappers, the object
 * converts between bitmaps, bytes and Base64, crops by rectangle, saves to a path or to the shared
 * DCIM album, and scores how similar two images are. compare picks average hash, difference hash
 * or colour-histogram correlation. Hashes are packed into LongArrays and compared by Hamming
 * distance. Scratch bitmaps made while hashing, measuring or encoding are recycled, but the
 * caller's own bitmaps are not.
 */
package com.renvora.plugin.ops

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.UriUtils
import com.renvora.plugin.UtilsMain
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONObject

object ImageOps {

    /**
     * An 8x8 average hash yields 64 bits in one Long, so similarity is the share of matching bits;
     * for example, 16 differing bits give 1 - 16/64 = 0.75.
     */
    private fun compareAvgHash(a: Bitmap, b: Bitmap): Float {
        val hashA = computeAvgHash(a, 8)
        val hashB = computeAvgHash(b, 8)
        val distance = hammingDistance(hashA, hashB)
        return 1f - distance.toFloat() / 64
    }

    /**
     * The difference hash also yields 64 bits, so one differing bit scores 1 - 1/64 ≈ 0.984.
     */
    private fun compareDiffHash(a: Bitmap, b: Bitmap): Float {
        val hashA = computeDiffHash(a)
        val hashB = computeDiffHash(b)
        val distance = hammingDistance(hashA, hashB)
        return 1f - distance / 64f
    }

    /**
     * Both images are scaled to 128x128 first, so each histogram counts the same 16384 pixels
     * whatever the source sizes; -1 marks a failed scale.
     */
    private fun compareHistogram(a: Bitmap, b: Bitmap): Float {
        val small = 128
        val ba = ImageUtils.scale(a, small, small)
        val bb = ImageUtils.scale(b, small, small)
        if (ba == null || bb == null) return -1f
        val histA = computeColorHistogram(ba)
        val histB = computeColorHistogram(bb)
        // The identity check keeps the caller's bitmap alive when scale hands back the same
        // instance.
        if (ba !== a) ba.recycle()
        if (bb !== b) bb.recycle()
        return compareHistograms(histA, histB)
    }

    // Pearson correlation of the two histograms, mapped from [-1, 1] to [0, 1]
    private fun compareHistograms(a: IntArray, b: IntArray): Float {
        // Histograms of different lengths cannot be correlated and count as no similarity.
        if (a.size != b.size) return 0f
        var sumA = 0.0
        var sumB = 0.0
        for (i in a.indices) {
            sumA += a[i]
            sumB += b[i]
        }
        // An empty histogram has no distribution to correlate.
        if (sumA == 0.0 || sumB == 0.0) return 0f
        val meanA = sumA / a.size
        val meanB = sumB / a.size
        var numerator = 0.0
        var denomA = 0.0
        var denomB = 0.0
        for (i in a.indices) {
            val diffA = a[i] - meanA
            val diffB = b[i] - meanB
            numerator += diffA * diffB
            denomA += diffA * diffA
            denomB += diffB * diffB
        }
        val denom = sqrt(denomA * denomB)
        // The denominator is zero when either histogram is flat (every bin equal), where
        // correlation is undefined, so 0 is returned.
        if (denom == 0.0) return 0f
        val result = (numerator / denom).toFloat()
        // For example, a correlation of 0.6 becomes (0.6 + 1) / 2 = 0.8; the clamp catches
        // rounding just outside the range.
        return ((result + 1f) / 2f).coerceIn(0f, 1f)
    }

    /**
     * Each pixel of the hashSize x hashSize grey thumbnail becomes one bit, set when it is at
     * least the mean brightness; a failed scale or grey conversion yields a single zero Long.
     */
    private fun computeAvgHash(bitmap: Bitmap, hashSize: Int): LongArray {
        val scaled = ImageUtils.scale(bitmap, hashSize, hashSize) ?: return longArrayOf(0)
        val gray = ImageUtils.toGray(scaled) ?: return longArrayOf(0).also { scaled.recycle() }
        val pixels = IntArray(hashSize * hashSize)
        gray.getPixels(pixels, 0, hashSize, 0, 0, hashSize, hashSize)
        var total = 0L
        // Only the low byte (blue channel) is read, which in the grey image carries the
        // brightness.
        for (p in pixels) total += (p and 0xFF)
        val avg = (total / pixels.size).toInt()
        // Ceiling division sizes the array: 64 pixels fit one Long, while a hashSize of 9 (81
        // pixels) would need two.
        val result = LongArray((pixels.size + 63) / 64)
        for (i in pixels.indices) {
            val pixel = pixels[i] and 0xFF
            if (pixel >= avg) {
                // Pixel i lands in Long i/64 at bit 63 - i%64, so pixel 0 is the most significant
                // bit; pixel 65 would be bit 62 of the second Long.
                result[i / 64] = result[i / 64] or (1L shl (63 - i % 64))
            }
        }
        gray.recycle()
        if (scaled !== bitmap) scaled.recycle()
        return result
    }

    /**
     * Counts 64 bins per channel in one array: red at 0..63, green at 64..127, blue at 128..191;
     * alpha is ignored.
     */
    private fun computeColorHistogram(bitmap: Bitmap): IntArray {
        val bins = 64
        val histogram = IntArray(bins * 3)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binSize = 256f / bins
        for (p in pixels) {
            // Each bin spans 4 levels (256/64), so a red value of 200 falls in bin 50.
            val r = ((p shr 16) and 0xFF) / binSize.toInt()
            val g = ((p shr 8) and 0xFF) / binSize.toInt()
            val b = (p and 0xFF) / binSize.toInt()
            histogram[r]++
            histogram[bins + g]++
            histogram[bins * 2 + b]++
        }
        return histogram
    }

    /**
     * A 9x8 thumbnail gives 8 neighbour comparisons per row across 8 rows, exactly 64 bits for one
     * Long.
     */
    private fun computeDiffHash(bitmap: Bitmap): LongArray {
        val width = 9
        val height = 8
        val scaled = ImageUtils.scale(bitmap, width, height) ?: return longArrayOf(0)
        val gray = ImageUtils.toGray(scaled) ?: return longArrayOf(0).also { scaled.recycle() }
        val pixels = IntArray(width * height)
        gray.getPixels(pixels, 0, width, 0, 0, width, height)
        val hash = longArrayOf(0)
        var idx = 0
        for (row in 0 until height) {
            for (col in 0 until width - 1) {
                val left = pixels[row * width + col] and 0xFF
                val right = pixels[row * width + col + 1] and 0xFF
                // The bit is set when brightness rises from left to right; idx 0 maps to the top
                // bit, matching the average hash's bit order.
                if (left < right) {
                    hash[0] = hash[0] or (1L shl (63 - idx))
                }
                idx++
            }
        }
        gray.recycle()
        if (scaled !== bitmap) scaled.recycle()
        return hash
    }

    /**
     * Counts differing bits only over the shared length; extra Longs in the longer array are
     * ignored.
     */
    private fun hammingDistance(a: LongArray, b: LongArray): Int {
        var distance = 0
        for (i in a.indices) {
            if (i < b.size) {
                distance += java.lang.Long.bitCount(a[i] xor b[i])
            }
        }
        return distance
    }

    // Values up to 1 are ratios of the source size, larger values are absolute pixel sizes
    private fun resolveScaleDimension(sourceSize: Int, value: Float): Int {
        // With a source of 400, a value of 0.5 gives 200, 300 gives 300, and exactly 1 keeps the
        // full size; the floor of 1 keeps 0.001 × 400 = 0.4 from rounding to 0.
        val scaled = if (value <= 1f) sourceSize * value else value
        return scaled.roundToInt().coerceAtLeast(1)
    }

    /**
     * A non-positive scale means that side is unspecified. If only one side is given, the other
     * follows the aspect ratio. For example, 400x300 with widthScale 0.5 and heightScale 0 gives
     * width 200 and height 300 × 200 / 400 = 150. Returns null when neither side is given or the
     * source size is not positive.
     */
    private fun resolveScaleSize(
        originWidth: Int,
        originHeight: Int,
        widthScale: Float,
        heightScale: Float
    ): IntArray? {
        if (originWidth <= 0 || originHeight <= 0) return null
        return when {
            widthScale > 0f && heightScale > 0f -> {
                intArrayOf(
                    resolveScaleDimension(originWidth, widthScale),
                    resolveScaleDimension(originHeight, heightScale)
                )
            }
            widthScale > 0f -> {
                val width = resolveScaleDimension(originWidth, widthScale)
                val height = (originHeight.toDouble() * width / originWidth).roundToInt().coerceAtLeast(1)
                intArrayOf(width, height)
            }
            heightScale > 0f -> {
                val height = resolveScaleDimension(originHeight, heightScale)
                val width = (originWidth.toDouble() * height / originHeight).roundToInt().coerceAtLeast(1)
                intArrayOf(width, height)
            }
            else -> null
        }
    }

    /**
     * The watermark wrappers only guard a null source; the watermark content is passed through
     * unchecked.
     */
    fun addImageWatermark(src: Bitmap?, watermark: Bitmap?, x: Int, y: Int, alpha: Int): Bitmap? {
        if (src == null) return null
        return ImageUtils.addImageWatermark(src, watermark, x, y, alpha)
    }

    fun addTextWatermark(src: Bitmap?, content: String?, textSize: Int, color: Int, x: Float, y: Float): Bitmap? {
        if (src == null) return null
        return ImageUtils.addTextWatermark(src, content, textSize, color, x, y)
    }

    fun base64ToBitmap(base64: String?): Bitmap? {
        if (base64 == null || base64.isEmpty()) return null
        return try {
            // Keeping only the text after the first comma removes a data-URL header such as
            // "data:image/png;base64,"; bad Base64 or undecodable bytes end in null.
            val pure = if (base64.contains(",")) base64.substringAfter(",") else base64
            val bytes = Base64.decode(pure, Base64.NO_WRAP)
            ImageUtils.bytes2Bitmap(bytes)
        } catch (e: Exception) { null }
    }

    /**
     * Writes the decoded bytes as they are, without checking that they form an image, and creates
     * missing parent directories; any I/O or decode exception yields false.
     */
    fun base64ToRes(base64: String?, path: String?): Boolean {
        if (base64 == null || base64.isEmpty() || path == null || path.isEmpty()) return false
        return try {
            val pure = if (base64.contains(",")) base64.substringAfter(",") else base64
            val bytes = Base64.decode(pure, Base64.NO_WRAP)
            val file = File(path)
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            true
        } catch (e: Exception) { false }
    }

    fun bitmapToBase64(bitmap: Bitmap?, format: String?, quality: Int): String? {
        if (bitmap == null) return null
        // A null or unknown format falls back to PNG here, whereas bitmapToBytes, save and
        // saveToAlbum reject it. PNG is lossless, so quality does not apply to it.
        val fmt = when (format?.uppercase()) {
            "JPG", "JPEG" -> Bitmap.CompressFormat.JPEG
            "PNG" -> Bitmap.CompressFormat.PNG
            "WEBP" -> Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.PNG
        }
        return try {
            val baos = ByteArrayOutputStream()
            bitmap.compress(fmt, quality, baos)
            Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) { null }
    }

    fun bitmapToBytes(bitmap: Bitmap?): ByteArray? {
        if (bitmap == null) return null
        return ImageUtils.bitmap2Bytes(bitmap)
    }

    fun bitmapToBytes(bitmap: Bitmap?, format: String?, quality: Int): ByteArray? {
        if (bitmap == null || format == null || format.isEmpty()) return null
        // An unrecognised format returns null instead of a default.
        val fmt = when (format.uppercase()) {
            "JPG", "JPEG" -> Bitmap.CompressFormat.JPEG
            "PNG" -> Bitmap.CompressFormat.PNG
            "WEBP" -> Bitmap.CompressFormat.WEBP
            else -> return null
        }
        return ImageUtils.bitmap2Bytes(bitmap, fmt, quality)
    }

    fun bytesToBitmap(bytes: ByteArray?): Bitmap? {
        if (bytes == null) return null
        return ImageUtils.bytes2Bitmap(bytes)
    }

    fun clip(bitmap: Bitmap?, x: Int, y: Int, width: Int, height: Int): Bitmap? {
        if (bitmap == null) return null
        val origWidth = bitmap.width
        val origHeight = bitmap.height
        // The rectangle must lie wholly inside the bitmap; for a width of 100, x = 60 with width
        // 50 reaches 110 and is rejected.
        if (x < 0 || y < 0 || width <= 0 || height <= 0) return null
        if (x + width > origWidth || y + height > origHeight) return null
        return try { Bitmap.createBitmap(bitmap, x, y, width, height) } catch (e: Exception) { null }
    }

    fun clone(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) return null
        return try {
            // A recycled bitmap cannot be copied. A missing config falls back to ARGB_8888, and
            // the copy is mutable.
            if (bitmap.isRecycled) null
            else bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
        } catch (e: Exception) { null }
    }

    /**
     * Method names are matched case-insensitively with Locale.ROOT. Null input, an unknown method
     * or any exception during comparison all give -1, which callers must tell apart from a real
     * score of 0.
     */
    fun compare(a: Bitmap?, b: Bitmap?, method: String?): Float {
        if (a == null || b == null || method.isNullOrEmpty()) return -1f
        return try {
            when (method.lowercase(Locale.ROOT)) {
                "avghash", "ahash" -> compareAvgHash(a, b)
                "diffhash", "dhash" -> compareDiffHash(a, b)
                "hist", "histogram" -> compareHistogram(a, b)
                else -> -1f
            }
        } catch (e: Exception) { -1f }
    }

    fun compressByQuality(bitmap: Bitmap?, quality: Int): Bitmap? {
        if (bitmap == null) return null
        // Re-decoding the compressed bytes returns a new bitmap that shows the quality loss; the
        // input is left untouched.
        val bytes = ImageUtils.compressByQuality(bitmap, quality) ?: return null
        return ImageUtils.bytes2Bitmap(bytes)
    }

    fun compressBySampleSize(bitmap: Bitmap?, sampleSize: Int): Bitmap? {
        return if (bitmap == null) null else ImageUtils.compressBySampleSize(bitmap, sampleSize)
    }

    fun compressByScale(bitmap: Bitmap?, widthScale: Float, heightScale: Float): Bitmap? {
        return if (bitmap == null) null else ImageUtils.compressByScale(bitmap, widthScale, heightScale)
    }

    fun crop(bitmap: Bitmap?, x1: Int, y1: Int, x2: Int, y2: Int): Bitmap? {
        if (bitmap == null) return null
        val w = bitmap.width
        val h = bitmap.height
        // Takes corner coordinates with x2 and y2 exclusive, so (10, 10, 50, 30) yields a 40x20
        // bitmap; an empty or inverted box returns null.
        if (x1 < 0 || y1 < 0 || x2 > w || y2 > h || x1 >= x2 || y1 >= y2) return null
        return try { Bitmap.createBitmap(bitmap, x1, y1, x2 - x1, y2 - y1) } catch (e: Exception) { null }
    }

    fun fastBlur(bitmap: Bitmap?, scale: Float, radius: Float): Bitmap? {
        return if (bitmap == null) null else ImageUtils.fastBlur(bitmap, scale, radius)
    }

    fun getBitmap(filePath: String?): Bitmap? {
        return if (filePath == null) null else ImageUtils.getBitmap(filePath)
    }

    fun getBitmap(file: File?): Bitmap? {
        return if (file == null) null else ImageUtils.getBitmap(file)
    }

    /**
     * Reports the bitmap's state as a JSON string; a missing config is reported as "UNKNOWN".
     */
    fun getInfo(bitmap: Bitmap?): String? {
        if (bitmap == null) return null
        return try {
            val json = JSONObject()
            json.put("width", bitmap.width)
            json.put("height", bitmap.height)
            json.put("byteCount", bitmap.byteCount)
            json.put("config", bitmap.config?.name ?: "UNKNOWN")
            json.put("isRecycled", bitmap.isRecycled)
            json.put("hasAlpha", bitmap.hasAlpha())
            json.toString()
        } catch (e: Throwable) { null }
    }

    /**
     * The path must name an existing local file. Format comes from the extension rather than the
     * content. The decoded bitmap serves only for its dimensions and is recycled before the JSON
     * is returned.
     */
    fun getInfo(filePathOrUrl: String?): String? {
        if (filePathOrUrl == null || filePathOrUrl.isEmpty()) return null
        return try {
            val file = File(filePathOrUrl)
            if (!file.exists()) return null
            val bitmap = getBitmap(filePathOrUrl) ?: return null
            val json = JSONObject()
            json.put("width", bitmap.width)
            json.put("height", bitmap.height)
            val format = when {
                filePathOrUrl.lowercase().endsWith(".jpg") || filePathOrUrl.lowercase().endsWith(".jpeg") -> "JPEG"
                filePathOrUrl.lowercase().endsWith(".png") -> "PNG"
                filePathOrUrl.lowercase().endsWith(".webp") -> "WEBP"
                else -> "UNKNOWN"
            }
            json.put("format", format)
            json.put("size", file.length())
            json.put("path", file.absolutePath)
            json.put("rotateDegree", ImageUtils.getRotateDegree(filePathOrUrl))
            bitmap.recycle()
            json.toString()
        } catch (e: Throwable) { null }
    }

    fun gray(bitmap: Bitmap?): Bitmap? {
        return if (bitmap == null) null else ImageUtils.toGray(bitmap)
    }

    fun isImage(filePath: String?): Boolean {
        return if (filePath == null) false else ImageUtils.isImage(filePath)
    }

    fun readResBase64(path: String?, format: String?, quality: Int): String? {
        if (path == null || path.isEmpty()) return null
        // The bitmap is created here, so it is recycled in finally even if encoding fails; format
        // and quality follow bitmapToBase64's rules, PNG fallback included.
        val bitmap = getBitmap(path) ?: return null
        return try { bitmapToBase64(bitmap, format, quality) }
        finally { if (!bitmap.isRecycled) bitmap.recycle() }
    }

    fun recycle(bitmap: Bitmap?) {
        // Calling this twice or with null does nothing.
        if (bitmap == null || bitmap.isRecycled) return
        bitmap.recycle()
    }

    fun renderScriptBlur(bitmap: Bitmap?, radius: Float): Bitmap? {
        return if (bitmap == null) null else ImageUtils.renderScriptBlur(bitmap, radius)
    }

    fun rotate(bitmap: Bitmap?, degree: Int): Bitmap? {
        // Rotates around the bitmap's centre.
        return if (bitmap == null) null else ImageUtils.rotate(bitmap, degree, bitmap.width / 2f, bitmap.height / 2f)
    }

    fun round(bitmap: Bitmap?): Bitmap? {
        return if (bitmap == null) null else ImageUtils.toRound(bitmap)
    }

    fun round(bitmap: Bitmap?, radius: Int): Bitmap? {
        return if (bitmap == null) null else ImageUtils.toRoundCorner(bitmap, radius.toFloat())
    }

    fun save(bitmap: Bitmap?, filePath: String?, format: String?, quality: Int): Boolean {
        if (bitmap == null || filePath == null || filePath.isEmpty() || format == null || format.isEmpty()) return false
        val fmt = when (format.uppercase()) {
            "JPG", "JPEG" -> Bitmap.CompressFormat.JPEG
            "PNG" -> Bitmap.CompressFormat.PNG
            "WEBP" -> Bitmap.CompressFormat.WEBP
            else -> return false
        }
        // Unlike bitmapToBase64, an unknown format fails with false rather than defaulting to PNG.
        return ImageUtils.save(bitmap, filePath, fmt, quality)
    }

    fun saveToAlbum(bitmap: Bitmap?, format: String?, quality: Int): String? {
        if (bitmap == null || format == null || format.isEmpty()) return null
        val fmt = when (format.uppercase()) {
            "JPG", "JPEG" -> Bitmap.CompressFormat.JPEG
            "PNG" -> Bitmap.CompressFormat.PNG
            "WEBP" -> Bitmap.CompressFormat.WEBP
            else -> return null
        }
        // utilcodex's save2Album inserts the MIME type image/*, which MediaStore refuses from Android
        // 11 on, so the picture goes into DCIM/<package> through MediaStore with its real type.
        val ctx = UtilsMain.requireContext()
        // The type comes from the enum name, so JPEG gives "jpeg", the MIME type image/jpeg and a
        // name like "<millis>.jpeg".
        val type = fmt.name.lowercase(Locale.ROOT)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "${System.currentTimeMillis()}.$type")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/$type")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/${ctx.packageName}")
        }
        // Returns null when MediaStore refuses the insert.
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        // The stream is closed by use after compressing; a null stream aborts with null.
        ctx.contentResolver.openOutputStream(uri)?.use { bitmap.compress(fmt, quality, it) } ?: return null
        // The returned path is whatever UriUtils resolves for the new content URI and may be null
        // even after a successful write.
        return UriUtils.uri2File(uri)?.absolutePath
    }

    fun scale(bitmap: Bitmap?, widthScale: Float, heightScale: Float): Bitmap? {
        if (bitmap == null) return null
        // Scale arguments follow resolveScaleSize: ratios up to 1, pixel sizes above, and
        // non-positive to keep the aspect ratio.
        val size = resolveScaleSize(bitmap.width, bitmap.height, widthScale, heightScale) ?: return null
        return ImageUtils.scale(bitmap, size[0], size[1])
    }

    fun skew(bitmap: Bitmap?, kx: Float, ky: Float): Bitmap? {
        return if (bitmap == null) null else ImageUtils.skew(bitmap, kx, ky)
    }

    fun stackBlur(bitmap: Bitmap?, radius: Int): Bitmap? {
        return if (bitmap == null) null else ImageUtils.stackBlur(bitmap, radius)
    }
}
