/*
 * Exercises the file, zip, content URI, shell, ROM and thread operations that UtilsMain hands out,
 * working inside a "work" folder under the app's files directory. Each test writes its own
 * fixtures, mostly through the operations themselves, and reads them back through the same
 * operations. It checks both the success values and the value each call gives on bad input: null,
 * false, -1, "[]" or an empty string. The thread test drives Robolectric's main looper by hand to
 * release delayed tasks.
 */
package com.renvora.plugin

import com.renvora.plugin.ops.ThreadOps
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream

class FileTest : PluginTest() {
    private val files = UtilsMain.fileOps()
    /**
     * Created on first use; by lazy makes mkdirs run once per test instance.
     */
    private val dir by lazy { File(app.filesDir, "work").apply { mkdirs() } }
    private fun path(name: String) = File(dir, name).path

    @Test
    fun filesAreWrittenAppendedAndRead() {
        assertTrue(files.write(path("a.txt"), "one\n"))
        assertTrue(files.append(path("a.txt"), "two\n"))
        assertTrue(files.append(path("sub/b.txt"), "é", "ISO-8859-1"))
        assertEquals("one\ntwo\n", files.read(path("a.txt")))
        assertArrayEquals(byteArrayOf(0xE9.toByte()), files.readBytes(path("sub/b.txt")))
        assertTrue(files.writeBytes(path("c.bin"), byteArrayOf(1, 2)))
        assertTrue(files.appendBytes(path("c.bin"), byteArrayOf(3)))
        assertArrayEquals(byteArrayOf(1, 2, 3), files.readBytes(path("c.bin")))
        // Two newline-terminated lines give 3, so the empty text after the last newline is counted
        // as a line.
        assertEquals(3, files.getLines(path("a.txt")))
        // The digest is returned as uppercase hex.
        assertEquals("2094B601DAAC3D68F5AED51D3C20F7CD", files.md5(path("a.txt")))
        // Eight bytes are reported with three decimals and a "B" unit.
        assertEquals("8.000B", files.getSize(path("a.txt")))

        assertNull(files.read(path("missing.txt")))
        // A directory path reads as null, the same as a missing file.
        assertNull(files.read(dir.path))
        assertNull(files.readBytes(path("missing.bin")))
        // An unknown charset name gives false instead of an exception.
        assertFalse(files.append(path("a.txt"), "x", "no-such-charset"))
        assertFalse(files.writeBytes(null, byteArrayOf()))
    }

    @Test
    fun filesAreCopiedMovedRenamedAndDeleted() {
        files.write(path("a.txt"), "a")
        // copy creates the missing "copy" folder; move then removes the source, as the next line
        // checks.
        assertTrue(files.copy(path("a.txt"), path("copy/a.txt")))
        assertTrue(files.move(path("copy/a.txt"), path("moved/a.txt")))
        assertFalse(files.isExists(path("copy/a.txt")))
        // rename takes only a new name, and the file stays in its folder.
        assertTrue(files.rename(path("moved/a.txt"), "b.txt"))
        assertEquals("a", files.read(path("moved/b.txt")))
        // delete removes a folder that still has a file in it.
        assertTrue(files.delete(path("moved")))
        assertFalse(files.isExists(path("moved")))
        assertFalse(files.copy(path("missing.txt"), path("x.txt")))

        listOf("x.log", "y.LOG", "z.txt", "keep.md").forEach { files.write(path("logs/$it"), it) }
        // The pattern matches x.log, y.LOG (case does not matter) and z.txt, so 3 files go and
        // keep.md stays.
        assertEquals(3, files.deleteFile(path("logs"), "*.log|txt"))
        // A pattern made only of blanks, commas and semicolons deletes nothing.
        assertEquals(0, files.deleteFile(path("logs"), " , ; "))
        assertEquals(-1, files.deleteFile(path("missing"), "*.log"))
        assertTrue(files.clearDir(path("logs")))
        assertTrue(files.isEmptyDir(path("logs")))
    }

