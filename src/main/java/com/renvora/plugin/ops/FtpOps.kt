/*
 * Wraps an Apache Commons Net FTP or FTPS client in a singleton that holds one session at a time,
 * and every public method reports its outcome as a JSON string with a "success" flag instead of
 * throwing. connect closes any earlier session, opens and configures a new client, then publishes
 * it in the shared fields. The remote operations read that field and return an error until connect
 * has succeeded. The *Once helpers connect, run a single transfer and disconnect, so any session
 * open before the call is gone afterwards.
 */
package com.renvora.plugin.ops

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPSClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * FTP 客户端操作插件
 * 支持 FTP / FTPS(显式/隐式 TLS)
 */
object FtpOps {
    private const val TAG = ""
    /**
     * The one live session shared by every operation; null means not connected. It is assigned
     * only after login, file type and data mode are all set, and it is cleared by
     * disconnectInternal.
     */
    private var ftp: FTPClient? = null
    /**
     * Set together with ftp when connect succeeds and reset to null (port to 21) by
     * disconnectInternal.
     */
    private var currentHost: String? = null
    private var currentPort: Int = 21
    private var currentUsername: String? = null
    private var currentPassword: String? = null

    /**
     * Shape of every failure: {"success": false, "error": message}. isOk reads the same "success"
     * key to decide whether a *Once helper goes on.
     */
    private fun errorResult(message: String): String {
        return JSONObject().apply {
            put("success", false)
            put("error", message)
        }.toString()
    }

    /**
     * Works like mkdir -p: for each segment it tries to change into the directory and creates it
     * only when that fails. For "a/b" with working directory "/home" it visits "/home/a" and then
     * "/home/a/b". It returns false at the first segment that can neither be entered nor created.
     */
    private fun ensureRemoteDir(client: FTPClient, path: String): Boolean {
        // Blank, root and "." need no work and count as already present.
        if (path.isBlank() || path == "/" || path == ".") return true
        val parts = path.split("/").filter { it.isNotEmpty() }
        // A relative path starts at the working directory, which is restored at the end.
        val start = client.printWorkingDirectory() ?: "/"
        // An absolute path starts from "" so the first segment becomes "/x". trimEnd stops a root
        // working directory from producing "//x".
        var current = if (path.startsWith("/")) "" else start.trimEnd('/')
        for (part in parts) {
            current = "$current/$part"
            if (!client.changeWorkingDirectory(current)) {
                if (!client.makeDirectory(current)) {
                    return false
                }
            }
        }
        // Changing into each segment moved the session, so the original directory is restored.
        // Later relative paths then resolve as before.
        client.changeWorkingDirectory(start)
        return true
    }

    /**
     * Builds the success record shared by both lookup paths in getFileInfo. When the entry has an
     * empty name, the last segment of the requested path is used instead. A missing timestamp
     * becomes 0, and entries that are neither directory nor file are typed "unknown".
     */
    private fun buildFileInfoJson(path: String, file: FTPFile): JSONObject {
        return JSONObject().apply {
            put("success", true)
            put("exists", true)
            put("name", if (file.name.isEmpty()) path.substringAfterLast("/") else file.name)
            put("path", path)
            put("size", file.size)
            put("date", file.timestamp?.timeInMillis ?: 0L)
            put("type", if (file.isDirectory) "dir" else if (file.isFile) "file" else "unknown")
        }
    }

