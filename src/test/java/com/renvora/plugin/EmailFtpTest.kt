/*
 * Runs EmailOps against a GreenMail SMTP server and FtpOps against a MockFtpServer. Both bind to
 * port 0 so the system picks a free port, which is then read back. SMTP configs are stored under a
 * trimmed name and checked by a real login; every send, sync or async, comes back with licence
 * code -7 and reaches no mailbox. FTP covers one-shot calls that connect by themselves and a
 * session opened with connect, whose commands fail after disconnect. @After stops both servers.
 */
package com.renvora.plugin

import android.graphics.Bitmap
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockftpserver.fake.FakeFtpServer
import org.mockftpserver.fake.UserAccount
import org.mockftpserver.fake.filesystem.DirectoryEntry
import org.mockftpserver.fake.filesystem.FileEntry
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem
import java.io.File

/** EmailOps against a GreenMail SMTP server and FtpOps against a MockFtpServer, both on loopback. */
class EmailFtpTest : PluginTest() {
    private val email = UtilsMain.emailOps()
    private val ftp = UtilsMain.ftpOps()
    private var smtp: GreenMail? = null
    private var ftpServer: FakeFtpServer? = null

    @After
    fun stopServers() {
        smtp?.stop()
        ftp.disconnect()
        ftpServer?.stop()
    }

    private fun startSmtp(): Int {
        val server = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
        server.start()
        server.setUser("me@test.local", "me", "secret")
        smtp = server
        return server.smtp.port
    }

    /**
     * Argument order: name, host, port, login, password, from address, display name, security
     * mode, a flag, then two 5000 ms timeouts.
     */
    private fun configure(name: String, port: Int, password: String, security: String = "NONE") =
        email.configSmtp(name, "127.0.0.1", port, "me", password, "me@test.local", "Me", security, true, 5000, 5000)

    private fun code(result: String) = JSONObject(result).getInt("code")

    @Test
    fun smtpConfigsAreKeptAndLoginIsTested() {
        val port = startSmtp()
        // " main " is stored as "main", and " starttls " is accepted, so names and modes are
        // trimmed.
        assertTrue(configure(" main ", port, "secret"))
        assertTrue(configure("tls", port, "secret", " starttls "))
        assertTrue(configure("ssl", 465, "secret", "ssl"))
        assertTrue(email.hasConfig("main"))
        // Result codes: 0 for a good login, 1006 when STARTTLS is asked of a plain server, 1004
        // for a wrong password and 1002 for an unknown config name.
        assertEquals(0, code(email.testSmtpLogin("main")))
        assertEquals(1006, code(email.testSmtpLogin("tls")))
        assertTrue(configure("wrong", port, "nope"))
        assertEquals(1004, code(email.testSmtpLogin("wrong")))
        assertEquals(1004, email.lastErrorCode)
        assertEquals(1002, code(email.testSmtpLogin("missing")))

        // An unknown security mode or a bad from address is rejected with 1001 at config time,
        // before any connection.
        assertFalse(configure("bad", port, "secret", "TLS13"))
        assertEquals(1001, email.lastErrorCode)
        assertFalse(email.configSmtp("bad", "127.0.0.1", port, "me", "p", "not-an-address", "", "NONE", false, 0, 0))
        assertTrue(email.removeConfig("main"))
        assertFalse(email.hasConfig("main"))
        assertTrue(email.clearConfigs())
        assertFalse(email.hasConfig("tls"))
    }

    @Test
    fun addressesAreValidated() {
        // Accepts an array of strings or {email,name} objects, a single string or a single object.
        // One bad entry makes the whole list fail with 1001.
        val list = JSONObject(email.validateAddresses("""["a@x.com",{"email":"b@x.com","name":"B"}]"""))
        assertEquals(2, list.getInt("count"))
        assertEquals("B", list.getJSONArray("addresses").getJSONObject(1).getString("name"))
        assertEquals(1, JSONObject(email.validateAddresses("\"c@x.com\"")).getInt("count"))
        assertEquals(1, JSONObject(email.validateAddresses("""{"email":"d@x.com"}""")).getInt("count"))
        assertEquals(1001, code(email.validateAddresses("""["a@x.com","nope"]""")))
        assertEquals(1001, code(email.validateAddresses("""[1]""")))
        assertEquals(1001, code(email.validateAddresses("""[broken""")))
    }

    @Test
    fun everySendIsRefusedWithoutLicence() {
        val port = startSmtp()
        configure("main", port, "secret")
        val to = """["you@test.local"]"""
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val results = listOf(
            email.sendTestMail("main", "you@test.local"),
            email.sendMail("main", to, "s", "t"),
            email.sendMail("main", to, "[]", "[]", "s", "t", "[]"),
            email.sendMail("main", to, "s", "t", "[]"),
            email.sendMail("main", to, "s", "t", bitmap),
            email.sendMail("main", to, "s", "t", arrayOf<Bitmap>(bitmap)),
            email.sendMail("main", to, "s", "t", arrayOf<Any>(bitmap)),
        )
        // Every overload refuses with -7, and lastErrorCode, lastErrorMessage and lastResult all
        // keep that refusal.
        results.forEach { assertEquals(-7, code(it)) }
        assertEquals(-7, email.lastErrorCode)
        assertEquals("高级接口需要有效授权", email.lastErrorMessage)
        assertEquals(-7, code(email.lastResult))

        // The async send returns success at once. Reusing the id t1 while it is still known gives
        // 1001. The task then ends as failed with -7, so cancel fails, and an unknown id reports
        // the status missing.
        assertTrue(JSONObject(email.sendMailAsync("main", "t1", to, "s", "t", "[]")).getBoolean("success"))
        assertEquals(1001, code(email.sendMailAsync("main", "t1", to, "s", "t", "[]")))
        assertTrue(eventually { JSONObject(email.getTaskStatus("t1")).getString("status") == "failed" })
        assertEquals(-7, code(email.getTaskStatus("t1")))
        assertFalse(email.cancelTask("t1"))
        assertFalse(email.cancelTask("unknown"))
        assertEquals("missing", JSONObject(email.getTaskStatus("unknown")).getString("status"))
        assertEquals(0, smtp!!.receivedMessages.size)
    }

