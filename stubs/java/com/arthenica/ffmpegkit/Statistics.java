package com.arthenica.ffmpegkit;

/** Stand-in for ffmpeg-kit's statistics: one progress line of ffmpeg's console. */
public final class Statistics {
    private final String line;

    Statistics(String line) {
        this.line = line;
    }

    @Override
    public String toString() {
        return line;
    }
}
