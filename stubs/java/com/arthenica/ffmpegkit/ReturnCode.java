package com.arthenica.ffmpegkit;

/** Stand-in for ffmpeg-kit's return code: ffmpeg's exit value. */
public final class ReturnCode {
    static final int SUCCESS = 0;
    static final int CANCEL = 255;
    static final int FAILURE = 1;

    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == SUCCESS;
    }
}
