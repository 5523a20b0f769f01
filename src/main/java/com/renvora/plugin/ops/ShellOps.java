package com.renvora.plugin.ops;

import com.blankj.utilcode.util.ShellUtils;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * 命令行操作大类
 */
public final class ShellOps {
    private ShellOps() {}
    public static final ShellOps INSTANCE = new ShellOps();

    /**
     * 执行命令
     * @param command      命令
     * @param isRooted     是否有 root 权限
     * @return             命令执行结果的成功信息，没有时返回空字符串
     */
    @NotNull
    public String execCmd(@NotNull String command, boolean isRooted) {
        Intrinsics.checkNotNullParameter(command, "command");
        ShellUtils.CommandResult execResult = ShellUtils.execCmd(command, isRooted);
        // A null result and a null success message both become "", so "" covers both failure and a
        // command with no output.
        String msg = execResult == null ? null : execResult.successMsg;
        return msg == null ? "" : msg;
    }

    /**
     * 执行命令
     * @param command      命令
     * @param isRooted     是否有 root 权限
     * @return             命令是否执行成功
     */
    public boolean execCmdSuccess(@NotNull String command, boolean isRooted) {
        Intrinsics.checkNotNullParameter(command, "command");
        ShellUtils.CommandResult execResult = ShellUtils.execCmd(command, isRooted);
        // Success means a non-null result with exit code 0; the output text is not inspected.
        return execResult != null && execResult.result == 0;
    }
}