    @Test
    fun pathsAndNamesAreTakenApart() {
        files.write(path("photos/cat.jpg"), "x")
        assertEquals("cat.jpg", files.getName(path("photos/cat.jpg")))
        // false drops the extension.
        assertEquals("cat", files.getName(path("photos/cat.jpg"), false))
        assertEquals("photos", files.getName(path("photos")))
        assertEquals("photos", files.getName(path("photos/"), true))
        assertEquals("jpg", files.getExtension(path("photos/cat.jpg")))
        assertEquals("", files.getExtension(path("photos/README")))
        // getDirName ends with a separator.
        assertEquals(path("photos") + "/", files.getDirName(path("photos/cat.jpg")))
        assertEquals("/a/", files.ensurePath("/a"))
        assertEquals("/a/", files.ensurePath("/a/"))
        // The two slashes at the join collapse into one; with an empty base only the name is left.
        assertEquals("/a/b", files.join("/a", "/b"))
        assertEquals("b", files.join("", "b"))
        // Judged by the checks below, a name with an extension is made as a file and one without
        // as a folder.
        assertTrue(files.create(path("made/new.txt")))
        assertTrue(files.create(path("made/dir")))
        assertTrue(files.isFile(path("made/new.txt")))
        assertTrue(files.isDir(path("made/dir")))
        assertTrue(files.isSubDirExists(dir.path, "made"))
        assertFalse(files.isSubDirExists(dir.path, "nothing"))
        assertTrue(files.hasSubDirs(path("made")))
        assertFalse(files.hasSubDirs(path("made/dir")))
        assertTrue(files.isEmptyDir(path("made/dir")))
        assertFalse(files.isEmptyDir(path("missing")))
        // getInfo gives JSON whose size is in bytes; the one-character file gives 1.
        val info = JSONObject(files.getInfo(path("photos/cat.jpg"))!!)
        assertEquals("jpg", info.getString("extension"))
        assertEquals(1, info.getLong("size"))
        assertNull(files.getInfo(path("missing")))
    }

    @Test
    fun directoriesAreListedAndCounted() {
        files.write(path("list/a.txt"), "a")
        files.write(path("list/b.log"), "bb")
        File(path("list/sub")).mkdirs()
        // Only files count, so the sub folder is left out: 2 of the 3 entries; the filter on the
        // next line is a bare extension without "*.".
        assertEquals(2, files.getFileCount(path("list")))
        assertEquals(1, files.getFileCount(path("list"), "log"))
        assertEquals(-1, files.getFileCount(path("missing")))
        // A null pattern lists every entry, folders included.
        assertEquals(listOf("b.log"), names(files.listDir(path("list"), "*.log")))
        assertEquals(setOf("a.txt", "b.log", "sub"), names(files.listDir(path("list"), null)).toSet())
        // false lists only folders; true adds the files.
        assertEquals(listOf("sub"), names(files.listChildDir(path("list"), false)))
        assertEquals(setOf("a.txt", "b.log", "sub"), names(files.listChildDir(path("list"), true)).toSet())
        assertEquals("[]", files.listDir(path("missing"), null))
    }

