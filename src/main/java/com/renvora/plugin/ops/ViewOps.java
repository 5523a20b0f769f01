package com.renvora.plugin.ops;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * View 操作大类：如设置 View 可见性、禁用 View 等
 */
public final class ViewOps {
    private ViewOps() {}
    public static final ViewOps INSTANCE = new ViewOps();

    /** 设置 View 可见性
     * @param view      控件
     * @param visible   是否可见
     */
    public void setViewVisible(@NotNull View view, boolean visible) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Hidden views use GONE rather than INVISIBLE, so they also give up their layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /** 启用 禁用 View
     * @param view      控件
     * @param enabled   是否允许使用
     */
    public void setViewEnabled(@NotNull View view, boolean enabled) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Only this view's flag changes; child views keep their own enabled state.
        view.setEnabled(enabled);
    }
}
