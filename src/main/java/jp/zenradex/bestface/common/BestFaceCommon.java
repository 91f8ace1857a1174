/*
 * Static helpers and process-wide state used from several places: intent extra keys, the image
 * size, and selection counters and flags. The mutable static fields are read and changed directly
 * through getters and setters and last as long as the process. Image files are read from and
 * located by name under a "bestface" folder in external storage. getTrimPixels cuts a 5-pixel
 * border from a 390x390 pixel array. The remaining methods wrap default SharedPreferences reads
 * and writes and show a one-button alert.
 */
package jp.zenradex.bestface.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class BestFaceCommon {

    /**
     * インテントを使ってURIを渡す際に使用する定数
     */
    public static final String RESOURCE_URI = "RESOURCE_URI";

    /* 初回利用フラグ */
    public static final String FIRST_VIEW_FLG = "FIRST_VIEW_FLG";

    /**
     * インテントを使ってSDカードのパスを渡す際に使用する定数
     */
    public static final String SEND_FILE_PATH = "SEND_FILE_PATH";

    /**
     * アプリで使用するディレクトリのパス
     */
    public static final String APP_DIR_NAME = "/bestface/";

    /* 画像サイズ幅 */
    private static int width = 390;

    /* 画像サイズ高さ */
    private static int height = 390;

    /* 生成する画像数 */
    private static int createImageMaxNum = 6;

    /* 選択カウント */
    private static int checkCnt = 0;

    /**
     * Fixed at six entries, so valid indexes are 0 to 5 and any other index throws
     * ArrayIndexOutOfBoundsException. The six equals createImageMaxNum's starting value but is not
     * derived from it.
     */
    private static boolean[] checkFlg = new boolean[6];

    /* 選択上限画像数 */
    private static int maxSelectNum = 2;

    /* 表示している画像の数 */
    private static int viewImageNum;

    /**
     * 画像サイズ幅を取得する
     */
    public static int getWidth() {
    	return width;
    }

    /**
     * 画像サイズ幅を設定する
     */
    public static void setWidth(int setWidth) {
    	width = setWidth;
    }

    /**
     * 画像サイズ高さを取得する
     */
    public static int getHeight() {
    	return height;
    }

    /**
     * 画像サイズ高さを設定する
     */
    public static void setHeight(int setHeight) {
    	height = setHeight;
    }

    /**
     * 生成する画像数を取得する
     */
    public static int getCreateImageMaxNum() {
    	return createImageMaxNum;
    }

    /**
     * 選択したことの数をプラスする
     */
    public static void addCheckCnt() {
    	// No bound is applied: nothing here compares checkCnt with maxSelectNum, and
    	// subtractCheckCnt can take it below zero.
    	checkCnt++;
    }

    /**
     * 選択したことを数を減らす
     */
    public static void subtractCheckCnt() {
    	checkCnt--;
    }

    /**
     * 選択したことの数を設定する
     */
    public static void setCheckCnt(int setCnt) {
    	checkCnt = setCnt;
    }

    /**
     * 選択したことの数を取得する
     */
    public static int getCheckCnt() {
    	return checkCnt;
    }

    /**
     * 選択したことを設定する
     */
    public static void setCheckFlg(int flgNum) {
    	// Same effect as setCheckFlgYes.
    	checkFlg[flgNum] = true;
    }

    public static void setCheckFlgYes(int flgNum) {
    	checkFlg[flgNum] = true;
    }

    public static void setCheckFlgNo(int flgNum) {
    	checkFlg[flgNum] = false;
    }

    public static boolean getCheckFlg(int flgNum) {
    	return checkFlg[flgNum];
    }

    /**
     * 表示している画像の数を設定する
     */
    public static void setViewImageNum(int setViewNum) {
    	viewImageNum = setViewNum;
    }

    /* 選択済みプラス */
    public static void addViewImageNum() {
    	viewImageNum++;
    }

    /* 選択済みマイナス */
    public static void subtractViewImageNum() {
    	viewImageNum--;
    }

    /**
     * 表示している画像の数を取得する。
     */
    public static int getViewImageNum() {
    	return viewImageNum;
    }

    /**
     * 選択上限数を取得する。
     */
    public static int getMaxSelectNum() {
    	return maxSelectNum;
    }

    /**
     * originalイメージを取得する。
     */
    public static Bitmap getImageOriginal() {
    	// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
    	// ImageEditView.createImage writes this file.
    	return BitmapFactory.decodeFile(getAppMainDirPath() + "imageOriginal.png");
    }

    /**
     * trimイメージを取得する。
     */
    public static Bitmap getImageTrim() {
    	return BitmapFactory.decodeFile(getAppMainDirPath() + "imageTrim.png");
    }

    /**
     * SDカードのチェック
     */
    public static boolean isSdCardWriteable() {
	    // Only a read-write mount returns true; MEDIA_MOUNTED_READ_ONLY and unmounted states give
	    // false.
	    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    /*****************
     * ファイルの存在確認
     *****************/
    public static boolean isFileExist(String filePath) {
    	File file = new File(filePath);
    	return file.exists();
    }

    /**
     * 型はString　パス生成
     */
    public static String getAppMainDirPath() {
        //SD カードディレクトリのパス取得
    	File file = Environment.getExternalStorageDirectory();
    	// APP_DIR_NAME ends with a slash, so callers append bare file names, for example "<storage
    	// root>/bestface/imageTrim.png".
    	return file.getPath() + APP_DIR_NAME;
    }

    /**
     * トリム画像作成
     */
    public static int[] getTrimPixels(int[] base_pixels) {
    	//390x390

    	//ret
    	int[] trim_pixels = new int[144400];
    	// 144400 is 380*380. Rows and columns 5 to 384 inclusive are kept, which drops a 5-pixel
    	// border from a row-major, 390-pixel-wide image. base_pixels must therefore hold at least
    	// 152100 entries.
    	int set_cnt = 0;
    	//x5,y5からなので
    	for(int y = 0; y < 390; y++) {
    		if(y < 5 || y > 384) {
    			continue;
    		}
    		for(int x = 0; x < 390; x++) {
    			if(x < 5 || x > 384) {
    				continue;
    			}
    			// Worked example: y=5, x=5 gives index 1955, copied to slot 0. y=384, x=384 gives
    			// 150144, which fills the last slot, 144399.
    			int all_cnt = (390 * y + x);
    			trim_pixels[set_cnt] = base_pixels[all_cnt];
    			set_cnt++;
    		}
    	}
    	return trim_pixels;
    }

    /**
     * SharefPrefsデータ保存
     */
    public static void setStringToSharedPrefs(Context context, String key, String value){
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = sharedPref.edit();
    	editor.putString(key, value);
    	// commit writes synchronously and returns a success flag, which is ignored here.
    	editor.commit();
    }

    /**
     * SharePrefsデータ取得
     */
	public static String getStringFromSharedPrefs(Context context, String key, String defaultValue){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    	// defaultValue is returned when the key is absent.
    	return sharedPref.getString(key, defaultValue);
    }

    /**
     * Same pattern as setStringToSharedPrefs, for a boolean value.
     */
    public static void setBooleanToSharedPrefs(Context context, String key, boolean value){
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = sharedPref.edit();
    	editor.putBoolean(key, value);
    	editor.commit();
    }

	public static boolean getBooleanFromSharedPrefs(Context context, String key, boolean defaultValue){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    	return sharedPref.getBoolean(key, defaultValue);
    }
    public static void showSimpleAlertDialog(
            Context context, int msgId, DialogInterface.OnClickListener onClickListener) {
        // The message comes from a string resource id. Only the OK button calls onClickListener,
        // and because the dialog is cancelable it can also be dismissed without the listener
        // running.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(msgId);
        alertDialogBuilder.setPositiveButton("OK", onClickListener);
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}
