package com.renvora.plugin.ops;

/**
 * Holds no operations; only the singleton instance exists.
 */
public final class QrCodeOps {

    public static final QrCodeOps INSTANCE = new QrCodeOps();

    private QrCodeOps() {
        // no-op
    }
}