    /**
     * Collects the fileName field of each object in array order.
     */
    private fun names(json: String) = JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("fileName") } }

    @Test
    fun zipsAreMadeAndUnpacked() {
        val zip = UtilsMain.zipOps()
        files.write(path("src/a.txt"), "a")
        files.write(path("src/b.txt"), "b")
        assertTrue(zip.zipFile(path("src/a.txt"), path("one.zip")))
        assertTrue(zip.zipFiles(path("src"), path("all.zip")))
        // b.txt lands straight under out, so zipFiles stores entries relative to the zipped
        // folder.
        assertTrue(zip.unzipFile(path("all.zip"), path("out")))
        assertEquals("b", files.read(path("out/b.txt")))
        assertTrue(zip.unzipFile(path("one.zip"), path("out2"), "UTF-8"))
        assertEquals("a", files.read(path("out2/a.txt")))

        files.copy(path("one.zip"), path("drop/one.zip"))
        files.write(path("drop/notes.txt"), "not a zip")
        // Only one.zip matches "zip"; its content is unpacked into the same folder, where a.txt
        // then appears.
        val result = JSONArray(zip.unzipByPattern(path("drop"), "zip"))
        assertEquals(1, result.length())
        assertTrue(result.getJSONObject(0).getBoolean("unzipped"))
        assertTrue(files.isFile(path("drop/a.txt")))
        // A blank pattern takes every file in the folder, and each one that is not a zip,
        // including the a.txt just unpacked, is reported with unzipped false.
        val all = JSONArray(zip.unzipByPattern(path("drop"), " "))
        assertEquals(setOf("one.zip" to true, "notes.txt" to false, "a.txt" to false),
            (0 until all.length()).map { all.getJSONObject(it).let { o -> o.getString("fileName") to o.getBoolean("unzipped") } }.toSet())
        assertEquals("[]", zip.unzipByPattern(path("missing"), null))
        // Entry names are written in GBK, so unzipping must name that charset to get the Chinese
        // folder and file names back.
        ZipOutputStream(File(path("gbk.zip")).outputStream(), Charset.forName("GBK")).use {
            it.putNextEntry(ZipEntry("文件/名.txt"))
            it.write("g".toByteArray())
        }
        assertTrue(zip.unzipFile(path("gbk.zip"), path("out4"), "GBK"))
        assertEquals("g", files.read(path("out4/文件/名.txt")))
        // unzipFile throws ZipException for a file that is not a zip, where unzipByPattern only
        // reports false.
        assertThrows(ZipException::class.java) { zip.unzipFile(path("drop/notes.txt"), path("out3")) }
    }

    @Test
    fun filesMapToContentUrisAndBack() {
        val uris = UtilsMain.uriOps()
        files.write(path("shared.txt"), "s")
        val uri = uris.file2Uri(path("shared.txt"))
        // The URI carries the fileprovider authority and a files_path segment, followed by the
        // path relative to the files directory.
        assertEquals("content://com.renvora.plugin.utilcode.fileprovider/files_path/work/shared.txt", uri)
        assertEquals(File(path("shared.txt")).absolutePath, uris.uri2File(uri))
        // A missing file gives an empty string, not null.
        assertEquals("", uris.file2Uri(path("missing.txt")))
    }

    @Test
    fun shellCommandsRun() {
        val shell = UtilsMain.shellOps()
        // The output comes back without echo's trailing newline.
        assertEquals("hi", shell.execCmd("echo hi", false))
        assertTrue(shell.execCmdSuccess("true", false))
        assertFalse(shell.execCmdSuccess("exit 3", false))
        assertFalse(shell.execCmdSuccess("exit 3", true))
    }

    @Test
    fun romChecksReadTheBuild() {
        val rom = UtilsMain.romOps()
        // Under Robolectric's build values no vendor check matches, and the ROM name is
        // "robolectric".
        assertFalse(rom.isXiaomi() || rom.isHuawei() || rom.isSamsung() || rom.isOppo() || rom.isVivo())
        assertEquals("robolectric", rom.getRomInfo().name)
    }

    @Test
    fun tasksRunOnTheUiAndBackgroundThreads() {
        val threads = UtilsMain.threadOps()
        val ran = AtomicBoolean()
        // Called from the test's main thread, the task runs before the call returns, so ran is
        // already set.
        ThreadOps.runOnUiThread { ran.set(threads.isMainThread) }
        assertTrue(ran.get())
        val delayed = AtomicBoolean()
        // The delayed task waits on Robolectric's paused main looper until it is advanced by the
        // same 500 ms.
        threads.runOnUiThreadDelayed({ delayed.set(true) }, 500)
        assertFalse(delayed.get())
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(delayed.get())
        // Starts as null, so eventually waits until the task has run; false then means it ran off
        // the main thread.
        val background = AtomicReference<Boolean>()
        threads.runOnBackground { background.set(threads.isMainThread) }
        assertTrue(eventually { background.get() == false })
    }
}