    /**
     * 连接 FTP 服务器
     * @param host 服务器地址
     * @param port 端口
     * @param username 用户名
     * @param password 密码
     * @param useSsl 是否使用 FTPS
     * @param implicitSsl 是否使用隐式 TLS
     * @param passive 被动模式
     * @param binary 二进制传输
     * @param timeoutMs 超时时间(毫秒)
     */
    fun connect(
        host: String,
        port: Int = 21,
        username: String,
        password: String,
        useSsl: Boolean = false,
        implicitSsl: Boolean = false,
        passive: Boolean = true,
        binary: Boolean = true,
        timeoutMs: Int = 10000
    ): String {
        // Holds the new client outside the try, so the catch can close its socket even when the
        // failure happens before ftp is assigned.
        var opened: FTPClient? = null
        return try {
            // Drops any earlier session first, so a failed reconnect leaves the object
            // disconnected rather than on the old server.
            disconnectInternal()

            val client = if (useSsl) {
                // The constructor flag picks implicit TLS (encrypted from the first byte) over
                // explicit TLS (plain connect followed by AUTH TLS).
                FTPSClient(implicitSsl)
            } else {
                FTPClient()
            }
            opened = client

            // These three set, in order, the socket connect timeout, the default read timeout for
            // the control connection, and the timeout for data connections. All three use the same
            // value.
            client.connectTimeout = timeoutMs
            client.setDefaultTimeout(timeoutMs)
            client.setDataTimeout(timeoutMs)

            client.connect(host, port)
            // On a rejected login the server's reply text becomes the error, and the socket is
            // closed by hand because ftp was never assigned.
            if (!client.login(username, password)) {
                val reply = client.replyString.trim()
                client.disconnect()
                return errorResult("" + reply)
            }

            // File type and passive or active mode are client settings applied after login, and
            // they govern every later transfer on this session.
            if (binary) {
                client.setFileType(FTP.BINARY_FILE_TYPE)
            } else {
                client.setFileType(FTP.ASCII_FILE_TYPE)
            }
            if (passive) {
                client.enterLocalPassiveMode()
            } else {
                client.enterLocalActiveMode()
            }

            // The session and its parameters are published only here, so a failure on any earlier
            // step leaves no half-configured client in ftp.
            ftp = client
            currentHost = host
            currentPort = port
            currentUsername = username
            currentPassword = password

            JSONObject().apply {
                put("success", true)
                put("host", host)
                put("port", port)
                put("", useSsl)
                put("passive", passive)
            }.toString()
        } catch (e: Exception) {
            // Clears shared state and closes the client that was being opened. runCatching keeps a
            // second failure from hiding the original message.
            disconnectInternal()
            runCatching { opened?.disconnect() }
            errorResult("" + e.message)
        }
    }

    /**
     * 上传文件到 FTP 服务器
     * @param localFilePath 本地文件路径
     * @param remotePath 远程文件路径
     */
    private fun uploadFileInternal(localFilePath: String, remotePath: String): String {
        // Shared by uploadFile and uploadFileOnce. The caller must already be connected.
        val client = ftp ?: return errorResult("未连接到 FTP 服务器，请先调用 connect()")
        val local = File(localFilePath)
        if (!local.exists() || !local.isFile) {
            return errorResult("本地文件不存在: $localFilePath")
        }
        return try {
            // Takes the parent directory of the target: "dir/sub/f.txt" gives "dir/sub". A bare
            // "f.txt" gives "", which ensureRemoteDir treats as existing.
            val remoteDir = remotePath.substringBeforeLast("/", "")
            ensureRemoteDir(client, remoteDir)
            val input = FileInputStream(local)
            // use closes the local stream whether storeFile returns or throws. On a false result
            // the server's last reply becomes the error.
            input.use { stream ->
                val ok = client.storeFile(remotePath, stream)
                if (ok) {
                    JSONObject().apply {
                        put("success", true)
                        put("remotePath", remotePath)
                        put("fileSize", local.length())
                    }.toString()
                } else {
                    val reply = client.replyString.trim()
                    errorResult("" + reply)
                }
            }
        } catch (e: Exception) {
            errorResult("" + e.message)
        }
    }

    fun uploadFile(localFilePath: String, remotePath: String): String {
        // Uploading through the session API goes ahead only when LicenseOps.ensureAdvancedAllowed
        // returns true.
        if (!LicenseOps.ensureAdvancedAllowed("FtpOps.uploadFile")) {
            return errorResult("高级接口需要有效授权")
        }
        return uploadFileInternal(localFilePath, remotePath)
    }

    /**
     * 一次性上传文件
     * @param host 服务器地址
     * @param port 端口
     * @param username 用户名
     * @param password 密码
     * @param localFilePath 本地文件路径
     * @param remotePath 远程文件路径
     * @param useSsl 是否使用 FTPS
     * @param timeoutMs 超时时间(毫秒)
     */
    fun uploadFileOnce(
        host: String,
        port: Int,
        username: String,
        password: String,
        localFilePath: String,
        remotePath: String,
        useSsl: Boolean = false,
        timeoutMs: Int = 10000
    ): String {
        // Connects with explicit TLS when useSsl is set, passive mode and binary type. A failed
        // connect result is returned unchanged.
        val connectResult = connect(host, port, username, password, useSsl, false, true, true, timeoutMs)
        if (!isOk(connectResult)) return connectResult
        // The result is kept before disconnecting, so a failed upload still closes the session and
        // returns the upload error.
        val result = uploadFileInternal(localFilePath, remotePath)
        disconnect()
        return result
    }

