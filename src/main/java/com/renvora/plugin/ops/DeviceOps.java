package com.renvora.plugin.ops;

/**
 * Holds no operations; only the singleton instance exists.
 */
public final class DeviceOps {

    public static final DeviceOps INSTANCE = new DeviceOps();

    private DeviceOps() {
        // no-op
    }
}
