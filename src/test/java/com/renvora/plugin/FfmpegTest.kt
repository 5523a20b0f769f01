/*
 * Runs the video operations object against a short clip that makeVideo builds before each test by
 * starting the ffmpeg command-line tool. Each test builds output paths with out, calls the
 * operations and checks their boolean results, then reads sizes, frame rates and durations back
 * through the same object's getWidth, getHeight and getInfo. A shared counter is bumped by every
 * message the operations report. The async and command tests take a snapshot of it and wait on the
 * difference, because background work gives no other sign that it has finished.
 */
package com.renvora.plugin

import android.graphics.BitmapFactory
import android.graphics.Color
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** FfmpegOps over the ffmpeg-kit stand-in, on a one-second 64x48 video that ffmpeg makes here. */
class FfmpegTest : PluginTest() {
    /**
     * Obtained at field init, and JUnit builds a fresh test instance per test method, so each test
     * gets its own reference; the message callback is set again in every makeVideo.
     */
    private val ffmpeg = UtilsMain.ffmpegOps()
    private lateinit var dir: File
    private lateinit var video: String
    /**
     * Tests compare it with a snapshot taken at their start rather than with zero, so earlier
     * counts do not matter.
     */
    private val messages = AtomicInteger()

    @Before
    fun makeVideo() {
        // The space in the directory name puts a space in every path the operations receive, which
        // is why the raw command strings further down quote their paths.
        dir = File(app.filesDir, "video dir").apply { mkdirs() }
        video = out("in.mp4")
        // Two lavfi inputs, a 64x48 test pattern at 10 fps and a 440 Hz tone, are cut to one
        // second by -t 1 and -shortest; videoInfoIsRead relies on exactly these numbers (duration
        // 1, width 64, height 48, fps 10).
        val make = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10",
            "-f", "lavfi", "-i", "sine=frequency=440", "-t", "1", "-pix_fmt", "yuv420p", "-c:v", "mpeg4", "-c:a", "aac",
            "-shortest", video).inheritIO().start()
        // A non-zero exit code from the external tool fails setup, so no test runs against a
        // missing or broken clip.
        assertEquals(0, make.waitFor())
        // Any message, whatever its content, counts as one.
        ffmpeg.setMessageCallback { messages.incrementAndGet() }
    }

    private fun out(name: String) = File(dir, name).path
    /**
     * File.length() is 0 for a missing file as well as an empty one, so either case counts as not
     * made.
     */
    private fun made(name: String) = File(out(name)).length() > 0
    /**
     * Gives width to height as a pair, so one assertEquals can check both sides.
     */
    private fun size(path: String) = ffmpeg.getWidth(path) to ffmpeg.getHeight(path)

    @Test
    fun videoInfoIsRead() {
        val info = JSONObject(ffmpeg.getInfo(video))
        assertEquals(1, info.getInt("duration"))
        assertEquals(64, info.getInt("width"))
        assertEquals(10.0, info.getDouble("fps"), 0.0)
        assertEquals(48, ffmpeg.getHeight(video))
        assertTrue(ffmpeg.isEnable())
        assertTrue(ffmpeg.getVersion().startsWith("ffmpeg version"))
        // A missing input gives -1 from getWidth and false from resize; neither call throws.
        assertEquals(-1, ffmpeg.getWidth(out("missing.mp4")))
        assertFalse(ffmpeg.resize(out("missing.mp4"), out("x.mp4"), 32, 24))
    }

    @Test
    fun videosAreEditedInPlaceOfTheCommand() {
        assertTrue(ffmpeg.extractFrame(video, out("frame.png"), 0.5))
        // By default resize keeps the aspect ratio: 64x48 fitted to 32 wide gives 48 * 32 / 64 =
        // 24 high, so the result is 32x24, not the requested 32x32.
        assertTrue(ffmpeg.resize(video, out("small.mp4"), 32, 32))
        assertEquals(32 to 24, size(out("small.mp4")))
        // Passing false stretches the frame to the exact 32x32 box.
        assertTrue(ffmpeg.resize(video, out("square.mp4"), 32, 32, false))
        assertEquals(32 to 32, size(out("square.mp4")))
        assertTrue(ffmpeg.changeFrameRate(video, out("fps5.mp4"), 5))
        assertEquals(5.0, JSONObject(ffmpeg.getInfo(out("fps5.mp4"))).getDouble("fps"), 0.0)
        assertTrue(ffmpeg.convertFormat(video, out("c.mkv")))
        // The ".data" extension names no container, so the format is given explicitly as "avi".
        assertTrue(ffmpeg.convertFormat(video, out("c.data"), "avi"))
        // Three cut forms: start only, start with an end of 0.5, and an explicit null end; all of
        // them succeed.
        assertTrue(ffmpeg.cut(video, out("cut1.mp4"), 0.2))
        assertTrue(ffmpeg.cut(video, out("cut2.mp4"), 0.0, 0.5))
        assertTrue(ffmpeg.cut(video, out("cut3.mp4"), 0.0, null))
        assertTrue(ffmpeg.merge(listOf(video, video), out("merged.mp4")))
        // Two copies of the one-second clip give a duration of 2.
        assertEquals(2, JSONObject(ffmpeg.getInfo(out("merged.mp4"))).getInt("duration"))
        // merge also accepts its inputs as a JSON array string.
        assertTrue(ffmpeg.merge("""["$video","${out("cut2.mp4")}"]""", out("merged2.mp4")))
        assertTrue(ffmpeg.flip(video, out("flip.mp4"), horizontal = true, vertical = true))
        // Offset 8,8 with a 32x16 window keeps only that window, as the size check below shows.
        assertTrue(ffmpeg.crop(video, out("crop.mp4"), 8, 8, 32, 16))
        assertEquals(32 to 16, size(out("crop.mp4")))
        // Padding is taken off the edges: the first and third values reduce the width (64 - 4 - 4
        // = 56) and the second and fourth reduce the height (48 - 8 - 8 = 32).
        assertTrue(ffmpeg.cropByPadding(video, out("pad.mp4"), "[4,8,4,8]"))
        assertEquals(56 to 32, size(out("pad.mp4")))
        // 40 + 40 would remove 80 pixels from a 64-wide frame, so the call is refused; the
        // two-element array on the next line is refused as well.
        assertFalse(ffmpeg.cropByPadding(video, out("pad2.mp4"), "[40,0,40,0]"))
        assertFalse(ffmpeg.cropByPadding(video, out("pad3.mp4"), "[1,2]"))
        // The synchronous merge throws IllegalArgumentException for an empty list and for
        // malformed JSON, while mergeAsync below reports the malformed case as a message.
        assertThrows(IllegalArgumentException::class.java) { ffmpeg.merge(emptyList(), out("none.mp4")) }
        assertThrows(IllegalArgumentException::class.java) { ffmpeg.merge("[broken", out("none.mp4")) }
    }

    @Test
    fun filtersAreApplied() {
        assertTrue(ffmpeg.addFadeEffect(video, out("fade.mp4"), 0.3, 0.3))
        assertTrue(ffmpeg.adjustTone(video, out("tone.mp4"), 30.0, 1.5))
        assertTrue(ffmpeg.adjustRGBChannels(video, out("rgb.mp4"), 0.2, 0.0, -0.2))
        assertTrue(ffmpeg.addVignette(video, out("vignette.mp4"), 0.8, 1.0, 0.25, 0.75))
        assertTrue(ffmpeg.blur(video, out("blur.mp4"), 2.0))
        assertTrue(ffmpeg.sharpen(video, out("sharp.mp4"), 1.0))
        assertTrue(ffmpeg.gammaCorrection(video, out("gamma.mp4"), 1.5))
        assertTrue(ffmpeg.addDenoiseFilter(video, out("denoise.mp4")))
        assertFalse(ffmpeg.addFadeEffect(video, out("x.mp4")))
        assertFalse(ffmpeg.adjustTone(video, out("x.mp4")))
        assertFalse(ffmpeg.adjustRGBChannels(video, out("x.mp4")))
        assertFalse(ffmpeg.addVignette(video, out("x.mp4"), 0.0))
        assertFalse(ffmpeg.blur(video, out("x.mp4"), 0.0))
        assertFalse(ffmpeg.sharpen(video, out("x.mp4"), 0.0))
        assertFalse(ffmpeg.gammaCorrection(video, out("x.mp4"), 1.0))
        assertFalse(ffmpeg.flip(video, out("x.mp4")))
        assertFalse(made("x.mp4"))
    }

    @Test
    fun asyncFormsRunOnTheWorkerAndReport() {
        // Snapshot of the counter; only messages raised after this point are counted.
        val before = messages.get()
        // Twenty-four async calls follow, one of them a broken merge, which leaves 23 that run a
        // command.
        ffmpeg.extractAudioAsync(video, out("a.m4a"))
        ffmpeg.extractAudioAsync(video, out("a.adts"), "adts")
        ffmpeg.extractFrameAsync(video, out("f.png"), 0.1)
        ffmpeg.resizeAsync(video, out("r.mp4"), 32, 24)
        ffmpeg.changeFrameRateAsync(video, out("fr.mp4"), 5)
        ffmpeg.convertFormatAsync(video, out("c.mkv"))
        ffmpeg.convertFormatAsync(video, out("c.data"), "avi")
        ffmpeg.cutAsync(video, out("c1.mp4"), 0.2)
        ffmpeg.cutAsync(video, out("c2.mp4"), 0.0, 0.5)
        ffmpeg.cutAsync(video, out("c3.mp4"), 0.0, null)
        ffmpeg.mergeAsync("""["$video","$video"]""", out("m.mp4"))
        ffmpeg.mergeAsync("[broken", out("m2.mp4"))
        ffmpeg.flipAsync(video, out("fl.mp4"), vertical = true)
        ffmpeg.addFadeEffectAsync(video, out("fa.mp4"), 0.3)
        ffmpeg.adjustToneAsync(video, out("t.mp4"), 10.0)
        ffmpeg.adjustRGBChannelsAsync(video, out("rgb.mp4"), 0.1)
        ffmpeg.addVignetteAsync(video, out("v.mp4"), 0.5)
        ffmpeg.blurAsync(video, out("b.mp4"), 1.0)
        ffmpeg.sharpenAsync(video, out("s.mp4"), 1.0)
        ffmpeg.adjustColorBalanceAsync(video, out("cb.mp4"), 0.5)
        ffmpeg.gammaCorrectionAsync(video, out("g.mp4"), 0.8)
        ffmpeg.addDenoiseFilterAsync(video, out("d.mp4"))
        ffmpeg.cropAsync(video, out("cr.mp4"), 0, 0, 16, 16)
        ffmpeg.cropByPaddingAsync(video, out("cp.mp4"), "[2,2,2,2]")
        // Two messages (start and end) a command, one for each getInfo that a form calls, and one
        // for the broken merge.
        assertTrue(eventually(60_000) { messages.get() - before == 23 * 2 + 2 + 1 })
        // Every output except the broken merge's m2.mp4 must exist and be non-empty.
        listOf("a.m4a", "a.adts", "f.png", "r.mp4", "fr.mp4", "c.mkv", "c.data", "c1.mp4", "c2.mp4", "c3.mp4", "m.mp4",
            "fl.mp4", "fa.mp4", "t.mp4", "rgb.mp4", "v.mp4", "b.mp4", "s.mp4", "cb.mp4", "g.mp4", "d.mp4", "cr.mp4", "cp.mp4")
            .forEach { assertTrue(it, made(it)) }
        // Colour balance towards red raises red and leaves green as it was.
        val (red, green) = listOf(video, out("cb.mp4")).map { path ->
            assertTrue(ffmpeg.extractFrame(path, "$path.png", 0.5))
            val frame = BitmapFactory.decodeFile("$path.png")
            // getPixels reads all 64 * 48 pixels with stride 64, one full row at a time.
            val pixels = IntArray(64 * 48).also { frame.getPixels(it, 0, 64, 0, 0, 64, 48) }
            pixels.map { Color.red(it) }.average() to pixels.map { Color.green(it) }.average()
        }.let { (plain, balanced) -> balanced.first - plain.first to balanced.second - plain.second }
        // A rise of more than 10 in red counts as moved towards red; green may drift by less than
        // 5 either way.
        assertTrue("red $red", red > 10)
        assertTrue("green $green", Math.abs(green) < 5)
    }

    @Test
    fun commandsAskTheLicence() {
        val before = messages.get()
        // The synchronous call returns false, and the check after the sleep shows it writes no
        // output.
        assertFalse(ffmpeg.executeCommand("-i \"$video\" -y \"${out("e.mkv")}\""))
        ffmpeg.executeCommandAsync("-i \"$video\" -y \"${out("e2.mkv")}\"")
        // The difference of 2 counts the messages from both calls together.
        assertTrue(eventually { messages.get() - before == 2 })
        // A short pause lets any late write appear before the test checks that neither file
        // exists.
        Thread.sleep(200)
        assertFalse(made("e.mkv") || made("e2.mkv"))
    }
}
