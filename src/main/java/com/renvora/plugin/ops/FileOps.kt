package com.renvora.plugin.ops

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import java.io.File
import java.util.regex.Pattern

/**
 * 文件管理插件 - 核心操作类
 * 基于 Blankj FileUtils 和 FileIOUtils 库
 */
object FileOps {

    // ==================== 基础读写操作 ====================

    /**
     * 读取文件内容为字符串
     * @param path 文件路径
     * @return 文件内容，失败返回 null
     */
    fun read(path: String?): String? {
        if (path.isNullOrEmpty()) return null
        val file = File(path)
        // Missing paths and directories return null before the library is called. Errors from the
        // read are also turned into null.
        if (!file.exists() || !file.isFile) return null
        return try {
            FileIOUtils.readFile2String(path)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 写入字符串到文件（覆盖）
     * @param filePath 文件路径
     * @param content 内容
     * @return 是否成功
     */
    fun write(filePath: String, content: String): Boolean {
        // The false flag means overwrite, not append.
        return FileIOUtils.writeFileFromString(filePath, content, false)
    }

    /**
     * 追加字符串到文件
     * @param path 文件路径
     * @param content 内容
     * @param encoding 编码
     * @return 是否成功
     */
    fun append(path: String?, content: String?, encoding: String = "UTF-8"): Boolean {
        if (path.isNullOrEmpty() || content == null) return false
        return try {
            val file = File(path)
            // Parent directories are created first, so appending to a new nested path works.
            file.parentFile?.mkdirs()
            // An unknown encoding name throws from charset() and is caught, so the method returns
            // false.
            file.appendText(content, charset(encoding))
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 追加字符串到文件（默认 UTF-8）
     */
    fun append(path: String?, content: String?): Boolean {
        return append(path, content, "UTF-8")
    }

    /**
     * 追加字节数组到文件
     * @param path 文件路径
     * @param bytes 字节数组
     * @return 是否成功
     */
    fun appendBytes(path: String?, bytes: ByteArray?): Boolean {
        if (path.isNullOrEmpty() || bytes == null) return false
        return try {
            val file = File(path)
            file.parentFile?.mkdirs()
            // Bytes are added at the end of the file, and the file is created if it is absent.
            file.appendBytes(bytes)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 写入字节数组到文件
     * @param path 文件路径
     * @param bytes 字节数组
     * @return 是否成功
     */
    fun writeBytes(path: String?, bytes: ByteArray?): Boolean {
        if (path.isNullOrEmpty() || bytes == null) return false
        return try {
            val file = File(path)
            file.parentFile?.mkdirs()
            // This replaces any existing content with the given bytes.
            file.writeBytes(bytes)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 读取文件为字节数组
     * @param path 文件路径
     * @return 字节数组，失败返回 null
     */
    fun readBytes(path: String?): ByteArray? {
        if (path.isNullOrEmpty()) return null
        return try {
            val file = File(path)
            if (!file.exists() || !file.isFile) return null
            // The whole file is loaded into memory at once.
            file.readBytes()
        } catch (e: Throwable) {
            null
        }
    }

    // ==================== 文件复制/移动/删除 ====================

    /**
     * 复制文件/文件夹（递归）
     * @param srcPath 源路径
     * @param destPath 目标路径
     * @return 是否成功
     */
    fun copy(srcPath: String, destPath: String): Boolean {
        return FileUtils.copy(srcPath, destPath)
    }

    /**
     * 移动文件/文件夹
     * @param srcPath 源路径
     * @param destPath 目标路径
     * @return 是否成功
     */
    fun move(srcPath: String, destPath: String): Boolean {
        return FileUtils.move(srcPath, destPath)
    }

    /**
     * 删除文件或文件夹（递归删除）
     * @param path 文件/文件夹路径
     * @return 是否成功
     */
    fun delete(path: String): Boolean {
        return FileUtils.delete(path)
    }

    /**
     * 清空文件夹下的所有文件（保留文件夹本身）
     * @param path 文件夹路径
     * @return 是否成功
     */
    fun clearDir(path: String?): Boolean {
        return FileUtils.deleteFilesInDir(path)
    }

    /**
     * 删除文件夹下的特定文件
     * @param path 文件夹路径
     * @param pattern 文件匹配模式（如 "*.txt"、"1|2|5" 等多个格式）
     * @return 删除的文件数量
     */
    fun deleteFile(path: String?, pattern: String?): Int {
        // Returns -1 for a null or empty path, a blank pattern, a missing directory or any thrown
        // error, and otherwise the number of files actually deleted.
        if (path.isNullOrEmpty() || pattern.isNullOrBlank()) return -1
        return try {
            val dir = File(path)
            if (!dir.exists() || !dir.isDirectory) return -1
            val patterns = parsePatterns(pattern)
            // A pattern holding only separators and spaces, such as " , ; ", parses to nothing and
            // deletes nothing.
            if (patterns.isEmpty()) return 0
            var count = 0
            // Only direct children are checked. Subdirectories are never entered or removed, and a
            // file whose delete() fails is not counted.
            dir.listFiles()?.forEach { file ->
                if (file.isFile) {
                    // matches() must cover the whole file name, so "*.txt" does not match
                    // "a.txt.bak".
                    val matched = patterns.any { it.matcher(file.name).matches() }
                    if (matched && file.delete()) {
                        count++
                    }
                }
            }
            count
        } catch (e: Throwable) {
            -1
        }
    }


    // ==================== 路径/名称/扩展名获取 ====================

    /**
     * 获取文件名
     * @param filePath 文件路径
     * @param hasExtension 是否包含扩展名
     * @return 文件名
     */
    fun getName(filePath: String?, hasExtension: Boolean): String {
        if (filePath.isNullOrEmpty()) return ""
        // isFile is false for paths that don't exist, so those go through the directory branch.
        return if (isFile(filePath)) {
            if (hasExtension) FileUtils.getFileName(filePath)
            else FileUtils.getFileNameNoExtension(filePath)
        } else File(filePath).name
    }

    /**
     * 获取文件名（包含扩展名）
     */
    fun getName(path: String?): String {
        if (path.isNullOrEmpty()) return ""
        return if (isFile(path)) FileUtils.getFileName(path) else
            File(path).name
    }

    /**
     * 获取文件扩展名（不含点）
     * @param filePath 文件路径
     * @return 扩展名
     */
    fun getExtension(filePath: String): String {
        return FileUtils.getFileExtension(filePath)
    }

    /**
     * 获取目录名
     * @param filePath 文件路径
     * @return 目录名
     */
    fun getDirName(filePath: String): String {
        return FileUtils.getDirName(filePath)
    }

    // ==================== 判断方法 ====================

    /**
     * 判断路径是否存在（文件或文件夹）
     * @param path 路径
     * @return 是否存在
     */
    fun isExists(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        return try {
            File(path).exists()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 判断是否为目录
     * @param dirPath 路径
     * @return 是否为目录
     */
    fun isDir(dirPath: String): Boolean {
        return FileUtils.isDir(dirPath)
    }

    /**
     * 判断是否为文件
     * @param filePath 路径
     * @return 是否为文件
     */
    fun isFile(filePath: String): Boolean {
        return FileUtils.isFile(filePath)
    }

    /**
     * 判断目录下是否存在指定子目录
     * @param parentPath 父目录路径
     * @param childName 子目录名
     * @return 是否存在
     */
    fun isSubDirExists(parentPath: String?, childName: String?): Boolean {
        if (parentPath.isNullOrEmpty() || childName.isNullOrEmpty()) return false
        val parent = File(parentPath)
        if (!parent.exists() || !parent.isDirectory) return false
        val child = File(parent, childName)
        return child.exists() && child.isDirectory
    }

    /**
     * 判断目录是否为空
     * @param path 目录路径
     * @return 是否为空
     */
    fun isEmptyDir(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val dir = File(path)
        if (!dir.exists() || !dir.isDirectory) return false
        // A null listing, which File.listFiles returns on an I/O error, is treated as empty here.
        return dir.listFiles().isNullOrEmpty()
    }

    /**
     * 判断目录是否有子目录
     * @param path 目录路径
     * @return 是否有子目录
     */
    fun hasSubDirs(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val dir = File(path)
        if (!dir.exists() || !dir.isDirectory) return false
        // A null listing counts as having no subdirectories.
        return dir.listFiles { file -> file.isDirectory }.isNullOrEmpty().not()
    }

    // ==================== 列表/统计方法 ====================

    /**
     * 获取指定目录下当前层级的子项列表，不递归
     * @param dirPath 目录路径
     * @param isExcludeHide 为 true 时同时列出文件，为 false 时只列出文件夹
     * @return JSONArray 字符串，包含子项信息
     */
    fun listChildDir(dirPath: String?, isExcludeHide: Boolean): String {
        if (dirPath.isNullOrEmpty()) return "[]"
        return try {
            val dir = File(dirPath)
            if (!dir.exists() || !dir.isDirectory) return "[]"

            val files = dir.listFiles() ?: return "[]"

            val jsonArray = org.json.JSONArray()

            files.forEach { file ->
                // 未要求包含文件时跳过文件
                if (file.isFile && !isExcludeHide) return@forEach
                val itemJson = org.json.JSONObject()
                itemJson.put("fileName", file.name)
                itemJson.put("filePath", file.absolutePath)
                itemJson.put("lastModified", file.lastModified())
                itemJson.put("size", if (file.isFile) file.length() else 0L)
                jsonArray.put(itemJson)
            }

            jsonArray.toString()
        } catch (e: Throwable) {
            "[]"
        }
    }

    /**
     * 获取指定目录下的文件数量
     * @param path 目录路径
     * @return 文件数量
     */
    fun getFileCount(path: String?): Int {
        return getFileCount(path, null)
    }

    /**
     * 获取指定目录下符合条件的文件数量
     * @param path 目录路径
     * @param pattern 过滤模式（如 "*.log"、"config.*"、"*.txt"、"1|2|5"）
     * @return 符合条件的文件数量
     */
    fun getFileCount(path: String?, pattern: String?): Int {
        if (path.isNullOrEmpty()) return -1
        return try {
            val dir = File(path)
            if (!dir.exists() || !dir.isDirectory) return -1

            // If the listing fails, the count is 0, not -1.
            val files = dir.listFiles { file -> file.isFile } ?: return 0

            // A null or blank pattern counts every regular file. Directories are never counted.
            if (pattern.isNullOrBlank()) {
                files.size
            } else {
                val patterns = parsePatterns(pattern)
                files.count { file ->
                    patterns.any { it.matcher(file.name).matches() }
                }
            }
        } catch (e: Throwable) {
            -1
        }
    }

    /**
     * 列出指定目录下所有文件（不递归），按修改时间倒序排列
     * @param dirPath 目录路径
     * @param pattern 过滤模式（如 "*.log"、"config.*"、"*.txt"、"1|2|5"），null 或空字符串返回全部文件
     * @return JSONArray 字符串，包含文件信息列表
     */
    fun listDir(dirPath: String?, pattern: String?): String {
        if (dirPath.isNullOrEmpty()) return "[]"
        return try {
            val dir = File(dirPath)
            if (!dir.exists() || !dir.isDirectory) return "[]"

            // 解析过滤模式
            val patterns = if (!pattern.isNullOrBlank()) {
                parsePatterns(pattern)
            } else {
                emptyList()
            }

            // 获取所有文件（不递归）
            val files = dir.listFiles() ?: return "[]"

            // 按修改时间倒序排序
            val sortedFiles = files.sortedByDescending { it.lastModified() }

            val jsonArray = org.json.JSONArray()

            sortedFiles.forEach { file ->
                // 指定了过滤模式时只保留匹配的文件，文件夹不显示
                if (patterns.isNotEmpty()) {
                    if (!file.isFile) {
                        return@forEach
                    }
                    val matched = patterns.any { it.matcher(file.name).matches() }
                    if (!matched) {
                        return@forEach
                    }
                }
                // 构建 JSON 对象
                val itemJson = org.json.JSONObject()
                itemJson.put("fileName", file.name)
                itemJson.put("filePath", file.absolutePath)
                itemJson.put("lastModified", file.lastModified())
                itemJson.put("size", if (file.isFile) file.length() else 0L)

                jsonArray.put(itemJson)
            }

            jsonArray.toString()
        } catch (e: Throwable) {
            "[]"
        }
    }

    // ==================== 其他工具方法 ====================

    /**
     * 获取文件大小（格式化字符串）
     * @param path 文件路径
     * @return 格式化的大小（如 "1.5MB"）
     */
    fun getSize(path: String?): String? {
        return FileUtils.getSize(path)
    }

    /**
     * 获取文件行数（仅文本文件）
     * @param filePath 文件路径
     * @return 行数
     */
    fun getLines(filePath: String): Int {
        return FileUtils.getFileLines(filePath)
    }

    /**
     * 获取文件 MD5
     * @param filePath 文件路径
     * @return MD5 字符串
     */
    fun md5(filePath: String): String? {
        return FileUtils.getFileMD5ToString(filePath)
    }

    /**
     * 重命名文件
     * @param filePath 文件路径
     * @param newName 新文件名（包含扩展名）
     * @return 是否成功
     */
    fun rename(filePath: String?, newName: String?): Boolean {
        return FileUtils.rename(filePath, newName)
    }

    /**
     * 创建文件或文件夹（自动创建所有层级父目录）
     * @param path 文件/文件夹路径
     * @return 是否成功
     */
    fun create(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        
        val file = File(path)
        
        // 如果文件或目录已存在，检查类型
        if (file.exists()) {
            // An existing path counts as success only if it is a regular file or a directory.
            return file.isDirectory || file.isFile
        }
        
        // Whether to create a file or a directory depends only on the name: "a/b.txt" creates a
        // file, while "a/logs" creates a directory.
        return if (getExtension(path).isNotEmpty()) {
            // 有扩展名，视为文件，自动创建父目录
            createOrExistsFile(path)
        } else {
            // 无扩展名，视为目录
            createOrExistsDir(path)
        }
    }

    /**
     * 创建或检查已存在的文件夹
     * @param dirPath 文件夹路径
     * @return 是否成功
     */
    fun createOrExistsDir(dirPath: String): Boolean {
        return FileUtils.createOrExistsDir(dirPath)
    }

    /**
     * 创建或检查已存在的文件
     * @param filePath 文件路径
     * @return 是否成功
     */
    fun createOrExistsFile(filePath: String): Boolean {
        return FileUtils.createOrExistsFile(filePath)
    }

    /**
     * 获取指定文件夹路径（自动补充结尾的 "/"）
     * @param path 文件夹路径
     * @return 规范化后的路径
     */
    fun ensurePath(path: String?): String? {
        if (path == null) return null
        // This always appends "/" rather than File.separator, so an empty string becomes "/".
        return if (path.endsWith("/")) path else path + "/"
    }

    /**
     * 获取文件基本信息（JSON 格式）
     * @param path 文件/文件夹路径
     * @return JSON 字符串，包含文件名、路径、大小、修改时间等信息
     */
    fun getInfo(path: String?): String? {
        if (path.isNullOrEmpty()) return null
        return try {
            val file = File(path)
            if (!file.exists()) return null

            val infoJson = org.json.JSONObject()
            infoJson.put("fileName", file.name)
            infoJson.put("filePath", file.absolutePath)
            infoJson.put("lastModified", file.lastModified())
            // Directories report size 0 and an empty extension. file.extension is the text after
            // the last dot, or "" if there is no dot.
            infoJson.put("size", if (file.isFile) file.length() else 0L)
            infoJson.put("isDirectory", file.isDirectory)
            infoJson.put("extension", if (file.isFile) file.extension else "")

            infoJson.toString()
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * 拼接文件路径
     * @param parentPath 父目录路径
     * @param childName 子文件/文件夹名
     * @return 拼接后的完整路径
     */
    fun join(parentPath: String?, childName: String?): String {
        // An empty parent returns the child unchanged. Only one leading separator is removed from
        // the child, so join("/a", "/b") gives "/a/b".
        if (parentPath.isNullOrEmpty()) return childName.orEmpty()
        if (childName.isNullOrEmpty()) return parentPath
        var result = parentPath
        val separator = File.separator
        if (!result.endsWith(separator)) {
            result += separator
        }
        var child = childName
        if (child.startsWith(separator)) {
            child = child.substring(1)
        }
        return result + child
    }

    // ==================== 内部辅助方法 ====================

    /**
     * 解析过滤模式，支持多种格式
     * @param pattern 过滤模式，支持以下格式：
     *   - `*.log`：匹配所有 .log 文件
     *   - `config.*`：匹配 config.xxx 文件
     *   - `*.txt`：匹配所有 .txt 文件
     *   - `1|2|5`：匹配扩展名为 1、2、5 的文件
     * @return Pattern 列表
     */
    internal fun parsePatterns(pattern: String): List<Pattern> {
        // 支持以 | ; , 作为分隔；每项去除首尾空白，空项忽略
        val parts = pattern
            .split('|', ';', ',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        // A part with no '*' or '?' is taken as an extension: "log" and ".log" both become
        // "*.log", and "1|2|5" becomes "*.1", "*.2" and "*.5".
        return parts.map { raw ->
            var p = raw
            // 不含通配符时视为扩展名：以点开头补 "*"，否则补 "*."
            if (!p.contains('*') && !p.contains('?')) {
                p = if (p.startsWith(".")) "*$p" else "*.$p"
            }
            // 将通配符转换为正则，其他字符转义
            val sb = StringBuilder()
            // Wildcards map to regex ("*" to ".*", "?" to ".") and listed metacharacters are
            // escaped, so "*.log" compiles to ".*\.log". Matching is case-insensitive.
            for (ch in p) {
                when (ch) {
                    '*' -> sb.append(".*")
                    '?' -> sb.append(".")
                    '.', '(', ')', '[', ']', '{', '}', '\\', '+' , '^', '$' -> {
                        sb.append('\\').append(ch)
                    }
                    else -> sb.append(ch)
                }
            }
            Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE)
        }
    }
}
