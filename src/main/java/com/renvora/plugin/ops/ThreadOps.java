/*
 * Singleton over Blankj ThreadUtils that posts work to the main thread, now or after a delay, runs
 * work on the IO pool, and reports whether the current thread is the main one. Background work is
 * wrapped in a ThreadUtils.Task whose result is Unit and whose success, cancel and fail callbacks
 * do nothing more than null checks. A runnable's outcome or exception therefore never reaches the
 * caller.
 */
package com.renvora.plugin.ops;

import com.blankj.utilcode.util.ThreadUtils;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * 多线程操作大类
 */
public final class ThreadOps {
    private ThreadOps() {}
    public static final ThreadOps INSTANCE = new ThreadOps();

    /**
     * 在主线程中执行任务
     * @param runnable  任务
     */
    public static void runOnUiThread(@NotNull Runnable runnable) {
        Intrinsics.checkNotNullParameter(runnable, "runnable");
        // Unlike the other methods this one is static, so it is called on the class rather than on
        // INSTANCE.
        ThreadUtils.runOnUiThread(runnable);
    }

    /**
     * 在主线程中延迟执行任务
     * @param runnable  任务
     * @param delay     延迟时间：毫秒
     */
    public void runOnUiThreadDelayed(@NotNull Runnable runnable, long delay) {
        Intrinsics.checkNotNullParameter(runnable, "runnable");
        ThreadUtils.runOnUiThreadDelayed(runnable, delay);
    }

    /**
     * 在子线程中执行任务
     * @param runnable  任务
     */
    public void runOnBackground(Runnable runnable) {
        Intrinsics.checkNotNullParameter(runnable, "runnable");
        ThreadUtils.executeByIo(new ThreadUtils.Task<Unit>() {
            @NotNull
            @Override
            public Unit doInBackground() throws Throwable {
                // Runs on an IO pool thread; a Throwable thrown here is handed to onFail.
                runnable.run();
                return Unit.INSTANCE;
            }

            @Override
            public void onSuccess(@NotNull Unit result) {
                Intrinsics.checkNotNullParameter(result, "result");
            }

            @Override
            public void onCancel() {}

            @Override
            public void onFail(@NotNull Throwable t) {
                // The failure is only null-checked and then dropped.
                Intrinsics.checkNotNullParameter(t, "t");
            }
        });
    }

    /**
     * 判断当前线程是否是主线程
     * @return  是否是主线程
     */
    public boolean isMainThread() {
        return ThreadUtils.isMainThread();
    }
}
