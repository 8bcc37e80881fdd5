/*
 * Drives the recording library and the transcription screen through Robolectric, using recordings
 * it builds itself: WAV files under Constant.RECORD_FOLDER and, in one case, an .m4a that ffmpeg
 * writes before the application starts. Each test opens a fresh account through Toolbox. It then
 * reaches AutoSoundRecord through library, which also checks the overlay-permission request, or
 * WAVTranslation through fromAssistTab. From there it clicks rows and buttons and checks icons,
 * toasts, the clipboard and files. SAID is the text written into every WAV and the m4a, and the
 * transcription checks expect its three sentences back as three segments.
 */
package com.selvenex.crosscursor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvenex.crosscursor.Activity.AutoSoundRecord.AutoSoundRecord;
import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.Activity.AutoSoundRecord.WAVTranslation;
import com.selvenex.crosscursor.Activity.Function.ChooseAudioActivity;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Recordings: the recording library, audio to text with segments, playing, saving and reopening results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RecordingsTest {

    /**
     * Three sentences, each ending in 。; the transcription tests expect them back in this order,
     * one per segment, and the whole string in the output box. In UTF-8 it is 25 characters of 3
     * bytes each, 75 bytes.
     */
    static final String SAID = "今天下午三点开庭。请带好证据原件。记得通知当事人。";

    /**
     * MediaInfo(3000, 0) gives every source a 3000 ms duration and no preparation delay, so the
     * player's total reads 00:00:03 in the transcription test.
     */
    @Before
    public void devicePlaysAudio() {
        // the device can play any audio file of a few seconds (the host's part)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** The shared storage is the JVM's: the recordings made there go. */
    @After
    public void removeRecordings() {
        // lib-b.wav is listed before its folder 2024 because File.delete removes a directory only
        // when it is empty; a name that is already gone just makes delete return false.
        for (String n : new String[]{"lib-a.wav", "2024/lib-b.wav", "2024", "lib-c.mp3", "trans-a.wav"}) new File(Constant.RECORD_FOLDER, n).delete();
    }

    /**
     * A 16 kHz mono WAV recording of the given seconds; what is said in it is its comment (the
     * speech stand-in hears that).
     */
    static File recording(File file, String said, double seconds) throws Exception {
        // Builds the RIFF header, a fmt chunk, a LIST/INFO chunk holding the text as ICMT, and the
        // sample data in one little-endian buffer, then writes it over any existing file.
        file.getParentFile().mkdirs();
        byte[] text = said.getBytes(StandardCharsets.UTF_8);
        // ICMT payload is the text plus a terminating zero, rounded up to an even size as RIFF
        // chunks need; for SAID, 75 + 1 = 76 is already even, so no pad is added.
        int icmt = text.length + 1 + ((text.length + 1) & 1);
        // LIST body is "INFO" (4), the ICMT id and size (8) and the payload; 88 for SAID.
        int list = 4 + 8 + icmt;
        int samples = (int) (16000 * seconds);
        // Total is the 12-byte RIFF header, the 24-byte fmt chunk, the 8-byte LIST header and its
        // body, the 8-byte data header and two bytes per sample: for SAID at 1 s,
        // 12+24+8+88+8+32000 = 32140 bytes; at 3 s, 96140.
        ByteBuffer b = ByteBuffer.allocate(12 + 24 + 8 + list + 8 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size leaves out the 8 bytes of "RIFF" and the size field itself.
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
        // PCM format 1, one channel, 16000 Hz, byte rate 16000 × 2 = 32000, block align 2, 16 bits
        // per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16);
        // The declared ICMT size counts the terminating zero, which the padding loop writes: after
        // the text the position is 131, and one zero byte brings it to 132, the LIST chunk's end
        // and an even offset.
        b.put("LIST".getBytes()).putInt(list).put("INFO".getBytes()).put("ICMT".getBytes()).putInt(text.length + 1).put(text);
        while (b.position() % 2 != 0 || b.position() < 12 + 24 + 8 + list) b.put((byte) 0);
        b.put("data".getBytes()).putInt(samples * 2);
        // A 440 Hz tone at amplitude 3000, written as the 16-bit little-endian samples the header
        // declares.
        for (int i = 0; i < samples; i++) b.putShort((short) (3000 * Math.sin(i * 2 * Math.PI * 440 / 16000)));
        Files.write(file.toPath(), b.array());
        return file;
    }

    /**
     * Returns the drawable resource the ImageView was last set from, so a play button's state can
     * be compared with R.drawable.svg_play or svg_pause.
     */
    static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Opens the library from the tools tab and presses the dialog's 去授权 button. It asserts that
     * the app then opened the overlay-permission settings for its own package.
     */
    static AutoSoundRecord library(Toolbox tb) {
        AutoSoundRecord rec = (AutoSoundRecord) tb.tool(R.id.aoto_sound_record_bt);
        // it asks for drawing over other apps (the recording service's floating view)
        AppHost.press(AppHost.dialog(), "去授权", false);
        Intent asked = shadowOf(rec).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + rec.getPackageName(), asked.getData().toString());
        return rec;
    }

    static View row(ListView lv, int i) {
        // A null convertView makes the adapter build a new row on each call, so the view reflects
        // the adapter's data at index i as it is now, and clicks on it reach whatever listeners
        // getView sets.
        return lv.getAdapter().getView(i, null, lv);
    }

    @Test
    public void recordingLibraryPlaysAndDeletes() throws Exception {
        // A non-VIP account with no image flow; being non-VIP is what makes the transcribe button
        // refuse below.
        Toolbox tb = Toolbox.open(false, 0);
        File a = recording(new File(Constant.RECORD_FOLDER, "lib-a.wav"), SAID, 1);
        File b = recording(new File(Constant.RECORD_FOLDER, "2024/lib-b.wav"), SAID, 1);
        // A one-byte .mp3 beside the WAVs, which the list must leave out.
        File other = new File(Constant.RECORD_FOLDER, "lib-c.mp3");
        Files.write(other.toPath(), new byte[]{1});
        AutoSoundRecord rec = library(tb);
        ListView lv = rec.findViewById(R.id.record_rcyview);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add(((TextView) row(lv, i).findViewById(R.id.record_name_tv)).getText().toString());
        // lib-b.wav sits in the 2024 subfolder, so the listing must reach into subfolders while
        // skipping the .mp3; on failure the message shows the names found.
        assertTrue(names.toString(), names.contains("lib-a.wav") && names.contains("lib-b.wav") && !names.contains("lib-c.mp3"));
        int ia = names.indexOf("lib-a.wav");
        // The note ends with the size as GEExpandedAdapter.ShowLongFileSzie formats a.length(),
        // 32140 bytes for this 1-second file.
        assertTrue(((TextView) row(lv, ia).findViewById(R.id.record_note_txt)).getText().toString()
                .endsWith(" " + com.selvenex.crosscursor.Adapter.GEExpandedAdapter.ShowLongFileSzie(a.length())));
        AppHost.screen(rec, "recordings_library");

        // play, and a second tap stops it
        View r = row(lv, ia);
        ImageView playIcon = r.findViewById(R.id.record_play_icon);
        // The same row view is clicked twice: the icon turns to pause while playing, and back to
        // play once the second click stops it.
        AppHost.click(r.findViewById(R.id.record_play_bt));
        assertEquals(R.drawable.svg_pause, icon(playIcon));
        AppHost.click(r.findViewById(R.id.record_play_bt));
        assertEquals(R.drawable.svg_play, icon(playIcon));

        // transcribing is for VIP accounts
        AppHost.click(r.findViewById(R.id.record_trans_bt));
        // Without VIP the tap only shows a toast, and no screen is started.
        assertEquals("VIP功能已停用", AppHost.lastToast());
        assertNull(shadowOf(rec).getNextStartedActivity());

        // Count taken before deleting, so the check sees exactly one row fewer once the dialog is
        // confirmed and the file is gone.
        int count = lv.getAdapter().getCount();
        AppHost.click(r.findViewById(R.id.record_delete_bt));
        AppHost.press(AppHost.dialog(), "确认", false);
        assertFalse(a.exists());
        assertEquals(count - 1, lv.getAdapter().getCount());
        assertEquals("删除成功！", AppHost.lastToast());
    }

    @Test
    public void transcribeARecordingSaveAndReopenTheResult() throws Exception {
        // A VIP account, so transcribe opens WAVTranslation; the wait gives the recogniser up to
        // 60 s to finish loading first.
        Toolbox tb = Toolbox.open(true, 0);
        assertTrue(AppHost.waitFor(() -> ReApp.asrKtUtils.is_init_finish(), 60000));
        // 3 seconds: 48000 samples, 96140 bytes in all.
        File f = recording(new File(Constant.RECORD_FOLDER, "trans-a.wav"), SAID, 3);
        AutoSoundRecord rec = library(tb);
        ListView lv = rec.findViewById(R.id.record_rcyview);
        // Finds the row by name, since the adapter's order is not assumed.
        int i = 0;
        while (!((TextView) row(lv, i).findViewById(R.id.record_name_tv)).getText().toString().equals("trans-a.wav")) i++;
        AppHost.click(row(lv, i).findViewById(R.id.record_trans_bt));
        WAVTranslation wav = (WAVTranslation) AppHost.next(rec);
        String path = ((TextView) wav.findViewById(R.id.audio_file_name_tv)).getText().toString();
        assertTrue(path, path.startsWith("当前准转译音频：") && path.endsWith(".tmp")); // a copy of the shared file

        AppHost.click(wav, R.id.start_bt);
        RecyclerView segs = wav.findViewById(R.id.audio_trans_lsv);
        // The start button stays disabled while transcription runs and is enabled again when it
        // ends, so its state serves as the completion signal, waited for up to 20 s.
        assertTrue(AppHost.waitFor(() -> wav.findViewById(R.id.start_bt).isEnabled(), 20000));
        assertEquals("转译完成", AppHost.lastToast());
        assertEquals("开始转译", ((TextView) wav.findViewById(R.id.statu_tv)).getText().toString());
        assertEquals(SAID, ((EditText) wav.findViewById(R.id.output_ed)).getText().toString());
        // One segment per sentence of SAID; index 1 is the second sentence, timed from 00:00 to
        // 00:01.
        assertEquals(3, segs.getAdapter().getItemCount());
        assertEquals("请带好证据原件。", LawsTest.rowText(segs, 1, R.id.audio_trans_content_tv));
        assertEquals("[00:00 - 00:01]", LawsTest.rowText(segs, 1, R.id.audio_trans_time_tv));
        AppHost.screen(wav, "recordings_transcribed");

        // a segment: copy it, play from it
        AppHost.click(LawsTest.row(segs, 2).findViewById(R.id.audio_trans_copy_bt));
        // Copying a segment puts only that sentence on the clipboard.
        assertEquals("记得通知当事人。", ReApp.clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("[00:01 - 00:02]", LawsTest.rowText(segs, 2, R.id.audio_trans_time_tv));
        // Playing from segment 2 starts the screen's own player at that segment, so the main play
        // icon shows pause and the progress reads 2 of 3 seconds.
        AppHost.click(LawsTest.row(segs, 2).findViewById(R.id.audio_trans_play_bt));
        assertEquals(R.drawable.svg_pause, icon(wav.findViewById(R.id.play_bt)));
        AppHost.screen(wav, "recordings_playing");
        assertEquals("00:00:02 / 00:00:03", ((TextView) wav.findViewById(R.id.cuttent_progress_tv)).getText().toString());
        // Pausing restores the play icon; the screen's copy button then copies the whole text, not
        // one segment.
        AppHost.click(wav, R.id.play_bt);
        assertEquals(R.drawable.svg_play, icon(wav.findViewById(R.id.play_bt)));
        AppHost.click(wav, R.id.copy_bt);
        assertEquals(SAID, ReApp.clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // save it under a name
        AppHost.click(MemorizerTest.toolbarIcon(wav, 1));
        // Toolbar icon 1 saves the result; it asks for a name in a dialog's EditText before the
        // confirm press.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_ed)).setText("开庭提醒");
        AppHost.press(AppHost.dialog(), "确认", false);
        assertEquals("保存成功", AppHost.lastToast());

        // another time, from the assist tab's button: the saved result from the history
        WAVTranslation again = fromAssistTab(tb);
        // Toolbar icon 0 shows the history list, where the earlier save is the only entry.
        AppHost.click(MemorizerTest.toolbarIcon(again, 0));
        assertEquals(View.VISIBLE, again.findViewById(R.id.history_lay).getVisibility());
        ListView history = again.findViewById(R.id.trans_sounds_res_lsv);
        assertEquals(1, history.getAdapter().getCount());
        View h = row(history, 0);
        assertEquals("开庭提醒", ((TextView) h.findViewById(R.id.sounds_name)).getText().toString());
        // The entry refers to the .tmp copy of the 96140-byte file, which is expected to read as
        // 0.09 MB.
        assertTrue(((TextView) h.findViewById(R.id.sounds_info)).getText().toString().startsWith("格式: tmp 大小: 0.09 MB"));
        // Clicking the entry and confirming loads it: the history closes, and the three segments,
        // the text and the file path come back.
        history.performItemClick(h, 0, 0);
        AppHost.press(AppHost.dialog(), "确认", false);
        assertEquals(View.GONE, again.findViewById(R.id.history_lay).getVisibility());
        RecyclerView loaded = again.findViewById(R.id.audio_trans_lsv);
        assertEquals(3, loaded.getAdapter().getItemCount());
        assertEquals(SAID, ((EditText) again.findViewById(R.id.output_ed)).getText().toString());
        assertEquals(path, ((TextView) again.findViewById(R.id.audio_file_name_tv)).getText().toString());

        // a long press deletes it
        history.getOnItemLongClickListener().onItemLongClick(history, h, 0, 0);
        // Confirms the long-press delete; afterwards asr_res.txt in the app's files directory
        // holds only an empty JSON array.
        AppHost.press(AppHost.dialog(), "确认", false);
        assertEquals(0, history.getAdapter().getCount());
        assertEquals("[]", new String(Files.readAllBytes(new File(again.getFilesDir(), "asr_res.txt").toPath()), StandardCharsets.UTF_8).trim());
    }

    /**
     * The host's part: a device whose shared storage holds, when the app starts (so that the app's
     * own media scan finds it), a recording in AAC (.m4a; what is said in it is its comment).
     */
    public static class DeviceWithAudio extends ReApp {
        @Override
        public void onCreate() {
            // The file is made before super.onCreate so it exists when the app scans media at
            // start.
            File music = new File(Environment.getExternalStorageDirectory(), "Music");
            music.mkdirs();
            try {
                // Needs ffmpeg on the PATH. It writes 5 s of noise at 44100 Hz in two channels at
                // 320 kbit/s, with SAID as the comment tag, and -y overwrites a file left by an
                // earlier run.
                Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "anoisesrc=d=5:a=0.2:r=44100",
                        "-ac", "2", "-b:a", "320k", "-metadata", "comment=" + SAID, new File(music, "庭审录音.m4a").getPath())
                        .redirectErrorStream(true).start();
                // Output is merged into one stream and read in full before waitFor, so ffmpeg
                // cannot block on a full pipe; the exit code must be 0, and the output becomes the
                // failure message.
                assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
            } catch (Exception e) {
                // Any failure, including ffmpeg being absent, stops the application's creation.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /**
     * Reaches the transcription screen from the main screen's tab 1 instead of the library, idling
     * so the tab's page is shown before its button is clicked.
     */
    static WAVTranslation fromAssistTab(Toolbox tb) {
        ((TabLayout) tb.main.findViewById(R.id.main_tbl)).getTabAt(1).select();
        AppHost.idle();
        AppHost.click(tb.main, R.id.audio_trans_bt);
        return (WAVTranslation) AppHost.next(tb.main);
    }

    /** Picks the device's audio file of this name through the screen's chooser (选取音频). */
    static void pick(WAVTranslation wav, String name) {
        AppHost.click(wav, R.id.choose_file_bt);
        // The request is peeked, not removed, so its intent can be paired with the chooser's
        // result when that is handed back below.
        ShadowActivity.IntentForResult asked = shadowOf(wav).peekNextStartedActivityForResult();
        ChooseAudioActivity chooser = (ChooseAudioActivity) AppHost.next(wav);
        ListView list = chooser.findViewById(R.id.music_lsv);
        int i = 0;
        while (!((TextView) row(list, i).findViewById(R.id.media_name)).getText().toString().equals(name)) i++;
        AppHost.click(row(list, i).findViewById(R.id.choose_bt));
        // Confirming the choice leaves the chooser holding its result code and intent.
        AppHost.press(AppHost.dialog(), "确定", false);
        // Passes the chooser's result to WAVTranslation through its shadow, as the screen would
        // get it from onActivityResult.
        shadowOf(wav).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The file-name line must end with the chosen file's name as the last path part.
        assertTrue(((TextView) wav.findViewById(R.id.audio_file_name_tv)).getText().toString().endsWith("/" + name));
    }

    /** An .m4a is converted to WAV first. */
    @Test
    @Config(application = DeviceWithAudio.class)
    public void pickedAudioIsConvertedFirst() throws Exception {
        Toolbox tb = Toolbox.open(true, 0);
        // Waits for both the recogniser and the media scan, which must have found exactly the one
        // m4a.
        assertTrue(AppHost.waitFor(() -> ReApp.asrKtUtils.is_init_finish() && FileHelper.music.size() == 1, 60000));
        WAVTranslation wav = fromAssistTab(tb);
        pick(wav, "庭审录音.m4a");
        AppHost.click(wav, R.id.start_bt);
        // Allows 30 s here, since the m4a is converted to WAV before transcription starts.
        assertTrue(AppHost.waitFor(() -> wav.findViewById(R.id.start_bt).isEnabled(), 30000));
        assertEquals(SAID, ((EditText) wav.findViewById(R.id.output_ed)).getText().toString());
        assertEquals(3, ((RecyclerView) wav.findViewById(R.id.audio_trans_lsv)).getAdapter().getItemCount());
    }
}
