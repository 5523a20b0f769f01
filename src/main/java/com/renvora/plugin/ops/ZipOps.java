/*
 * Singleton for zipping and unzipping. Most calls go to Blankj ZipUtils. One unzip overload reads
 * the archive itself with java.util.zip, so entry names can be decoded with a chosen character
 * set. unzipByPattern unzips each archive in a folder whose name matches a pattern list and
 * returns a JSON report. Unzip success is judged by whether any file was listed, not by a separate
 * status.
 */
package com.renvora.plugin.ops;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zip 相关操作大类
 */
public final class ZipOps {
    private ZipOps() {}
    public static final ZipOps INSTANCE = new ZipOps();

    /**
     * 压缩单个文件
     * @param srcFilePath 源文件路径
     * @param zipFilePath 压缩后保存路径
     * @return            是否成功
     */
    public boolean zipFile(@NotNull String srcFilePath, @NotNull String zipFilePath) throws IOException {
        Intrinsics.checkNotNullParameter(srcFilePath, "srcFilePath");
        Intrinsics.checkNotNullParameter(zipFilePath, "zipFilePath");
        return ZipUtils.zipFile(srcFilePath, zipFilePath);
    }

    /**
     * 压缩文件夹
     * @param srcDirPath 源文件夹路径
     * @param zipFilePath 压缩后保存路径
     * @return            是否成功
     */
    public boolean zipFiles(@NotNull String srcDirPath, @NotNull String zipFilePath) throws IOException {
        Intrinsics.checkNotNullParameter(srcDirPath, "srcDirPath");
        Intrinsics.checkNotNullParameter(zipFilePath, "zipFilePath");
        // listFiles gives null when the path is not a readable folder. That becomes an empty list,
        // so ZipUtils receives no files instead of null. Only the folder's direct children are
        // passed, not the folder itself.
        File[] files = new File(srcDirPath).listFiles();
        List<File> fileList = files == null ? null : ArraysKt.toList(files);
        if (fileList == null) fileList = CollectionsKt.emptyList();
        return ZipUtils.zipFiles(fileList, new File(zipFilePath));
    }

    /**
     * 解压文件
     * @param zipFilePath   压缩文件路径
     * @param destDirPath   解压路径
     * @return              是否成功
     */
    public boolean unzipFile(@NotNull String zipFilePath, @NotNull String destDirPath) throws IOException {
        Intrinsics.checkNotNullParameter(zipFilePath, "zipFilePath");
        Intrinsics.checkNotNullParameter(destDirPath, "destDirPath");
        List<File> fileList = ZipUtils.unzipFile(new File(zipFilePath), new File(destDirPath));
        Intrinsics.checkNotNull(fileList);
        // True when at least one file was listed, so an archive with no entries gives false.
        return !fileList.isEmpty();
    }

    /**
     * 解压文件
     * @param zipFilePath   压缩文件路径
     * @param destDirPath   解压路径
     * @param charsetName   字符集
     * @return              是否成功
     */
    public boolean unzipFile(@NotNull String zipFilePath, @NotNull String destDirPath, @NotNull String charsetName) throws IOException {
        Intrinsics.checkNotNullParameter(zipFilePath, "zipFilePath");
        Intrinsics.checkNotNullParameter(destDirPath, "destDirPath");
        Intrinsics.checkNotNullParameter(charsetName, "charsetName");
        // Entry names are decoded with the given character set; ZipUtils always uses UTF-8.
        List<File> fileList = new ArrayList<>();
        // try-with-resources closes the ZipFile even when writing an entry fails or throws.
        try (ZipFile zip = new ZipFile(new File(zipFilePath), Charset.forName(charsetName))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // As in ZipUtils, an entry that would leave the destination folder is skipped.
                if (entry.getName().contains("../")) continue;
                // Each target is resolved under destDirPath and recorded before it is written, so
                // a failed write still counts toward the result.
                File file = new File(destDirPath, entry.getName());
                fileList.add(file);
                // A failed directory creation or file write stops the loop, and later entries are
                // not extracted.
                if (entry.isDirectory() ? !FileUtils.createOrExistsDir(file)
                        : !FileIOUtils.writeFileFromIS(file, zip.getInputStream(entry))) break;
            }
        }
        // True if any entry was reached, even if extracting it failed; an archive whose entries
        // were all skipped gives false.
        return !fileList.isEmpty();
    }

    /**
     * 解压指定文件夹下文件名匹配指定模式的文件
     * @param zipDir      待解压文件夹
     * @param suffixes    文件名匹配模式，为空时解压全部文件
     * @return            被解压的文件信息
     *                    [{
     *                       "fileName": "file1_name.zip",
     *                       "filePath": "/tmp/file1_name.zip",
     *                       "unzipped": true
     *                    }]
     */
    public String unzipByPattern(@Nullable String zipDir, @Nullable String suffixes) {
        // Returns "[]" for a null, empty or missing folder and after any Throwable, so such errors
        // look the same as having no matches.
        String result = "[]";
        if (zipDir == null || zipDir.isEmpty()) return result;
        try {
            File dir = new File(zipDir);
            if (!dir.exists() || !dir.isDirectory()) return result;

            // A null or blank suffixes string means no filter, so every regular file in the folder
            // is tried.
            List<Pattern> patterns = (suffixes == null || StringsKt.isBlank(suffixes)) ?
                    CollectionsKt.emptyList() : FileOps.INSTANCE.parsePatterns$app_release(suffixes);
            File[] files = dir.listFiles();
            if (files == null) return result;

            JSONArray jArray = new JSONArray();
            // Only direct children are scanned; subfolders are neither entered nor unzipped.
            for (File file : files) {
                if (file.isFile()) {
                    boolean canZip = true;
                    if (!patterns.isEmpty()) {
                        canZip = false;
                        for (Pattern p : patterns) {
                            Matcher m = p.matcher(file.getName());
                            // matches() must cover the whole file name: a Pattern for .*\.zip
                            // accepts a.zip but not a.zip.bak.
                            if (m.matches()) {
                                canZip = true;
                                break;
                            }
                        }
                    }

                    if (canZip) {
                        List<File> fileList;
                        try {
                            // Each archive is extracted into the folder it sits in, next to the
                            // archive itself.
                            fileList = ZipUtils.unzipFile(file, dir);
                        } catch (IOException e) {
                            // A file that is not a readable archive is reported as not unzipped,
                            // and the loop goes on.
                            fileList = CollectionsKt.emptyList();
                        }
                        JSONObject jItem = new JSONObject();
                        jItem.put("fileName", file.getName());
                        jItem.put("filePath", file.getAbsolutePath());
                        Intrinsics.checkNotNull(fileList);
                        // unzipped is true when the library listed at least one extracted file.
                        jItem.put("unzipped", !fileList.isEmpty());
                        jArray.put(jItem);
                    }
                }
            }

            result = jArray.toString();
        }
        catch (Throwable ignore) {}
        return result;
    }
}
