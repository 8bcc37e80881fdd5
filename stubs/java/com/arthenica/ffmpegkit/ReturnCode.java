/*
 * Stands in for FFmpegKit's com.arthenica.ffmpegkit.ReturnCode: the exit status of Debian's ffmpeg
 * program, 0 meaning success.
 */
package com.arthenica.ffmpegkit;

public class ReturnCode {

    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
