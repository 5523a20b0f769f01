package com.arthenica.ffmpegkit;

/** Stand-in for ffmpeg-kit's statistics callback. */
@FunctionalInterface
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
