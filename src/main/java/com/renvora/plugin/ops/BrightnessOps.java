/*
 * Reads and writes the system screen brightness, and reports whether automatic brightness is on,
 * through Settings.System. The context comes from setContext or, failing that, from UtilsMain, as
 * requireContext resolves it. Failures in the settings calls become -1 or false rather than
 * exceptions.
 */
package com.renvora.plugin.ops;

import android.content.Context;
import android.provider.Settings;

import com.renvora.plugin.UtilsMain;

public final class BrightnessOps {

    public static final BrightnessOps INSTANCE = new BrightnessOps();

    private static volatile Context providedContext;

    private BrightnessOps() {
        // no-op
    }

    private Context requireContext() {
        Context ctx = providedContext;
        if (ctx != null) {
            return ctx;
        }
        try {
            return UtilsMain.requireContext();
        } catch (Throwable e) {
            throw new IllegalStateException("未设置 Context，请先调用 BrightnessOps.setContext(context) 或 UtilsMain.init(context)");
        }
    }

    public int getBrightness() {
        Context ctx = requireContext();
        try {
            int value = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // Clamps the stored value into 0..255, so a stored 300 reads as 255; the -1 from the
            // catch means the setting could not be read.
            return Math.max(0, Math.min(value, 255));
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isAutoBrightnessEnabled() {
        Context ctx = requireContext();
        try {
            // If the setting is missing, it defaults to manual, so the method returns false.
            int mode = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            return mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setBrightness(int value) {
        Context ctx = requireContext();
        // Clamps before writing, so -5 is stored as 0 and 400 as 255; any exception from the
        // write, such as a refused permission, yields false.
        int v = Math.max(0, Math.min(value, 255));
        try {
            return Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, v);
        } catch (Exception e) {
            return false;
        }
    }

    public void setContext(Context context) {
        providedContext = context.getApplicationContext();
    }

}
