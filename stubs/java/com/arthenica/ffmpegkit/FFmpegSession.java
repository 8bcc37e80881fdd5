/*
 * Stands in for FFmpegKit's com.arthenica.ffmpegkit.FFmpegSession: one finished run of Debian's
 * ffmpeg program made by FFmpegKit.execute, with its return code and its output.
 */
package com.arthenica.ffmpegkit;

import java.util.List;

public class FFmpegSession {

    private final List<String> command;
    private final ReturnCode returnCode;
    private final String logs;

    FFmpegSession(List<String> command, ReturnCode returnCode, String logs) {
        this.command = command;
        this.returnCode = returnCode;
        this.logs = logs;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** ffmpeg's standard output and error as they came, after the command that ran. */
    public String getAllLogsAsString() {
        return String.join(" ", command) + "\n" + logs;
    }
}
