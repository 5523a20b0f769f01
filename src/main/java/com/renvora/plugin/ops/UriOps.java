/*
 * Singleton that converts between file paths and URI strings through Blankj UriUtils. file2Uri
 * turns a null Uri into an empty string, while uri2File returns null when no File could be
 * resolved.
 */
package com.renvora.plugin.ops;

import android.net.Uri;

import com.blankj.utilcode.util.UriUtils;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * URI 相关操作大类
 */
public final class UriOps {
    public static final UriOps INSTANCE = new UriOps();

    private UriOps() {}

    /**
     * 将文件转换为 uri
     * @param filePath 文件绝对路径
     * @return         文件 uri
     */
    @NotNull
    public String file2Uri(@NotNull String filePath) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        // The path is wrapped in a File without checking that it exists.
        Uri uri = UriUtils.file2Uri(new File(filePath));
        String ret = uri == null ? null : uri.toString();
        return ret == null ? "" : ret;
    }

    /**
     * 将 uri 转换为文件
     * @param uriString uri 地址
     * @return          文件 绝对路径
     */
    @Nullable
    public String uri2File(@NotNull String uriString) {
        Intrinsics.checkNotNullParameter(uriString, "uriString");
        // Uri.parse accepts any text; whether a file can be resolved from it is left to UriUtils.
        File file = UriUtils.uri2File(Uri.parse(uriString));
        return file == null ? null : file.getAbsolutePath();
    }
}
