package com.selvenex.crosscursor.Helper;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.ReApp;

import java.io.IOException;

public class VoiceHelper {
    /**
     * With maxStreams 1, starting a new sound stops the one already playing.
     */
    private static final SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

    private static int soundId;

    public static void playMic(String filename) {
        try {
            // Files are read from assets/mic/ through the current activity.
            AssetFileDescriptor afd = ActivityManager.getInstance().getCurrentActivity().getAssets().openFd("mic/" + filename);
            soundId = soundPool.load(afd, 1);
            afd.close();

            // The listener is set after load() and replaces any earlier one. It plays the last
            // stored soundId, not the reported sampleId.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(soundId, 1, 1, 1, 0, 1);  // 播放一次
                }
            });

        } catch (IOException e) {
            ReApp.debug("Failed to play mp3 file from assets");
        }
    }
}
