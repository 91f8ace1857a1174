/*
 * Runs the photo list (ThumbnailImagesActivity) that the result screen starts for a result, with
 * both screens' AsyncTasks held back until finishTasks runs them. The list's result is handed to
 * the result screen by hand. The tests then check the page, page dot, number label and "Selected"
 * text that the screen moves to. A check made on either screen shows on the other, as both read
 * the selection kept in BestFaceCommon, which openResultScreen clears.
 */
package jp.zenradex.bestface;

import static jp.zenradex.bestface.AppTestSupport.appFile;
import static jp.zenradex.bestface.AppTestSupport.finishTasks;
import static jp.zenradex.bestface.AppTestSupport.latestAlertMessage;
import static jp.zenradex.bestface.AppTestSupport.openResultScreen;
import static jp.zenradex.bestface.AppTestSupport.shown;
import static jp.zenradex.bestface.AppTestSupport.text;
import static jp.zenradex.bestface.AppTestSupport.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The photo list opened from the result screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotoListTest {

    /**
     * PHOTOS[n] is the view that should show image0n.png.
     */
    private static final int[] PHOTOS = {R.id.photoImageView1, R.id.photoImageView2, R.id.photoImageView3,
        R.id.photoImageView4, R.id.photoImageView5, R.id.photoImageView6};

    /** Presses the result screen's photo-list button and starts the list it asks for. */
    private static ThumbnailImagesActivity openList(ZoomImagesActivity zoom, IntentForResult[] start) {
        zoom.findViewById(R.id.photolist).performClick();
        start[0] = shadowOf(zoom).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ThumbnailImagesActivity.class, start[0].intent).setup().get();
    }

    /** The list closes and the result screen receives what it set. */
    private static void returnTo(ZoomImagesActivity zoom, IntentForResult start, ThumbnailImagesActivity list) {
        // The list must have finished itself before its result is delivered.
        assertTrue(list.isFinishing());
        shadowOf(zoom).receiveResult(start.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void listShowsSixChecksAndReturnsOnTheTappedImage() throws Exception {
        ZoomImagesActivity zoom = openResultScreen();
        // Lets the result screen make its six images before the list is opened to show them.
        finishTasks();
        zoom.findViewById(R.id.checkButton).performClick();
        IntentForResult[] start = new IntentForResult[1];
        ThumbnailImagesActivity list = openList(zoom, start);
        // Before the list's own tasks have run, thumbnails are hidden and cancel is disabled.
        assertFalse(visible(list, R.id.thumbButton1));
        assertFalse(list.findViewById(R.id.cancel).isEnabled());
        finishTasks();

        for (int n = 0; n < 6; n++) {
            assertTrue(appFile("image0" + n + ".png").sameAs(shown(list, PHOTOS[n])));
        }
        assertTrue(visible(list, R.id.thumbButton6));
        assertTrue(list.findViewById(R.id.beautifyplus).isEnabled());
        // The check made on the result screen's first page shows as the list's first check icon
        // and background.
        assertTrue(visible(list, R.id.checkIcon1) && visible(list, R.id.thumbbg1));
        assertFalse(visible(list, R.id.checkIcon2));

        // A second check is allowed and marked with its background.
        list.findViewById(R.id.checkButton2).performClick();
        assertTrue(visible(list, R.id.thumbbg2));
        // Tapping thumbnail 4 closes the list, and the result screen moves to page index 3,
        // labelled "No4", keeping both checks.
        list.findViewById(R.id.thumbButton4).performClick();
        returnTo(zoom, start[0], list);

        assertEquals("No4", text(zoom, R.id.labelNo));
        assertEquals(3, ((ViewFlipper) zoom.findViewById(R.id.viewFlipper1)).getDisplayedChild());
        assertTrue(zoom.findViewById(R.id.page4).isSelected());
        assertFalse(visible(zoom, R.id.checkIcon));
        assertEquals("Selected: 1,2", text(zoom, R.id.selectedLabel));
        assertTrue(appFile("image03.png").sameAs(shown(zoom, R.id.imageView4)));

        // Re-make with the two checked runs Beautify Plus on the result screen.
        list = openList(zoom, start);
        finishTasks();
        list.findViewById(R.id.beautifyplus).performClick();
        returnTo(zoom, start[0], list);
        finishTasks();
        assertEquals(zoom.getString(R.string.beautifyPlusComplete), latestAlertMessage());
    }

    @Test
    public void thirdCheckFewerForReMakeAndBackWhileLoading() throws Exception {
        ZoomImagesActivity zoom = openResultScreen();
        finishTasks();
        IntentForResult[] start = new IntentForResult[1];
        ThumbnailImagesActivity list = openList(zoom, start);
        // Back is ignored while the list is still loading.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(list.isFinishing());
        finishTasks();

        // One check is not enough for Beautify Plus; after a second check, a third is refused with
        // an alert and its icon stays hidden.
        list.findViewById(R.id.checkButton3).performClick();
        list.findViewById(R.id.beautifyplus).performClick();
        assertEquals(list.getString(R.string.selectPicture), latestAlertMessage());
        list.findViewById(R.id.checkButton5).performClick();
        list.findViewById(R.id.checkButton6).performClick();
        assertEquals(list.getString(R.string.selectPicture_err), latestAlertMessage());
        assertFalse(visible(list, R.id.checkIcon6));

        // Back after loading closes the list, and the result screen stays on its first page with
        // the two checks made in the list.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        returnTo(zoom, start[0], list);
        assertEquals("No1", text(zoom, R.id.labelNo));
        assertEquals("Selected: 3,5", text(zoom, R.id.selectedLabel));
    }
}