    /**
     * 从 FTP 服务器下载文件
     * @param remotePath 远程文件路径
     * @param saveDir 本地保存目录
     * @param fileName 本地文件名（为空则使用远程文件名）
     */
    fun downloadFile(remotePath: String, saveDir: String, fileName: String? = null): String {
        val client = ftp ?: return errorResult("未连接到 FTP 服务器，请先调用 connect()")
        return try {
            val dir = File(saveDir)
            if (!dir.exists()) {
                dir.mkdirs()
            }

            // A null fileName takes the last path segment: "a/b.txt" gives "b.txt". A path with no
            // slash is used whole through the default argument.
            val actualFileName = fileName ?: remotePath.substringAfterLast("/", remotePath)
            val localPath = "$saveDir/$actualFileName"
            // Creates or truncates the local file before any data is fetched.
            val output = FileOutputStream(localPath)
            output.use { stream ->
                val ok = client.retrieveFile(remotePath, stream)
                if (ok) {
                    JSONObject().apply {
                        put("success", true)
                        put("filePath", localPath)
                        put("fileSize", File(localPath).length())
                    }.toString()
                } else {
                    // A failed retrieval removes the local file, so no empty or partial copy stays
                    // behind.
                    File(localPath).delete()
                    val reply = client.replyString.trim()
                    errorResult("" + reply)
                }
            }
        } catch (e: Exception) {
            errorResult("" + e.message)
        }
    }

    /**
     * 一次性下载文件
     * @param host 服务器地址
     * @param port 端口
     * @param username 用户名
     * @param password 密码
     * @param remotePath 远程文件路径
     * @param saveDir 本地保存目录
     * @param fileName 本地文件名（为空则使用远程文件名）
     * @param useSsl 是否使用 FTPS
     * @param timeoutMs 超时时间(毫秒)
     */
    fun downloadFileOnce(
        host: String,
        port: Int,
        username: String,
        password: String,
        remotePath: String,
        saveDir: String,
        fileName: String? = null,
        useSsl: Boolean = false,
        timeoutMs: Int = 10000
    ): String {
        // Same connection settings as uploadFileOnce. The session is closed after the download
        // whatever its outcome.
        val connectResult = connect(host, port, username, password, useSsl, false, true, true, timeoutMs)
        if (!isOk(connectResult)) return connectResult
        val result = downloadFile(remotePath, saveDir, fileName)
        disconnect()
        return result
    }

    /**
     * 列出远程目录中的文件
     * @param remotePath 远程目录路径
     */
    fun listFiles(remotePath: String): String {
        val client = ftp ?: return errorResult("未连接到 FTP 服务器，请先调用 connect()")
        return try {
            // Parses the server's LIST output for the directory, and the same call backs listDirs.
            val files = client.listFiles(remotePath)
            val result = JSONArray()
            for (f in files) {
                // Only regular files are returned. Directories and other entry kinds are skipped.
                if (f.isFile) {
                    result.put(JSONObject().apply {
                        put("name", f.name)
                        put("size", f.size)
                        put("date", f.timestamp?.timeInMillis ?: 0)
                        // The listed directory and the name are joined with exactly one slash:
                        // "/a/" and "x" give "/a/x".
                        put("path", remotePath.trimEnd('/') + "/" + f.name)
                    })
                }
            }
            JSONObject().apply {
                put("success", true)
                put("files", result)
            }.toString()
        } catch (e: Exception) {
            errorResult("列出文件失败: " + e.message)
        }
    }

    /**
     * 列出远程目录中的子目录
     * @param remotePath 远程目录路径
     */
    fun listDirs(remotePath: String): String {
        val client = ftp ?: return errorResult("未连接到 FTP 服务器，请先调用 connect()")
        return try {
            val files = client.listFiles(remotePath)
            val result = JSONArray()
            for (f in files) {
                if (f.isDirectory) {
                    // Unlike listFiles, this yields plain path strings rather than objects.
                    result.put(remotePath.trimEnd('/') + "/" + f.name)
                }
            }
            JSONObject().apply {
                put("success", true)
                put("dirs", result)
            }.toString()
        } catch (e: Exception) {
            errorResult("列出目录失败: " + e.message)
        }
    }

    /**
     * 删除 FTP 服务器上的文件
     * @param remotePath 远程文件路径
     */
    fun deleteFile(remotePath: String): String {
        val client = ftp ?: return errorResult("未连接到 FTP 服务器，请先调用 connect()")
        return try {
            val ok = client.deleteFile(remotePath)
            if (ok) {
                JSONObject().apply {
                    put("success", true)
                    put("remotePath", remotePath)
                }.toString()
            } else {
                val reply = client.replyString.trim()
                errorResult("" + reply)
            }
        } catch (e: Exception) {
            errorResult("" + e.message)
        }
    }

    /**
     * 重命名/移动远程文件
     * @param from 原路径
     * @param to 目标路径
     */
    fun rename(from: String, to: String): String {
        val client = ftp ?: return errorResult("未连接到 FTP 服务器，请先调用 connect()")
        return try {
            val ok = client.rename(from, to)
            if (ok) {
                JSONObject().apply {
                    put("success", true)
                    put("from", from)
                    put("", to)
                }.toString()
            } else {
                val reply = client.replyString.trim()
                errorResult("" + reply)
            }
        } catch (e: Exception) {
            errorResult("" + e.message)
        }
    }

