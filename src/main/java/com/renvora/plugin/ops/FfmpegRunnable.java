/*
 * Runnable that defers an FFmpeg call taking two strings; type 0 runs FfmpegOps.runFfmpegTask and
 * any other value runs runFfprobeTask with the same two arguments.
 */
package com.renvora.plugin.ops;

public final class FfmpegRunnable implements Runnable {
    public final int type;
    public final String first;
    public final String second;

    public FfmpegRunnable(String first, String second, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                FfmpegOps.runFfmpegTask(this.first, this.second);
                break;
            default:
                FfmpegOps.runFfprobeTask(this.first, this.second);
                break;
        }
    }
}
