package com.selvenex.crosscursor.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Activity.UserManage.IsAccExist;

import net.x52im.mobileimsdk.android.conf.ConfigEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The app's start: ReApp.onCreate, then Welcome asking for the permissions and going on to the account check. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** ReApp.onCreate runs whole; with the permissions granted and no stored user, Welcome goes on to IsAccExist. */
    @Test
    public void appStartsOnTheAccountCheck() {
        assertSame(RuntimeEnvironment.getApplication(), ReApp.c);
        assertEquals("", ReApp.LUInfo.getPhone());
        File log = new File(new File(ReApp.c.getExternalFilesDir(null), "log"), ReApp.logSessionFileName);
        assertTrue(log.getPath(), log.isFile());
        for (String dir : new String[]{Constant.IMG_FOLDER, Constant.FILE_FOLDER, Constant.RECORD_FOLDER}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        assertEquals(4, ReApp.instructInfos.size());
        assertNotNull(ReApp.asrKtUtils);
        assertEquals(Constant.IP, ConfigEntity.serverIP);
        assertEquals(Constant.IMPort, ConfigEntity.serverPort);
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(ReApp.db);
        assertNotNull(ReApp.Bosclient);
        assertTrue(AppHost.waitFor(() -> ReApp.wpsFiles.size() == 4, 10000));

        Activity shown = AppHost.launch(true);
        assertTrue(String.valueOf(shown), shown instanceof IsAccExist);
        assertEquals("", AppHost.lastToast());
    }

    /** Welcome goes on when the permissions are denied too, with a toast. */
    @Test
    public void deniedPermissionsStillGoOn() {
        Activity shown = AppHost.launch(false);
        assertTrue(String.valueOf(shown), shown instanceof IsAccExist);
        assertEquals("有部分权限未授权", AppHost.lastToast());
    }
}
