/*
 * Drives the main screen through its photo sources under Robolectric, serving PNG pictures at
 * content URIs and feeding each activity result back by hand. Album and camera must both leave
 * imageEdit.png in the app's main directory holding the served picture, and then start
 * ImageEditActivity for a result. The camera tests also check which media store entry is inserted
 * and when it is deleted. Failure cases expect an alert and no started activity. The last test
 * drags and pinches ImageEditView and checks where the framed part lands in the 390-pixel crop,
 * imageOriginal.png.
 */
package jp.zenradex.bestface;

import static jp.zenradex.bestface.AppTestSupport.GALLERY_PHOTO;
import static jp.zenradex.bestface.AppTestSupport.appFile;
import static jp.zenradex.bestface.AppTestSupport.createSurface;
import static jp.zenradex.bestface.AppTestSupport.latestAlertMessage;
import static jp.zenradex.bestface.AppTestSupport.launchWithStorage;
import static jp.zenradex.bestface.AppTestSupport.pickFromAlbum;
import static jp.zenradex.bestface.AppTestSupport.pickSource;
import static jp.zenradex.bestface.AppTestSupport.png;
import static jp.zenradex.bestface.AppTestSupport.quarters;
import static jp.zenradex.bestface.AppTestSupport.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import jp.zenradex.bestface.view.ImageEditView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** A picture from the album or the camera, cropped in the editor. */
@RunWith(RobolectricTestRunner.class)
public class PhotoInputTest {

    /**
     * Samples the centre of each quarter, so scaling and blending near the quarter borders do not
     * affect the check.
     */
    private static void assertQuarters(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        assertEquals(0xFFFF0000, bmp.getPixel(w / 4, h / 4));
        assertEquals(0xFF00FF00, bmp.getPixel(3 * w / 4, h / 4));
        assertEquals(0xFF0000FF, bmp.getPixel(w / 4, 3 * h / 4));
        assertEquals(0xFFFFFF00, bmp.getPixel(3 * w / 4, 3 * h / 4));
    }

    /**
     * Takes the next activity started for a result from the queue, so a second call sees the one
     * after it.
     */
    private static void assertEditorOpened(MainActivity main) {
        assertEquals(ImageEditActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void albumPictureIsScaledToScreenAndOpensEditor() throws Exception {
        MainActivity main = launchWithStorage();
        IntentForResult pick = pickSource(main, R.id.album);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        serve(main, GALLERY_PHOTO, png(quarters(160, 100)));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(GALLERY_PHOTO));

        DisplayMetrics dm = main.getResources().getDisplayMetrics();
        // The picture is scaled to fit the screen: for a 480 by 800 screen, ratio = min(3, 8) = 3,
        // so 160 by 100 becomes 480 by 300.
        float ratio = Math.min(dm.widthPixels / 160f, dm.heightPixels / 100f);
        Bitmap edit = appFile("imageEdit.png");
        assertEquals(Math.round(160 * ratio), edit.getWidth());
        assertEquals(Math.round(100 * ratio), edit.getHeight());
        assertQuarters(edit);
        assertEditorOpened(main);
    }

    @Test
    public void cameraPictureIsReadFromMediaStoreEntry() throws Exception {
        MainActivity main = launchWithStorage();
        IntentForResult capture = pickSource(main, R.id.camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent's output URI is the entry the app inserted into the external images
        // collection just before.
        Uri entry = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(main.getContentResolver()).getInsertStatements().get(0).getUri());

        // The camera writes into that entry and returns no data, so the app must read the picture
        // from the entry itself and keep the entry.
        serve(main, entry, png(quarters(100, 160)));
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);

        assertQuarters(appFile("imageEdit.png"));
        assertEditorOpened(main);
        assertTrue(shadowOf(main.getContentResolver()).getDeletedUris().isEmpty());
    }

    @Test
    public void cameraUriInDataIsReadAndEntryDeleted() throws Exception {
        MainActivity main = launchWithStorage();
        IntentForResult capture = pickSource(main, R.id.camera);
        Uri entry = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // When the camera returns its own URI in the data, the app reads from that URI and deletes
        // the entry it had inserted.
        serve(main, GALLERY_PHOTO, png(quarters(120, 80)));
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(GALLERY_PHOTO));

