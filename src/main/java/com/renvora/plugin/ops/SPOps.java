package com.renvora.plugin.ops;

/**
 * Holds no operations; only the singleton instance exists.
 */
public final class SPOps {

    public static final SPOps INSTANCE = new SPOps();

    private SPOps() {
        // no-op
    }
}
