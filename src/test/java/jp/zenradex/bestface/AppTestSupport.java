package jp.zenradex.bestface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.zenradex.bestface.common.BestFaceCommon;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the tests do as the phone and the user: launcher, menus, gallery pictures, screen texts. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the app as the launcher does: the launcher intent resolved from the manifest. */
    static MainActivity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.zenradex.bestface");
        Class<?> main = Class.forName(launch.getComponent().getClassName());
        return (MainActivity) Robolectric.buildActivity(main.asSubclass(Activity.class), launch).setup().get();
    }

    /** Starts the app with a writable SD card. */
    static MainActivity launchWithStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return launch();
    }

    /** Opens the main screen's photo source menu with the select button and picks an item. */
    static void pickSource(MainActivity main, int itemId) {
        main.findViewById(R.id.imageSelectButton).performClick();
        ShadowLooper.idleMainLooper();
        main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** A picture with four coloured quarters: red, green / blue, yellow. */
    static Bitmap quarters(int w, int h) {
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
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Bitmap appFile(String name) {
        return BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + name);
    }

    /** The texts of every view shown in the windows now on screen. */
    static List<String> textsOnScreen() {
        List<String> texts = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collectTexts(root, texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The message of the alert now showing, or null. */
    static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }
}
