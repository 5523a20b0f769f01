package com.renvora.plugin.ops;

/**
 * Holds no operations; only the singleton instance exists.
 */
public final class AppOps {

    public static final AppOps INSTANCE = new AppOps();

    private AppOps() {
        // no-op
    }
}
