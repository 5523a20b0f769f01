package com.renvora.plugin.ops;

import com.blankj.utilcode.util.RomUtils;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * ROM 类型相关操作大类
 */
public final class RomOps {
    /**
     * Eager singleton; the private constructor keeps it the only instance.
     */
    public static final RomOps INSTANCE = new RomOps();

    /**
     * No state is held, so every check asks the library afresh.
     */
    private RomOps() {}

    /** 是否是 360 ROM */
    public boolean is360() { return RomUtils.is360(); }

    /** 是否是 COOLPAD ROM */
    public boolean isCoolpad() { return RomUtils.isCoolpad(); }

    /** 是否是 GIONEE ROM */
    public boolean isGionee() { return RomUtils.isGionee(); }

    /** 是否是 GOOGLE ROM */
    public boolean isGoogle() { return RomUtils.isGoogle(); }

    /** 获取 ROM 信息。包含 ROM 的 name、version */
    @NotNull
    public RomUtils.RomInfo getRomInfo() {
        RomUtils.RomInfo ret = RomUtils.getRomInfo();
        // The library result is passed through. This only asserts it is non-null and throws
        // NullPointerException otherwise.
        Intrinsics.checkNotNullExpressionValue(ret, "getRomInfo(...)");
        return ret;
    }

    /** 是否是 HTC ROM */
    public boolean isHtc() { return RomUtils.isHtc(); }

    /** 是否是 HUAWEI ROM */
    public boolean isHuawei() { return RomUtils.isHuawei(); }

    /** 是否是 LEECO ROM */
    public boolean isLeeco() { return RomUtils.isLeeco(); }

    /** 是否是 LENOVO ROM */
    public boolean isLenovo() { return RomUtils.isLenovo(); }

    /** 是否是 LG ROM */
    public boolean isLg() { return RomUtils.isLg(); }

    /** 是否是 MEIZU ROM */
    public boolean isMeizu() { return RomUtils.isMeizu(); }

    /** 是否是 MOTOROLA ROM */
    public boolean isMotorola() { return RomUtils.isMotorola(); }

    /** 是否是 NUBIA ROM */
    public boolean isNubia() { return RomUtils.isNubia(); }

    /** 是否是 ONEPLUS ROM */
    public boolean isOneplus() { return RomUtils.isOneplus(); }

    /** 是否是 OPPO ROM */
    public boolean isOppo() { return RomUtils.isOppo(); }

    /** 是否是 SAMSUNG ROM */
    public boolean isSamsung() { return RomUtils.isSamsung(); }

    /** 是否是 SMARTISAN ROM */
    public boolean isSmartisan() { return RomUtils.isSmartisan(); }

    /** 是否是 SONY ROM */
    public boolean isSony() { return RomUtils.isSony(); }

    /** 是否是 VIVO ROM */
    public boolean isVivo() { return RomUtils.isVivo(); }

    /** 是否是 XIAOMI ROM */
    public boolean isXiaomi() { return RomUtils.isXiaomi(); }

    /** 是否是 ZTE ROM */
    public boolean isZte() { return RomUtils.isZte(); }
}
