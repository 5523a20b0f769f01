/*
 * ThreadFactory whose newThread passes each request to ScrcpyScreenshotHelper.createThread.
 */
package com.renvora.plugin.ops;

import java.util.concurrent.ThreadFactory;

public final class ScrcpyThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        return ScrcpyScreenshotHelper.createThread(r);
    }
}
