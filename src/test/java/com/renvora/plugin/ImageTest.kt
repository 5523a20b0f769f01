/*
 * Tests the bitmap operations on a 40x20 picture with a red left half and a blue right half, so
 * pixel colours show where content ends up after each conversion, clip or rotation. Round trips go
 * through Base64, byte arrays, files and the album, and transforms and filters are checked mostly
 * by output size. compare is checked with three method names, their aliases, and an unknown name.
 */
package com.renvora.plugin

import android.graphics.Bitmap
import android.graphics.Color
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE graphics mode gives real pixel storage, encoding and decoding, which the colour checks
 * depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageTest : PluginTest() {
    private val images = UtilsMain.imageOps()

    /** 40x20: the left half red, the right half blue. */
    private fun picture(): Bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until 40) for (y in 0 until 20) setPixel(x, y, if (x < 20) Color.RED else Color.BLUE)
    }

    private fun size(bitmap: Bitmap?) = bitmap!!.width to bitmap.height

    @Test
    fun bitmapsGoToAndFromBase64BytesAndFiles() {
        // The Base64 comes back without a data-URI prefix, and base64ToBitmap accepts the string
        // with one added.
        val png = images.bitmapToBase64(picture(), "png", 100)!!
        val back = images.base64ToBitmap("data:image/png;base64,$png")!!
        assertEquals(Color.BLUE, back.getPixel(30, 5))
        val file = File(app.filesDir, "pics/p.png")
        // Writing the file also creates the "pics" folder.
        assertTrue(images.base64ToRes(png, file.path))
        assertTrue(images.isImage(file.path))
        assertEquals(Color.BLUE, images.base64ToBitmap(images.readResBase64(file.path, "png", 100))!!.getPixel(35, 5))
        assertEquals(size(picture()), size(images.getBitmap(file)))
        assertEquals(Color.RED, images.getBitmap(file.path)!!.getPixel(1, 1))
        assertEquals(size(picture()), size(images.bytesToBitmap(images.bitmapToBytes(picture()))))
        assertEquals(size(picture()), size(images.bytesToBitmap(images.bitmapToBytes(picture(), "jpg", 80))))
        // gif is not a supported output format: bitmapToBytes and saveToAlbum return null and save
        // returns false.
        assertNull(images.bitmapToBytes(picture(), "gif", 80))
        assertTrue(images.save(picture(), File(app.filesDir, "pics/s.webp").path, "webp", 90))
        assertFalse(images.save(picture(), File(app.filesDir, "pics/s.gif").path, "gif", 90))
        val info = JSONObject(images.getInfo(file.path)!!)
        assertEquals("PNG", info.getString("format"))
        assertEquals(40, info.getInt("width"))
        // byteCount 3200 is 40 * 20 pixels at 4 bytes each for ARGB_8888.
        assertEquals("""{"width":40,"height":20,"byteCount":3200,"config":"ARGB_8888","isRecycled":false,"hasAlpha":true}""", images.getInfo(picture()))
        val album = images.saveToAlbum(picture(), "jpg", 90)!!
        assertTrue(album.contains("/DCIM/com.renvora.plugin/"))
        assertEquals(40 to 20, size(images.getBitmap(album)))
        assertNull(images.saveToAlbum(picture(), "gif", 90))

        assertNull(images.getBitmap(File(app.filesDir, "missing.png")))
        assertNull(images.getInfo(File(app.filesDir, "missing.png").path))
        assertFalse(images.isImage(File(app.filesDir, "missing.png").path))
        assertNull(images.base64ToBitmap(null))
        // The cast picks the Bitmap overload of getInfo.
        assertNull(images.getInfo(null as Bitmap?))
    }

    @Test
    fun bitmapsAreCutTransformedAndFiltered() {
        val p = picture()
        // clip takes x, y, width and height; at x = 20 it starts in the blue half, and 35 + 10
        // passes the 40-pixel width, so the next call gives null.
        assertEquals(Color.BLUE, images.clip(p, 20, 0, 10, 10)!!.getPixel(0, 0))
        assertNull(images.clip(p, 35, 0, 10, 10))
        // The assertions read crop's last two numbers as right and bottom edges: 0,0,10,5 gives
        // 10x5, and 10,0,5,5 puts right before left and gives null.
        assertEquals(10 to 5, size(images.crop(p, 0, 0, 10, 5)))
        assertNull(images.crop(p, 10, 0, 5, 5))
        assertEquals(20 to 10, size(images.scale(p, 0.5f, 0.5f)))
        // 80 with 0 gives 80x40, keeping the 2:1 ratio; two zeros give null.
        assertEquals(80 to 40, size(images.scale(p, 80f, 0f)))
        assertNull(images.scale(p, 0f, 0f))
        // A half turn moves the blue half to the left, so pixel 5,5 becomes blue.
        assertEquals(Color.BLUE, images.rotate(p, 180)!!.getPixel(5, 5))
        assertTrue(images.skew(p, 0.5f, 0f)!!.width > 40)
        // The corner pixel is fully transparent, both with the default radius and with 8.
        assertEquals(0, Color.alpha(images.round(p)!!.getPixel(0, 0)))
        assertEquals(0, Color.alpha(images.round(p, 8)!!.getPixel(0, 0)))
        val gray = images.gray(p)!!.getPixel(5, 5)
        assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray))
        assertEquals(size(p), size(images.fastBlur(p, 0.5f, 4f)))
        assertEquals(size(p), size(images.renderScriptBlur(p, 4f)))
        assertEquals(size(p), size(images.stackBlur(p, 4)))
        assertEquals(size(p), size(images.compressByQuality(p, 50)))
        assertEquals(20 to 10, size(images.compressBySampleSize(p, 2)))
        assertEquals(20 to 10, size(images.compressByScale(p, 0.5f, 0.5f)))
        val white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // The opaque white 4x4 mark at 0,0 with alpha 255 covers pixel 1,1.
        assertEquals(Color.WHITE, images.addImageWatermark(p, white, 0, 0, 255)!!.getPixel(1, 1))
        assertEquals(size(p), size(images.addTextWatermark(p, "w", 8, Color.WHITE, 0f, 0f)))
        val copy = images.clone(p)!!
        images.recycle(copy)
        assertTrue(copy.isRecycled)
        // A recycled bitmap cannot be cloned, so clone returns null.
        assertNull(images.clone(copy))
        assertNull(images.rotate(null, 90))
    }

    @Test
    fun bitmapsAreCompared() {
        val p = picture()
        val flipped = images.rotate(p, 180)!!
        for (method in listOf("avgHash", "dHash", "hist")) {
            // An identical clone scores 1 under each method.
            assertEquals(method, 1f, images.compare(p, images.clone(p), method), 0.001f)
        }
        assertTrue(images.compare(p, flipped, "ahash") < 0.5f)
        assertTrue(images.compare(p, flipped, "diffhash") < 1f)
        // The half turn keeps the colour counts, so the histogram scores 1 while both hashes drop;
        // an unknown method or a null bitmap gives -1.
        assertEquals(1f, images.compare(p, flipped, "histogram"), 0.001f)
        assertEquals(-1f, images.compare(p, flipped, "sift"))
        assertEquals(-1f, images.compare(p, null, "ahash"))
    }
}