        assertQuarters(appFile("imageEdit.png"));
        assertEquals(entry, shadowOf(main.getContentResolver()).getDeletedUris().get(0));
        assertEditorOpened(main);
    }

    @Test
    public void failuresShowAlertsAndOpenNothing() throws Exception {
        // A gallery URI that gives no picture.
        MainActivity main = launchWithStorage();
        IntentForResult pick = pickSource(main, R.id.album);
        // Cleared so that the null check below sees only what the result starts.
        shadowOf(main).clearNextStartedActivities();
        // Nothing is served at GALLERY_PHOTO in this test, so the picture cannot be read.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(GALLERY_PHOTO));
        assertEquals(main.getString(R.string.error_create_imagefile), latestAlertMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A cancelled capture deletes the empty media store entry.
        main = launchWithStorage();
        IntentForResult capture = pickSource(main, R.id.camera);
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                shadowOf(main.getContentResolver()).getDeletedUris().get(0));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The editor says OK but wrote no crop.
        IntentForResult editor = pickFromAlbum(main, quarters(160, 100));
        // The editor was started for a result, but no crop file is written before its OK arrives
        // here.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(editor.intent, Activity.RESULT_OK, new Intent());
        assertEquals(main.getString(R.string.error_create_imagefile), latestAlertMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Builds a touch event with one pointer per x,y pair, with pointer ids 0, 1 and so on;
     * touch(ACTION_MOVE, 70, 60) gives one pointer at (70, 60).
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times 0, meta and button state 0, precision 1 on both axes, and device, edge flags,
        // source and flags 0.
        return MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void editorCropsFramedPartAfterDragAndPinch() throws Exception {
        MainActivity main = launchWithStorage();
        IntentForResult editStart = pickFromAlbum(main, quarters(200, 120));
        // The picture's size after it has been scaled to the screen, as the editor loads it.
        Bitmap picture = appFile("imageEdit.png");
        int w = picture.getWidth();
        int h = picture.getHeight();

        ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, editStart.intent).setup().get();
        ImageEditView view = createSurface(edit);
        // The view's size comes from the layout pass in setup, and it must be positive for the
        // positions below to mean anything.
        int dw = view.getWidth();
        int dh = view.getHeight();
        assertTrue(dw > 0 && dh > 0);

        // Drag the picture 20 right and 10 down.
        int x = dw / 2 - w / 2 + 20;
        int y = dh / 2 - h / 2 + 10;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 70, 60));
        // Pinch in far below 0.5: the scale stops at 0.5 around the pinch centre.
        float cx = x + w / 4f;
        float cy = y + h / 4f;
        // The second finger goes down as pointer index 1, encoded in the action, 80 apart from the
        // first.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - 40, cy, cx + 40, cy));
        // Each move puts the fingers 20 apart, a quarter of the start distance, and repeating it
        // drives the requested scale far below the 0.5 floor.
        for (int i = 0; i < 80; i++) {
            view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - 10, cy, cx + 10, cy));
        }
        // Scaling by 0.5 about (cx, cy) halves the distance from the centre to the left edge: for
        // w = 200, cx - x = 50, so x moves 25 right.
        x = (int) (cx - w * 0.5f * ((cx - x) / w));
        y = (int) (cy - h * 0.5f * ((cy - y) / h));
        edit.findViewById(R.id.use).performClick();

        Bitmap crop = appFile("imageOriginal.png");
        assertEquals(390, crop.getWidth());
        assertEquals(390, crop.getHeight());
        // The crop is the 390 square centred in the view, so the picture's place in the crop is
        // shifted by half the extra width and height.
        int left = x - (dw - 390) / 2;
        int top = y - (dh - 390) / 2;
        // At scale 0.5 the picture covers w/2 by h/2, so w/8 falls in the red quarter, 3w/8 in the
        // yellow one, and just past w/2 lies the black outside the picture.
        assertEquals(0xFFFF0000, crop.getPixel(left + w / 8, top + h / 8));
        assertEquals(0xFFFFFF00, crop.getPixel(left + 3 * w / 8, top + 3 * h / 8));
        assertEquals(0xFF000000, crop.getPixel(left + w / 2 + 5, top + h / 2 + 5));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());

        shadowOf(main).receiveResult(editStart.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(ZoomImagesActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Accepting the crop sets FIRST_VIEW_FLG before the result screen opens, so that screen
        // makes new images.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("FIRST_VIEW_FLG", false));

        // Cancel: RESULT_CANCELED and the main screen opens nothing.
        edit = Robolectric.buildActivity(ImageEditActivity.class, editStart.intent).setup().get();
        edit.findViewById(R.id.cancel).performClick();
        shadowOf(main).clearNextStartedActivities();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        shadowOf(main).receiveResult(editStart.intent, Activity.RESULT_CANCELED, shadowOf(edit).getResultIntent());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
