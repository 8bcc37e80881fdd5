/*
 * Drives one audio-to-text scenario end to end: a VIP account reaches the main screen, the second
 * tab's button opens WAVTranslation, and its choose button starts ChooseAudioActivity for a
 * result. The chooser lists what the app's media scan found on the DeviceWithFiles storage,
 * narrows the list as the search text changes, previews a row through Robolectric's shadow media
 * player and returns the picked MediaFileInfo. The test must wait for the scan to finish before
 * opening anything, because the chooser's single row is the scan's single entry. At the end the
 * test hands the chooser's result back to WAVTranslation itself with receiveResult.
 */
package com.selvenex.crosscursor.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.Activity.AutoSoundRecord.WAVTranslation;
import com.selvenex.crosscursor.Activity.Function.ChooseAudioActivity;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Bean.Function.MediaFileInfo;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.settings.Account;
import com.selvenex.crosscursor.settings.DeviceWithFiles;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.server.TestHooks;

/** Picking an audio file for audio-to-text: the media scan's recordings, search, preview, the choice back to the caller. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", application = DeviceWithFiles.class)
public class ChooseAudioTest {

    @Test
    public void searchPreviewAndChoose() throws Exception {
        String phone = Account.newPhone();
        Account.register(phone, "pw-audio");
        // The account is made VIP through the test hooks before login, so the main screen opens
        // with that state already loaded.
        TestHooks.makeVip(phone, 30);
        Activity main = Account.mainScreen(phone, "pw-audio");
        // This is the file the chooser must return and the key that the preview's media info is
        // registered under further down.
        File recording = new File(Environment.getExternalStorageDirectory(), DeviceWithFiles.AUDIO);
        // the short clip is left out by the scan (100 KB and less is noise)
        assertTrue(AppHost.waitFor(() -> ReApp.isMediaFileSearched && FileHelper.music.size() == 1, 10000));
        ((TabLayout) main.findViewById(R.id.main_tbl)).getTabAt(1).select();
        // Idling lets the tab switch finish before the audio button inside it is clicked.
        AppHost.idle();
        main.findViewById(R.id.audio_trans_bt).performClick();
        Activity wav = AppHost.next(main);
        assertTrue(wav instanceof WAVTranslation);

        wav.findViewById(R.id.choose_file_bt).performClick();
        // The request is only peeked, so that AppHost.next can still take the started chooser; its
        // intent is kept for delivering the result at the end.
        ShadowActivity.IntentForResult asked = shadowOf(wav).peekNextStartedActivityForResult();
        Activity chooser = AppHost.next(wav);
        assertTrue(chooser instanceof ChooseAudioActivity);
        ListView list = chooser.findViewById(R.id.music_lsv);
        assertEquals(1, list.getAdapter().getCount());
        // Passing a null convertView makes the adapter inflate a fresh row, so it can be read
        // without the ListView being laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("会见当事人.wav", ((TextView) row.findViewById(R.id.media_name)).getText().toString());
        // Only the size suffix is pinned: a file of about 0.12 MB shows " 0.12MB" at the end of
        // its info text.
        assertTrue(((TextView) row.findViewById(R.id.media_info)).getText().toString().endsWith(" 0.12MB"));

        EditText search = chooser.findViewById(R.id.media_search_ed);
        // The filter applies as soon as the text changes: no name contains "合同", so the count
        // drops to 0 and the no-file tip shows; "会见" matches the one name and hides the tip again.
        search.setText("合同");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.no_file_tip_tv).getVisibility());
        search.setText("会见");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, chooser.findViewById(R.id.no_file_tip_tv).getVisibility());

        // the device can play the file (the host's part), and the preview starts
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 50));
        // A fresh row is inflated after the search, so the play button is bound to the adapter's
        // current data.
        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.music_play_bt).performClick();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.progress_bar).getVisibility());
        // ShadowMediaPlayer.MediaInfo(4000, 50) gives a 4000 ms clip with a 50 ms preparation
        // delay; 1200 ms of looper time passes that delay, after which the progress bar must be
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.GONE, chooser.findViewById(R.id.progress_bar).getVisibility());

        row.findViewById(R.id.choose_bt).performClick();
        assertEquals("是否选择该音频", Account.dialogMessage());
        AppHost.press(AppHost.dialog(), "确定", true);
        assertTrue(chooser.isFinishing());
        // The chooser's result code and intent are passed on unchanged to WAVTranslation.
        assertEquals(4, shadowOf(chooser).getResultCode());
        MediaFileInfo chosen = (MediaFileInfo) shadowOf(chooser).getResultIntent().getSerializableExtra("MediaFileInfo");
        assertEquals(recording.getPath(), chosen.getPath());
        shadowOf(wav).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The label shows the chosen path after the "当前准转译音频：" prefix.
        assertEquals("当前准转译音频：" + recording.getPath(), ((TextView) wav.findViewById(R.id.audio_file_name_tv)).getText().toString());
    }
}
