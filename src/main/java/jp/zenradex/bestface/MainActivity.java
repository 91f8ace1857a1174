/*
 * Entry screen that gets a photo from the album or the camera and prepares it for editing. It
 * scales the photo to fit the display, saves it as imageEdit.png in the app directory and opens
 * ImageEditActivity. When that screen returns OK and imageOriginal.png exists, it sets the
 * first-view flag and opens ZoomImagesActivity. The options menu appears only while the SD card is
 * writeable. For the camera, a MediaStore row is inserted first and its URI is kept in shared
 * preferences, so onActivityResult can read it or delete it later.
 */
package jp.zenradex.bestface;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.zenradex.bestface.common.BestFaceCommon;

public class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell apart the album, camera and edit-screen
     * results.
     */
    private static final int ACTIVITY_RESULT_ALBUM = 0;
    private static final int ACTIVITY_RESULT_CAMERA = 1;
    private static final int ACTIVITY_RESULT_SELECTED = 2;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // BestFaceフォルダの作成
        File facebestDir = new File(BestFaceCommon.getAppMainDirPath());
        // The directory and its .nomedia marker are created only when the directory is missing. If
        // the directory exists without the marker, the marker is not added.
        if (!facebestDir.exists()) {
            facebestDir.mkdirs();

            // The path is joined directly to ".nomedia", so getAppMainDirPath is expected to end
            // with a separator. A .nomedia file keeps the media scanner from indexing the folder.
            File nomediaFile = new File(BestFaceCommon.getAppMainDirPath() + ".nomedia");

            try {
                // Failure is ignored; the directory then simply has no marker.
                nomediaFile.createNewFile();
            } catch (IOException e) {
            }
        }

    }

    public void onClickInfoButton(final View v) {
        // info情報へ
        Intent intent = new Intent(MainActivity.this, InfoActivity.class);
        startActivity(intent);
    }

    public void onClickImageSelectButton(final View v) {
        // Opening the menu goes through onCreateOptionsMenu, which checks the SD card first.
        openOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false suppresses the menu, so an alert is shown instead of the album and
        // camera choices.
        if (!BestFaceCommon.isSdCardWriteable()) {
            BestFaceCommon.showSimpleAlertDialog(MainActivity.this, R.string.error_notfound_sdcard, null);
            return false;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        // Both sizes are set to 390 for every menu item, including cancel.
        BestFaceCommon.setWidth(390);
        BestFaceCommon.setHeight(390);

        switch (item.getItemId()) {
        // 端末のアルバムを利用
        case R.id.album:
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, ACTIVITY_RESULT_ALBUM);
            break;
        // 端末のカメラで撮影する
        case R.id.camera:
            ContentValues values = new ContentValues();
            // The title and the dates come from separate currentTimeMillis calls, so they can
            // differ by a few milliseconds.
            String fileName = System.currentTimeMillis() + ".jpg";
            long date = System.currentTimeMillis();
            values.put(MediaStore.Images.Media.TITLE, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_ADDED, date);
            values.put(MediaStore.Images.Media.DATE_TAKEN, date);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, date);
            // Inserts an empty image row; the camera is told to write its photo to this URI
            // through EXTRA_OUTPUT.
            Uri resourceUri = getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            String stringResourceUri = String.valueOf(resourceUri);
            // The URI is kept in shared preferences so onActivityResult can still find it if this
            // activity is recreated while the camera runs.
            BestFaceCommon.setStringToSharedPrefs(getApplicationContext(), BestFaceCommon.RESOURCE_URI, stringResourceUri);

            Intent intentCamera = new Intent();
            intentCamera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, resourceUri);
            startActivityForResult(intentCamera, ACTIVITY_RESULT_CAMERA);
            break;
        // 何もしない
        case R.id.cancel:
            break;
        default:
            result = false;
            break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        if (requestCode == ACTIVITY_RESULT_ALBUM) {
            if (resultCode == RESULT_OK) {
                Uri photoUri = data.getData();
                ContentResolver conReslv = getContentResolver();

                try {
                    // 端末から受け取った画像データをBitmapで取得
                    Bitmap bmp = MediaStore.Images.Media.getBitmap(conReslv, photoUri);

                    // アプリで設定されている幅・高さの画像にスケーリング.
                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    Display disp = wm.getDefaultDisplay();
                    DisplayMetrics dm = new DisplayMetrics();
                    disp.getMetrics(dm);

                    // The smaller of the two ratios is used on both axes, so the image fits the
                    // display and keeps its aspect ratio. Example: on a 480x800 display a 960x1280
                    // photo gives rw 0.5 and rh 0.625, so 0.5 is used and the result is 480x640.
                    // Small images are enlarged the same way: 240x320 gives 2 and 2.5, so 2 is
                    // used and the result is 480x640.
                    float dw = dm.widthPixels;
                    float dh = dm.heightPixels;

                    int w = bmp.getWidth();
                    int h = bmp.getHeight();

                    float rw = (dw / w);
                    float rh = (dh / h);

                    if (rw > rh) {
                        rw = rh;
                    } else {
                        rh = rw;
                    }

                    Matrix matrix = new Matrix();
                    matrix.postScale(rw, rh);
                    Bitmap resizedBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
                    File imgFile = new File(BestFaceCommon.getAppMainDirPath() + "imageEdit.png");
                    // Any earlier imageEdit.png is deleted first, so createNewFile can create a
                    // fresh file. If createNewFile still returns false, nothing is written.
                    if (imgFile.isFile()) {
                        imgFile.delete();
                    }
                    if (imgFile.createNewFile()) {
                        FileOutputStream bmpStream = new FileOutputStream(imgFile);
                        // PNG is lossless, so the quality value of 100 is ignored.
                        resizedBmp.compress(Bitmap.CompressFormat.PNG, 100, bmpStream);
                        bmpStream.close();
                    }
                    // Both bitmaps are no longer used, so their pixel memory is released right
                    // away.
                    bmp.recycle();
                    resizedBmp.recycle();

                } catch (IOException ie) {
                    // An I/O failure shows an alert and returns before the edit screen is started.
                    BestFaceCommon.showSimpleAlertDialog(MainActivity.this,
                            R.string.error_create_imagefile, null);
                    return;
                }

                // The edit screen's outcome comes back under ACTIVITY_RESULT_SELECTED.
                Intent intent = new Intent(MainActivity.this, ImageEditActivity.class);
                startActivityForResult(intent, ACTIVITY_RESULT_SELECTED);
            }
        } else if (requestCode == ACTIVITY_RESULT_CAMERA) {
            if (resultCode == RESULT_OK) {
                ContentResolver conReslv = getContentResolver();
                try {
                    Bitmap bmp;
                    // When the camera app returns its own URI, the photo is read from there and
                    // the pre-inserted row is deleted as unused. Otherwise the photo is read from
                    // the row the camera was told to write to.
                    if (data != null && data.getData() != null) {
                        Uri photoUri = data.getData();
                        bmp = MediaStore.Images.Media.getBitmap(conReslv, photoUri);
                        Uri resourceUri = Uri.parse(BestFaceCommon.getStringFromSharedPrefs(getApplicationContext(), BestFaceCommon.RESOURCE_URI, null));
                        getContentResolver().delete(resourceUri, null, null);
                    } else {
                        Uri resourceUri = Uri.parse(BestFaceCommon.getStringFromSharedPrefs(getApplicationContext(), BestFaceCommon.RESOURCE_URI, null));
                        bmp = MediaStore.Images.Media.getBitmap(conReslv, resourceUri);
                    }

                    // アプリで設定されている幅・高さの画像にスケーリング.
                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    Display disp = wm.getDefaultDisplay();
                    DisplayMetrics dm = new DisplayMetrics();
                    disp.getMetrics(dm);

                    float dw = dm.widthPixels;
                    float dh = dm.heightPixels;

                    int w = bmp.getWidth();
                    int h = bmp.getHeight();

                    float rw = (dw / w);
                    float rh = (dh / h);

                    if (rw > rh) {
                        rw = rh;
                    } else {
                        rh = rw;
                    }

                    Matrix matrix = new Matrix();
                    matrix.postScale(rw, rh);
                    Bitmap resizedBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);

                    // Same scaling and save steps as the album branch, so the edit screen always
                    // reads imageEdit.png.
                    File imgFile = new File(BestFaceCommon.getAppMainDirPath() + "imageEdit.png");
                    if (imgFile.isFile()) {
                        imgFile.delete();
                    }
                    if (imgFile.createNewFile()) {
                        FileOutputStream bmpStream = new FileOutputStream(imgFile);
                        resizedBmp.compress(Bitmap.CompressFormat.PNG, 100, bmpStream);
                        bmpStream.close();
                    }
                    bmp.recycle();
                    resizedBmp.recycle();
                } catch (IOException ie) {
                    // Camera failures use the generic error message, unlike the album branch.
                    BestFaceCommon.showSimpleAlertDialog(MainActivity.this,
                            R.string.error_com_msg, null);
                    return;
                }

                Intent intent = new Intent(MainActivity.this, ImageEditActivity.class);
                startActivityForResult(intent, ACTIVITY_RESULT_SELECTED);
            } else {
                // When the camera is cancelled or fails, the pre-inserted row is deleted so no
                // empty image entry is left behind.
                Uri resourceUri = Uri.parse(BestFaceCommon.getStringFromSharedPrefs(getApplicationContext(), BestFaceCommon.RESOURCE_URI, null));
                getContentResolver().delete(resourceUri, null, null);

            }
        } else if (requestCode == ACTIVITY_RESULT_SELECTED) {
            if (resultCode == RESULT_OK) {
                // Continuing requires imageOriginal.png in the app directory; if it is absent, an
                // alert is shown instead of the zoom screen.
                if (!BestFaceCommon.isFileExist(BestFaceCommon.getAppMainDirPath() + "imageOriginal.png")) {
                    BestFaceCommon.showSimpleAlertDialog(MainActivity.this,
                            R.string.error_create_imagefile, null);
                } else {
                    // The flag is set before ZoomImagesActivity starts, so it is already in place
                    // when that screen reads preferences.
                    BestFaceCommon.setBooleanToSharedPrefs(getApplicationContext(), BestFaceCommon.FIRST_VIEW_FLG, true);
                    // 選択した画像を表示
                    Intent intentAlbum = new Intent(MainActivity.this, ZoomImagesActivity.class);
                    startActivity(intentAlbum);
                }
            }
        }
    }
}
