/*
 * Runnable that runs one of four parameterless actions chosen by type: 0 refreshes FloatLog, 1
 * runs the license heartbeat now, 2 shows the screen-draw overlay, and any other value hides it.
 */
package com.renvora.plugin.ops;

public final class SwitchRunnable implements Runnable {
    public final int type;

    public SwitchRunnable(int type) {
        this.type = type;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                FloatLog.refreshOnMainThread();
                break;
            case 1:
                LicenseOps.runHeartbeatNow();
                break;
            case 2:
                ScreenDrawOverlay.showOnMainThread();
                break;
            default:
                ScreenDrawOverlay.hideOnMainThread();
                break;
        }
    }
}