    private fun startFtp(): Int {
        // The fake file system holds the root folder and /x containing "remote", which is 6 bytes.
        // User homed's /home folder is only added later.
        val fileSystem = UnixFakeFileSystem()
        fileSystem.add(DirectoryEntry("/"))
        fileSystem.add(FileEntry("/x", "remote"))
        val server = FakeFtpServer()
        server.fileSystem = fileSystem
        server.addUserAccount(UserAccount("user", "pass", "/"))
        server.addUserAccount(UserAccount("homed", "pass", "/home"))
        server.serverControlPort = 0
        server.start()
        ftpServer = server
        return server.serverControlPort
    }

    private fun ok(result: String) = JSONObject(result).getBoolean("success")

    @Test
    fun ftpFilesAreUploadedListedAndManaged() {
        val port = startFtp()
        val local = File(app.filesDir, "up.txt").apply { writeText("hello") }
        assertTrue(ok(ftp.uploadFileOnce("127.0.0.1", port, "user", "pass", local.path, "a.txt")))
        assertTrue(ok(ftp.connect("127.0.0.1", port, "user", "pass")))
        assertTrue(JSONObject(ftp.isConnected()).getBoolean("connected"))
        assertEquals("/", JSONObject(ftp.pwd()).getString("path"))
        assertFalse(ok(ftp.uploadFile(local.path, "/b.txt")))

        val files = JSONObject(ftp.listFiles("/")).getJSONArray("files")
        assertEquals(setOf("a.txt", "x"), (0 until files.length()).map { files.getJSONObject(it).getString("name") }.toSet())
        assertTrue(files.getJSONObject(0).get("date") is Number)
        // createDir builds nested folders and succeeds again when they already exist, leaving the
        // working folder at /.
        assertTrue(ok(ftp.createDir("/d1/d2")))
        assertTrue(ok(ftp.createDir("/d1/d2")))
        assertEquals("/", JSONObject(ftp.pwd()).getString("path"))
        val info = JSONObject(ftp.getFileInfo("/x"))
        assertEquals("file", info.getString("type"))
        assertEquals(6, info.getLong("size"))
        assertTrue(info.get("date") is Number)
        assertFalse(JSONObject(ftp.getFileInfo("/none")).getBoolean("exists"))
        // listDirs returns full paths such as /d1, while listFiles returns bare names.
        assertEquals("/d1", JSONObject(ftp.listDirs("/")).getJSONArray("dirs").getString(0))
        assertTrue(ok(ftp.rename("/a.txt", "/d1/d2/b.txt")))
        val download = JSONObject(ftp.downloadFile("/d1/d2/b.txt", app.cacheDir.path))
        assertEquals("hello", File(download.getString("filePath")).readText())
        // A missing remote file fails the download, and a second delete of the same file fails.
        assertFalse(ok(ftp.downloadFile("/none", app.cacheDir.path)))
        assertTrue(ok(ftp.deleteFile("/d1/d2/b.txt")))
        assertFalse(ok(ftp.deleteFile("/d1/d2/b.txt")))
        assertTrue(ok(ftp.deleteDir("/d1/d2")))
        assertTrue(ok(ftp.disconnect()))
        assertFalse(JSONObject(ftp.isConnected()).getBoolean("connected"))
        // After disconnect, pwd fails, because session commands need an open connection.
        assertFalse(ok(ftp.pwd()))

        val once = JSONObject(ftp.downloadFileOnce("127.0.0.1", port, "user", "pass", "/x", app.cacheDir.path, "x.txt"))
        assertEquals("remote", File(once.getString("filePath")).readText())
        // A wrong password makes connect fail.
        assertFalse(ok(ftp.connect("127.0.0.1", port, "user", "wrong")))

        // Relative paths start at the login's home folder.
        ftpServer!!.fileSystem.add(DirectoryEntry("/home"))
        assertTrue(ok(ftp.uploadFileOnce("127.0.0.1", port, "homed", "pass", local.path, "sub/c.txt")))
        assertTrue(ok(ftp.connect("127.0.0.1", port, "homed", "pass")))
        assertTrue(ok(ftp.createDir("e")))
        assertEquals("/home", JSONObject(ftp.pwd()).getString("path"))
        assertTrue(ftpServer!!.fileSystem.isDirectory("/home/e"))
        assertTrue(ftpServer!!.fileSystem.isFile("/home/sub/c.txt"))
    }
}
