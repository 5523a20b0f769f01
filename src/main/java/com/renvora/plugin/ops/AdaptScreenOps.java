/*
 * Singleton that hands every conversion between dp, sp, pt and px to SizeUtils or AdaptScreenUtils
 * and returns their whole-number result unchanged, so rounding follows those helpers.
 */
package com.renvora.plugin.ops;

import com.blankj.utilcode.util.AdaptScreenUtils;
import com.blankj.utilcode.util.SizeUtils;

public final class AdaptScreenOps {

    public static final AdaptScreenOps INSTANCE = new AdaptScreenOps();

    private AdaptScreenOps() {
    }

    public int dp2px(float dp) {
        return SizeUtils.dp2px(dp);
    }

    public int pt2Px(float pt) {
        return AdaptScreenUtils.pt2Px(pt);
    }

    public int px2Pt(float px) {
        return AdaptScreenUtils.px2Pt(px);
    }

    public int px2dp(float px) {
        return SizeUtils.px2dp(px);
    }

    public int px2sp(float px) {
        return SizeUtils.px2sp(px);
    }

    public int sp2px(float sp) {
        return SizeUtils.sp2px(sp);
    }
}
