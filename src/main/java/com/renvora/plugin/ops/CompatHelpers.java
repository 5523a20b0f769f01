/*
 * Static wrappers around Android and java.time calls: TextView auto-sizing in pixel units, the
 * first day of a given year, and a one-shot vibration.
 */
package com.renvora.plugin.ops;

import android.os.VibrationEffect;
import android.util.TypedValue;
import android.widget.TextView;

public abstract class CompatHelpers {
    public static void setAutoSizePresets(TextView view, int[] sizes) {
        // Preset sizes are read as pixels, not sp or dp, because COMPLEX_UNIT_PX is passed.
        view.setAutoSizeTextTypeUniformWithPresetSizes(sizes, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setAutoSizeUniform(TextView view, int minSize, int maxSize, int granularity) {
        view.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, granularity, TypedValue.COMPLEX_UNIT_PX);
    }

    public static java.time.LocalDate dateOfYearStart(int year) {
        return java.time.LocalDate.of(year, 1, 1);
    }

    public static VibrationEffect vibrateOneShot(long millis) {
        // DEFAULT_AMPLITUDE leaves the vibration strength to the device.
        return VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
