/*
 * Holds one shared instance and declares no other members.
 */
package com.renvora.plugin.ops;

public final class BatteryOps {

    public static final BatteryOps INSTANCE = new BatteryOps();

    private BatteryOps() {
        // no-op
    }
}
