/*
 * Converts an audio file to 16 kHz mono WAV in two ways. convertToWav16k runs FFmpegKit
 * in-process, while convertTo16kMonoWav launches an external ffmpeg executable. Both overwrite the
 * output (-y), print logs to standard output and return success as a boolean. main is a usage
 * sample.
 */
package com.selvenex.crosscursor.Helper;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FFmpegConverter {

    /**
     * The whole command is one string, so the paths are wrapped in double quotes to keep a path
     * with spaces as a single argument. FFmpegKit.execute blocks until the conversion finishes.
     */
    public static boolean convertToWav16k(String inputPath, String outputPath) {
        // 构建FFmpeg命令
        String command = "-y -i \"" + inputPath + "\" -ar 16000 -ac 1 -f wav \"" + outputPath + "\"";

        FFmpegSession session = FFmpegKit.execute(command);

        ReturnCode returnCode = session.getReturnCode();

        if (ReturnCode.isSuccess(returnCode)) {
            System.out.println("转换成功");
            return true;
        } else {
            System.out.println("转换失败: " + returnCode);
            System.out.println("日志: " + session.getAllLogsAsString());
            return false;
        }
    }

    /**
     * Arguments go as an array, so no quoting is needed. Needs an executable named ffmpeg on the
     * process PATH; if it is absent, start throws IOException and this returns false.
     */
    public static boolean convertTo16kMonoWav(String inputFile, String outputFile) {
        try {
            // 构建FFmpeg命令
            String[] command = {
                    "ffmpeg",           // FFmpeg可执行文件路径
                    "-y",               // 覆盖输出文件
                    "-i", inputFile,    // 输入文件
                    "-ar", "16000",     // 采样率16kHz
                    "-ac", "1",         // 单声道
                    "-f", "wav",        // 输出格式WAV
                    outputFile          // 输出文件
            };

            // 执行命令
            ProcessBuilder pb = new ProcessBuilder(command);
            // Merging stderr, where ffmpeg writes its progress, into stdout lets one reader drain
            // both. An undrained pipe could fill and stall the process before waitFor.
            pb.redirectErrorStream(true);
            Process process = pb.start();


            // 读取FFmpeg输出
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }
            }

            // 等待命令执行完成
            int exitCode = process.waitFor();
            return exitCode == 0;

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void main(String[] args) {
        // 使用示例
        boolean success = convertTo16kMonoWav("input.mp3", "output_16k.wav");
        System.out.println("转换" + (success ? "成功" : "失败"));
    }
}
