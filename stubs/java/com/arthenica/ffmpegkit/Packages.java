/*
 * Stands in for FFmpegKit's com.arthenica.ffmpegkit.Packages: names the package that provides
 * FFmpeg, which here is Debian's ffmpeg program (apt package ffmpeg).
 */
package com.arthenica.ffmpegkit;

public class Packages {

    public static String getPackageName() {
        return "ffmpeg";
    }
}
