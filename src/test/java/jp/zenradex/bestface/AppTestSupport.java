package jp.zenradex.bestface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.zenradex.bestface.common.BestFaceCommon;
import jp.zenradex.bestface.view.ImageEditView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests do as the phone and the user: launcher, menus, gallery pictures, screen texts. */
final class AppTestSupport {

    /**
     * The album tests' gallery answer: serve puts a picture at this URI, and the pick result hands
     * it back as its data.
     */
    static final Uri GALLERY_PHOTO = Uri.parse("content://media/external/images/media/7");

    /**
     * Holds AsyncTask background work until finishTasks runs it. Only openResultScreen sets it, so
     * finishTasks before that throws NullPointerException.
     */
    private static PausedExecutorService tasks;

    private AppTestSupport() {
    }

    /** Starts the app as the launcher does: the launcher intent resolved from the manifest. */
    static MainActivity launch() throws Exception {
        // The launcher intent from the manifest is used instead of naming MainActivity, so a
        // launcher entry naming another activity fails the cast below.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.zenradex.bestface");
        Class<?> main = Class.forName(launch.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(main.asSubclass(Activity.class), launch).setup().get();
    }

    /** Starts the app with a writable SD card. */
    static MainActivity launchWithStorage() throws Exception {
        // The app's pictures are read and written on external storage, so it must read as mounted
        // before the activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return launch();
    }

    /** Opens the main screen's photo source menu with the select button, picks an item and gives what it started. */
    static IntentForResult pickSource(MainActivity main, int itemId) {
        main.findViewById(R.id.imageSelectButton).performClick();
        // Runs what the click posted before the menu item is performed.
        ShadowLooper.idleMainLooper();
        main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Picks the album, lets the gallery return picture, and gives the editor's start. */
    static IntentForResult pickFromAlbum(MainActivity main, Bitmap picture) {
        IntentForResult pick = pickSource(main, R.id.album);
        // Served before the result is delivered, because the main screen reads the picture while
        // it handles the result.
        serve(main, GALLERY_PHOTO, png(picture));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(GALLERY_PHOTO));
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The phone creates the editor's drawing surface. */
    static ImageEditView createSurface(ImageEditActivity edit) {
        ImageEditView view = (ImageEditView) ((ViewGroup) edit.findViewById(R.id.imageLayout)).getChildAt(0);
        // The fake holder never calls surfaceCreated by itself. Calling it on every registered
        // callback does what the phone would do.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        return view;
    }

    /**
     * Crops a picture as the user does, from the main screen's album to the editor's use button,
     * and starts the result screen as the main screen asks; its background work waits for
     * finishTasks.
     */
    static ZoomImagesActivity openResultScreen() throws Exception {
        // The selection lives in static fields: a new process of the app starts with none.
        BestFaceCommon.setCheckCnt(0);
        // The six per-image entries are reset along with the count.
        for (int i = 0; i < 6; i++) {
            BestFaceCommon.setCheckFlgNo(i);
        }
        // Installed before launch, so the result screen's tasks queue here instead of running at
        // once. A fresh executor per call drops tasks left over from an earlier screen.
        tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        MainActivity main = launchWithStorage();
        IntentForResult editStart = pickFromAlbum(main, quarters(320, 320));
        ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, editStart.intent).setup().get();
        createSurface(edit);
        edit.findViewById(R.id.use).performClick();
        // The editor's own result code and intent are passed on, so the result screen starts from
        // what the editor actually set.
        shadowOf(main).receiveResult(editStart.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        return Robolectric.buildActivity(ZoomImagesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Runs the AsyncTasks' background work, then their results on the main thread. */
    static void finishTasks() {
        // Background work runs first, then the looper, because each task's result step is posted
        // to the main thread.
        tasks.runAll();
        ShadowLooper.idleMainLooper();
    }

    /** A fling across the result screen's flipper, to the next page or the previous one. */
    static void fling(ZoomImagesActivity zoom, boolean toNext) {
        View page = ((ViewFlipper) zoom.findViewById(R.id.viewFlipper1)).getCurrentView();
        // A move from 250 to 50 goes 200 pixels left, to the next page. The reverse goes back.
        // Events 10 ms apart make the move fast enough for a fling.
        float from = toNext ? 250 : 50;
        float to = toNext ? 50 : 250;
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, 100, 0));
    }

    /** The bitmap an image view shows. */
    static Bitmap shown(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Presses the OK button of the alert now showing. */
    static void pressAlertOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A picture with four coloured quarters: red, green / blue, yellow. */
    static Bitmap quarters(int w, int h) {
        // Plain quarters let tests sample one point per quarter and tell which part of the picture
        // landed where. For odd w the right half is wider: w = 5 gives 2 left columns and 3 right.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bmp.setPixel(x, y, y < h / 2 ? (x < w / 2 ? 0xFFFF0000 : 0xFF00FF00)
                        : (x < w / 2 ? 0xFF0000FF : 0xFFFFFF00));
            }
        }
        return bmp;
    }

    /** Serves a picture (PNG bytes) at uri, as the gallery or camera app would. */
    static void serve(Activity activity, Uri uri, byte[] bytes) {
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
    }

    static byte[] png(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so decoding gives back exactly these colours. The quality value has no
        // effect for PNG.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Bitmap appFile(String name) {
        // The name is appended straight after the directory path. Gives null when the file is
        // missing or cannot be decoded.
        return BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + name);
    }

    /** The texts of every view shown in the windows now on screen. */
    static List<String> textsOnScreen() {
        List<String> texts = new ArrayList<>();
        // Every window is walked, so dialogs count as well as the activity.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collectTexts(root, texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view adds nothing. Its children are still walked, but isShown is false for them
        // too.
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The text a text view shows. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity activity, int id) {
        // Only VISIBLE counts. INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The message of the alert now showing, or null. */
    static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest one, so isShowing is checked as well. Gives null if
        // no alert was ever created.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }
}
