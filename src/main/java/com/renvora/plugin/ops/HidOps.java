package com.renvora.plugin.ops;

/**
 * Holds no operations; only the singleton instance exists.
 */
public final class HidOps {

    public static final HidOps INSTANCE = new HidOps();

    private HidOps() {
        // no-op
    }
}
