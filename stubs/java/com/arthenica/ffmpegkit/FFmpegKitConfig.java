package com.arthenica.ffmpegkit;

/** Stand-in for ffmpeg-kit's configuration: holds the statistics callback that FFmpegKit feeds. */
public final class FFmpegKitConfig {
    static volatile StatisticsCallback statisticsCallback;

    private FFmpegKitConfig() {}

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }
}
