/*
 * Robolectric tests drive the start screen, the info screen and the photo source menu by clicking
 * views, then check the intents the activities started, the window flags and the texts or alert
 * shown. The info test passes the intent captured from the main activity into a new InfoActivity,
 * so that screen is built from the intent the click produced. The storage test launches twice in
 * order, the second time after the storage state is set to unmounted, so the menu and the error
 * alert are each checked against one state.
 */
package jp.zenradex.bestface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.zenradex.bestface.AppTestSupport.latestAlertMessage;
import static jp.zenradex.bestface.AppTestSupport.launch;
import static jp.zenradex.bestface.AppTestSupport.launchWithStorage;
import static jp.zenradex.bestface.AppTestSupport.textsOnScreen;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.util.List;

import jp.zenradex.bestface.common.BestFaceCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Start, info screen, feedback and the photo source menu. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void launcherIntentShowsMainScreenAndMakesAppFolder() throws Exception {
        MainActivity main = launch();

        assertEquals(View.VISIBLE, main.findViewById(R.id.imageSelectButton).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.infoButton).getVisibility());
        // The .nomedia entry must be a regular file inside the app's main directory, so a
        // directory of that name fails the check.
        assertTrue(new File(BestFaceCommon.getAppMainDirPath(), ".nomedia").isFile());
    }

    @Test
    public void infoButtonOpensInfoWithoutTitleAndBackCloses() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.infoButton).performClick();
        // The shadow only records the started intent and does not open the activity, so the info
        // screen is built from it by hand below.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        assertTrue(info.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        info.findViewById(R.id.close).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void feedbackSendsMailWithDeviceAndVersion() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        info.findViewById(R.id.feedback).performClick();

        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Feedback on Best Face", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the end of the body is checked: model, OS release and version 1.0, each on its own
        // line after a newline.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "Model:" + Build.MODEL + "\nOs:" + Build.VERSION.RELEASE + "\nVersion:1.0"));
    }

    @Test
    public void selectButtonOpensSourceMenuOnlyWithWritableStorage() throws Exception {
        MainActivity main = launchWithStorage();
        main.findViewById(R.id.imageSelectButton).performClick();
        // Idling the main looper runs posted work, so the menu or dialog exists before its texts
        // are read.
        ShadowLooper.idleMainLooper();
        assertTrue(textsOnScreen().containsAll(List.of("Album", "Camera", "Cancel")));
        assertNull(latestAlertMessage());
        main.closeOptionsMenu();

        // The unmounted state is set before the second launch, so that activity sees no writable
        // storage and the click should raise the not-found alert instead of the menu.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        main = launch();
        main.findViewById(R.id.imageSelectButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.error_notfound_sdcard), latestAlertMessage());
        assertTrue(!textsOnScreen().contains("Album"));
    }
}
