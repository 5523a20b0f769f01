/*
 * Static factories for BlendModeColorFilter objects: one takes any ARGB color, the other fixes it
 * to opaque cyan; noOp does nothing.
 */
package com.renvora.plugin.ops;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public abstract class BlendFilterUtils {
    public static void noOp() {
    }

    public static BlendModeColorFilter createCyanBlendFilter(BlendMode mode) {
        // 0xFF00FFFF is ARGB with full alpha, no red, and full green and blue.
        return new BlendModeColorFilter(0xFF00FFFF, mode);
    }

    public static BlendModeColorFilter createBlendColorFilter(int color, BlendMode mode) {
        return new BlendModeColorFilter(color, mode);
    }
}
