package com.renvora.plugin.ops;

/**
 * Holds no operations; only the singleton instance exists.
 */
public final class PhoneOps {

    public static final PhoneOps INSTANCE = new PhoneOps();

    private PhoneOps() {
        // no-op
    }
}