    /**
     * 创建远程目录
     * @param remotePath 远程目录路径
     */
    fun createDir(remotePath: String): String {
        val client = ftp ?: return errorResult("未连接到 FTP 服务器，请先调用 connect()")
        return try {
            // Missing parent directories are created too, and an existing directory counts as
            // success. On failure the reply is the one left by the last command sent.
            val ok = ensureRemoteDir(client, remotePath)
            if (ok) {
                JSONObject().apply {
                    put("success", true)
                    put("path", remotePath)
                }.toString()
            } else {
                val reply = client.replyString.trim()
                errorResult("" + reply)
            }
        } catch (e: Exception) {
            errorResult("" + e.message)
        }
    }

    /**
     * 删除远程目录
     * @param remotePath 远程目录路径
     */
    fun deleteDir(remotePath: String): String {
        val client = ftp ?: return errorResult("未连接到 FTP 服务器，请先调用 connect()")
        return try {
            // Sends a single remove command for the directory. Nothing here deletes its contents
            // first.
            val ok = client.removeDirectory(remotePath)
            if (ok) {
                JSONObject().apply {
                    put("success", true)
                    put("path", remotePath)
                }.toString()
            } else {
                val reply = client.replyString.trim()
                errorResult("" + reply)
            }
        } catch (e: Exception) {
            errorResult("" + e.message)
        }
    }

    /**
     * 获取当前远程目录
     */
    fun pwd(): String {
        val client = ftp ?: return errorResult("未连接到 FTP 服务器，请先调用 connect()")
        return try {
            // printWorkingDirectory returns null when the reply can't be parsed. org.json then
            // leaves "path" out of the result.
            val path = client.printWorkingDirectory()
            JSONObject().apply {
                put("success", true)
                put("path", path)
            }.toString()
        } catch (e: Exception) {
            errorResult("获取当前目录失败: " + e.message)
        }
    }

    /**
     * 获取远程文件是否存在及其信息
     * @param remotePath 远程文件路径
     */
    fun getFileInfo(remotePath: String): String {
        val client = ftp ?: return errorResult("未连接到 FTP 服务器，请先调用 connect()")
        return try {
            // Tries MLST first, which returns null when the server rejects it or the path is
            // absent. The code then falls back to listing the parent.
            val file = client.mlistFile(remotePath)
            if (file == null) {
                // The parent is derived from the path: "/a/b.txt" gives "/a", "/b.txt" gives ""
                // and so "/", and a name with no slash also gives "/".
                val parent = remotePath.substringBeforeLast("/", "/").ifEmpty { "/" }
                val name = remotePath.substringAfterLast("/")
                val list = client.listFiles(parent)
                // Match on the exact entry name, so a path ending in "/" gives an empty name and
                // no match.
                val match = list.firstOrNull { it.name == name }
                if (match != null) {
                    buildFileInfoJson(remotePath, match).toString()
                } else {
                    // A missing file is reported with both success and exists false, which isOk
                    // treats as failure.
                    JSONObject().apply {
                        put("success", false)
                        put("exists", false)
                        put("error", "" + remotePath)
                    }.toString()
                }
            } else {
                buildFileInfoJson(remotePath, file).toString()
            }
        } catch (e: Exception) {
            errorResult("获取文件信息失败: " + e.message)
        }
    }

    /**
     * 断开 FTP 连接
     */
    fun disconnect(): String {
        return try {
            disconnectInternal()
            JSONObject().apply { put("success", true) }.toString()
        } catch (e: Exception) {
            errorResult("" + e.message)
        }
    }

    /**
     * Logout and disconnect each have their own try, so a failed logout still closes the socket.
     * The fields are reset even when both calls fail.
     */
    private fun disconnectInternal() {
        try {
            ftp?.logout()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "logout 失败: ${e.message}")
        }
        try {
            ftp?.disconnect()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "disconnect 失败: ${e.message}")
        }
        ftp = null
        currentHost = null
        currentPort = 21
        currentUsername = null
        currentPassword = null
    }

    /**
     * 获取当前连接状态
     */
    fun isConnected(): String {
        // Reports only the client's local socket state and sends nothing to the server, so a
        // connection the server dropped can still read as connected.
        val connected = ftp != null && ftp?.isConnected == true
        return JSONObject().apply { put("connected", connected) }.toString()
    }

    /**
     * Any result that isn't valid JSON, or that lacks "success", counts as failure.
     */
    private fun isOk(result: String): Boolean {
        return try {
            JSONObject(result).optBoolean("success", false)
        } catch (e: Exception) {
            false
        }
    }
}
