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
            // The listener is set before load() and replaces any earlier one. It plays the reported
            // sampleId only when it loaded successfully and is the latest requested sound.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (status == 0 && sampleId == soundId) {
                        soundPool.play(sampleId, 1, 1, 1, 0, 1);  // 播放一次
                    }
                }
            });
            if (soundId != 0) {
                soundPool.unload(soundId);
            }
            soundId = soundPool.load(afd, 1);
            afd.close();

        } catch (IOException e) {
            ReApp.debug("Failed to play mp3 file from assets");
        }
    }
}
