package com.renvora.plugin.ops;

/**
 * Holds no operations; only the singleton instance exists.
 */
public final class OpencvOps {

    public static final OpencvOps INSTANCE = new OpencvOps();

    private OpencvOps() {
        // no-op
    }
}
