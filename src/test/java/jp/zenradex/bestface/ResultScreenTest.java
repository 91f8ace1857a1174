/*
 * Exercises the result screen, ZoomImagesActivity, after a full crop through the app by
 * openResultScreen, with its AsyncTasks held until finishTasks runs them. Tests cover a first
 * start making six 380-pixel images and imageTrim.png, and a later start loading the saved files.
 * Other tests cover paging by fling, checking at most two images, the before/after and compare
 * views, Beautify Plus making six new images, save and mail from the options menu, and alerts that
 * close the screen on failure. Expected images are read back from BestFaceCommon's main directory
 * and compared with what the image views show.
 */
package jp.zenradex.bestface;

import static jp.zenradex.bestface.AppTestSupport.appFile;
import static jp.zenradex.bestface.AppTestSupport.finishTasks;
import static jp.zenradex.bestface.AppTestSupport.fling;
import static jp.zenradex.bestface.AppTestSupport.latestAlertMessage;
import static jp.zenradex.bestface.AppTestSupport.openResultScreen;
import static jp.zenradex.bestface.AppTestSupport.pressAlertOk;
import static jp.zenradex.bestface.AppTestSupport.quarters;
import static jp.zenradex.bestface.AppTestSupport.shown;
import static jp.zenradex.bestface.AppTestSupport.text;
import static jp.zenradex.bestface.AppTestSupport.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.zenradex.bestface.common.BestFaceCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The result screen with its six corrected faces. */
@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {

    /**
     * Runs the held tasks so the six images are made and shown before a test starts clicking.
     */
    private static ZoomImagesActivity readyScreen() throws Exception {
        ZoomImagesActivity zoom = openResultScreen();
        finishTasks();
        return zoom;
    }

    /**
     * The flipper's zero-based page, so index 3 carries the label "No4".
     */
    private static int page(ZoomImagesActivity zoom) {
        return ((ViewFlipper) zoom.findViewById(R.id.viewFlipper1)).getDisplayedChild();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Checks the shown page, flings to page 4 and checks it too. */
    private static void checkFirstAndFourth(ZoomImagesActivity zoom) {
        click(zoom, R.id.checkButton);
        for (int i = 0; i < 3; i++) {
            fling(zoom, true);
        }
        click(zoom, R.id.checkButton);
    }

    /**
     * The save button opens the options menu, and the item is then picked from that panel by its
     * id.
     */
    private static void pickMenuItem(ZoomImagesActivity zoom, int itemId) {
        click(zoom, R.id.save);
        zoom.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
    }

    @Test
    public void firstStartMakesSixImagesAndLaterStartOnlyLoads() throws Exception {
        // While the images are being made, the progress indicator shows and saving is disabled.
        ZoomImagesActivity zoom = openResultScreen();
        assertTrue(visible(zoom, R.id.indicatorLayout));
        assertFalse(zoom.findViewById(R.id.save).isEnabled());
        finishTasks();

        Bitmap original = appFile("imageOriginal.png");
        int[] views = {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6};
        for (int n = 0; n < 6; n++) {
            Bitmap image = appFile("image0" + n + ".png");
            assertEquals(380, image.getWidth());
            assertEquals(380, image.getHeight());
            assertTrue(image.sameAs(shown(zoom, views[n])));
            // Each image must differ from the next one, with image05 compared to image00 at the
            // wrap.
            assertFalse(image.sameAs(appFile("image0" + (n + 1) % 6 + ".png")));
        }
        Bitmap trim = appFile("imageTrim.png");
        assertEquals(380, trim.getWidth());
        // The trim is 380 wide, and original pixel (100, 300) equals trim pixel (95, 295), so the
        // trim starts 5 pixels in on each axis of the 390 original.
        assertEquals(original.getPixel(100, 300), trim.getPixel(95, 295));
        assertFalse(visible(zoom, R.id.indicatorLayout));
        assertTrue(zoom.findViewById(R.id.save).isEnabled());
        // The stored flag is now false; the default of true would be returned only if it were
        // missing.
        assertFalse(BestFaceCommon.getBooleanFromSharedPrefs(zoom, "FIRST_VIEW_FLG", true));

        // A later start loads the saved images as they are.
        try (FileOutputStream out = new FileOutputStream(BestFaceCommon.getAppMainDirPath() + "image00.png")) {
            quarters(380, 380).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ZoomImagesActivity again = Robolectric.buildActivity(ZoomImagesActivity.class).setup().get();
        finishTasks();
        assertTrue(quarters(380, 380).sameAs(shown(again, R.id.imageView1)));
    }

    @Test
    public void firstStartWithoutTheOriginalReportsItAndGeneratesAgainNextTime() throws Exception {
        ZoomImagesActivity zoom = openResultScreen();
        // The original is deleted before the held task runs, so making the images fails.
        assertTrue(new File(BestFaceCommon.getAppMainDirPath() + "imageOriginal.png").delete());
        finishTasks();

        assertEquals(zoom.getString(R.string.error_notfound_imagefile), latestAlertMessage());
        // The flag stays true, so the next start tries to make the images again.
        assertTrue(BestFaceCommon.getBooleanFromSharedPrefs(zoom, "FIRST_VIEW_FLG", false));
        pressAlertOk();
        assertTrue(zoom.isFinishing());
    }

    @Test
    public void flingsMovePagesLabelsDotsAndCheckStateUpToTheEnds() throws Exception {
        ZoomImagesActivity zoom = readyScreen();
        // A backward fling on the first page stays there.
        fling(zoom, false);
        assertEquals(0, page(zoom));
        click(zoom, R.id.checkButton);

        fling(zoom, true);
        assertEquals(1, page(zoom));
        assertEquals("No2", text(zoom, R.id.labelNo));
        assertTrue(zoom.findViewById(R.id.page2).isSelected());
        assertFalse(zoom.findViewById(R.id.page1).isSelected());
        // The check icon follows the page shown: page 2 has no check, and page 1 still has one.
        assertFalse(visible(zoom, R.id.checkIcon));
        fling(zoom, false);
        assertEquals("No1", text(zoom, R.id.labelNo));
        assertTrue(visible(zoom, R.id.checkIcon));
        assertTrue(zoom.findViewById(R.id.checkButton).isSelected());

        // Six forward flings from the first page stop at the last page, index 5.
        for (int i = 0; i < 6; i++) {
            fling(zoom, true);
        }
        assertEquals(5, page(zoom));
        assertEquals("No6", text(zoom, R.id.labelNo));
        assertTrue(zoom.findViewById(R.id.page6).isSelected());

        // Tapping the info text hides both it and its image.
        click(zoom, R.id.infoTextView);
        assertFalse(visible(zoom, R.id.infoTextView));
        assertFalse(visible(zoom, R.id.infoImageView));
    }

    @Test
    public void checkMarksUpToTwoAndListsThem() throws Exception {
        ZoomImagesActivity zoom = readyScreen();
        click(zoom, R.id.checkButton);
        assertTrue(visible(zoom, R.id.checkIcon));
        assertEquals("Selected: 1", text(zoom, R.id.selectedLabel));
        // The info text is still shown with one check, and it is hidden once a second check is
        // made.
        assertTrue(visible(zoom, R.id.infoTextView));

        for (int i = 0; i < 3; i++) {
            fling(zoom, true);
        }
        click(zoom, R.id.checkButton);
        assertEquals("Selected: 1,4", text(zoom, R.id.selectedLabel));
        assertFalse(visible(zoom, R.id.infoTextView));
        assertFalse(visible(zoom, R.id.infoImageView));

        fling(zoom, true);
        // The third check, on page index 4, is refused: its flag stays false and the count stays
        // 2.
        click(zoom, R.id.checkButton);
        assertEquals(zoom.getString(R.string.selectPicture_err), latestAlertMessage());
        assertFalse(visible(zoom, R.id.checkIcon));
        assertFalse(BestFaceCommon.getCheckFlg(4));
        assertEquals(2, BestFaceCommon.getCheckCnt());
    }

    @Test
    public void beforeAfterShowsTheUncorrectedFaceAndBack() throws Exception {
        ZoomImagesActivity zoom = readyScreen();
        // Before view: imageTrim.png is shown over the flipper, and the paging, check and menu
        // buttons are disabled until After is pressed.
        click(zoom, R.id.beforeAfter);
        assertEquals("Before", text(zoom, R.id.naviTitle));
        assertTrue(appFile("imageTrim.png").sameAs(shown(zoom, R.id.overView)));
        assertFalse(visible(zoom, R.id.viewFlipper1));
        for (int id : new int[] {R.id.compare, R.id.beautifyPlusBtn, R.id.photolist, R.id.save, R.id.checkButton}) {
            assertFalse(zoom.findViewById(id).isEnabled());
        }

        click(zoom, R.id.beforeAfter);
        assertEquals("After", text(zoom, R.id.naviTitle));
        assertFalse(visible(zoom, R.id.overView));
        assertTrue(visible(zoom, R.id.viewFlipper1));
        assertTrue(zoom.findViewById(R.id.compare).isEnabled());
    }

    @Test
    public void compareShowsEachCheckedImageThenReturns() throws Exception {
        ZoomImagesActivity zoom = readyScreen();
        // Compare with no checks shows an alert rather than a view.
        click(zoom, R.id.compare);
        assertEquals(zoom.getString(R.string.comparePictures), latestAlertMessage());
        pressAlertOk();

        checkFirstAndFourth(zoom);
        // Each press shows the next checked image with its number. After the last, the flipper
        // returns on page index 3, the page shown before compare.
        click(zoom, R.id.compare);
        assertTrue(appFile("image00.png").sameAs(shown(zoom, R.id.overView)));
        assertEquals("No1", text(zoom, R.id.labelNo));
        click(zoom, R.id.compare);
        assertTrue(appFile("image03.png").sameAs(shown(zoom, R.id.overView)));
        assertEquals("No4", text(zoom, R.id.labelNo));
        click(zoom, R.id.compare);
        assertFalse(visible(zoom, R.id.overView));
        assertEquals("No4", text(zoom, R.id.labelNo));
        assertEquals(3, page(zoom));
    }

    @Test
    public void beautifyPlusBreedsSixNewImagesFromTheTwoChecked() throws Exception {
        ZoomImagesActivity zoom = readyScreen();
        // Beautify Plus with no checks only shows an alert.
        click(zoom, R.id.beautifyPlusBtn);
        assertEquals(zoom.getString(R.string.selectPicture), latestAlertMessage());
        pressAlertOk();

        Bitmap before = appFile("image00.png");
        checkFirstAndFourth(zoom);
        // With two checks it shows the indicator, makes six new images in a task, returns to the
        // first page and clears the selection.
        click(zoom, R.id.beautifyPlusBtn);
        assertTrue(visible(zoom, R.id.indicatorLayout));
        finishTasks();

        assertEquals(zoom.getString(R.string.beautifyPlusComplete), latestAlertMessage());
        assertFalse(before.sameAs(appFile("image00.png")));
        assertTrue(appFile("image00.png").sameAs(shown(zoom, R.id.imageView1)));
        assertEquals("No1", text(zoom, R.id.labelNo));
        assertEquals(0, page(zoom));
        assertEquals(0, BestFaceCommon.getCheckCnt());
        assertFalse(visible(zoom, R.id.selectedLabel));
        assertFalse(visible(zoom, R.id.indicatorLayout));
    }

    @Test
    public void failuresShowAlertAndCloseTheScreen() throws Exception {
        // The saved correction sets are gone: reMake gives null.
        ZoomImagesActivity zoom = readyScreen();
        // Without the saved sets file, reMake gives null, and the screen shows
        // error_create_imagefile, closes and clears the checks.
        new File(BestFaceCommon.getAppMainDirPath() + "ip10_sets.txt").delete();
        checkFirstAndFourth(zoom);
        click(zoom, R.id.beautifyPlusBtn);
        finishTasks();
        assertEquals(zoom.getString(R.string.error_create_imagefile), latestAlertMessage());
        pressAlertOk();
        assertTrue(zoom.isFinishing());
        assertEquals(0, BestFaceCommon.getCheckCnt());

        // An image file is missing.
        zoom = readyScreen();
        // With image03.png deleted, pressing compare reports error_notfound_imagefile, and OK
        // closes the screen.
        new File(BestFaceCommon.getAppMainDirPath() + "image03.png").delete();
        click(zoom, R.id.compare);
        assertEquals(zoom.getString(R.string.error_notfound_imagefile), latestAlertMessage());
        pressAlertOk();
        assertTrue(zoom.isFinishing());
    }

    /** A JPEG copy of the image: same size, each sampled colour within JPEG's loss. */
    private static void assertJpegOf(Bitmap image, Bitmap jpeg) {
        // Samples the diagonal at 40, 125, 210 and 295 and allows each red and blue value to
        // differ by less than 16.
        assertEquals(380, jpeg.getWidth());
        for (int xy = 40; xy < 380; xy += 85) {
            int a = jpeg.getPixel(xy, xy);
            int b = image.getPixel(xy, xy);
            assertTrue(Math.abs((a & 0xFF) - (b & 0xFF)) < 16 && Math.abs((a >> 16 & 0xFF) - (b >> 16 & 0xFF)) < 16);
        }
    }

    @Test
    public void saveStoresTheShownImageAsJpeg() throws Exception {
        ZoomImagesActivity zoom = readyScreen();
        // One forward fling leaves image01 shown, which is the one the save must write.
        fling(zoom, true);
        ContentResolver resolver = zoom.getContentResolver();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Catches what is written to the external images collection with row 1 appended, where the
        // saved JPEG is expected to go.
        shadowOf(resolver).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);

        pickMenuItem(zoom, R.id.save);

        assertJpegOf(appFile("image01.png"), BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size()));
        assertEquals(zoom.getString(R.string.saveComplete), latestAlertMessage());
    }

    @Test
    public void mailSendsTheShownImageAndDeletesItAfter() throws Exception {
        ZoomImagesActivity zoom = readyScreen();
        // On the first page, so the sent file must be a JPEG of image00.
        pickMenuItem(zoom, R.id.mail);

        IntentForResult chooser = shadowOf(zoom).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attachment is a temporary bestface_ file with a numeric name in the main directory.
        assertTrue(file.getName().matches("bestface_[0-9]+\\.jpg"));
        assertEquals(BestFaceCommon.getAppMainDirPath(), file.getParent() + "/");
        BitmapFactory.Options sent = new BitmapFactory.Options();
        assertJpegOf(appFile("image00.png"), BitmapFactory.decodeFile(file.getPath(), sent));
        assertEquals("image/jpeg", sent.outMimeType);

        // The chooser's result deletes the temporary file.
        shadowOf(zoom).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertFalse(file.exists());
    }

    @Test
    public void cancelClearsSelectionAndBackWaitsForImages() throws Exception {
        ZoomImagesActivity zoom = openResultScreen();
        // Back, both press and release, is ignored while the images are still being made.
        zoom.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        zoom.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(zoom.isFinishing());
        finishTasks();

        checkFirstAndFourth(zoom);
        // Cancel closes the screen and clears both checks from the shared selection.
        click(zoom, R.id.cancel);
        assertTrue(zoom.isFinishing());
        assertEquals(0, BestFaceCommon.getCheckCnt());
        assertFalse(BestFaceCommon.getCheckFlg(0) || BestFaceCommon.getCheckFlg(3));
    }
}
