/*
 * Shows six saved images as thumbnails, lets the user mark some of them, and returns a result to
 * the activity that started it. onCreate binds six parallel sets of views and restores each slot's
 * mark from the flags in BestFaceCommon. It then hides the thumbnail buttons, disables the two
 * action buttons and starts LoadTask. LoadTask decodes image00.png to image05.png off the UI
 * thread; when it completes, it shows the images, reveals the thumbnails and re-enables the action
 * buttons. The check handlers toggle a slot while keeping BestFaceCommon's flag and count in step,
 * and the thumbnail, cancel and remake handlers finish with an "execute" extra. onDestroy cancels
 * the load and recycles the displayed bitmaps.
 */
package jp.zenradex.bestface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.zenradex.bestface.common.BestFaceCommon;

/*
 * 画像選択画面
 */

public class ThumbnailImagesActivity extends Activity {
	/**
	 * Slot n in each six-view group below (thumbViewButtonN, thumbBGN, checkIconN, checkButtonN,
	 * photoImageViewN) shows image0(n-1).png and uses flag index n-1 in BestFaceCommon, so slot 3
	 * uses index 2 and image02.png.
	 */
	private Button thumbViewButton1; // 選択画像イメージのサムネイルを表示するボタン
	private Button thumbViewButton2;
	private Button thumbViewButton3;
	private Button thumbViewButton4;
	private Button thumbViewButton5;
	private Button thumbViewButton6;

	private LinearLayout indicatorLayout; // ローディングアニメしているボタンイメージが居るLayout

	private ImageView thumbBG1; // 黄色枠のイメージ
	private ImageView thumbBG2;
	private ImageView thumbBG3;
	private ImageView thumbBG4;
	private ImageView thumbBG5;
	private ImageView thumbBG6;

	private ImageView checkIcon1; // チェックボタンが選択された状態のイメージ
	private ImageView checkIcon2;
	private ImageView checkIcon3;
	private ImageView checkIcon4;
	private ImageView checkIcon5;
	private ImageView checkIcon6;

	private Button checkButton1; // 画像の選択判定ボタン
	private Button checkButton2;
	private Button checkButton3;
	private Button checkButton4;
	private Button checkButton5;
	private Button checkButton6;

	private ImageView photoImageView1; // サムネイル画像を表示するイメージ
	private ImageView photoImageView2;
	private ImageView photoImageView3;
	private ImageView photoImageView4;
	private ImageView photoImageView5;
	private ImageView photoImageView6;

	private Button cancelButton; // もどるボタン
	private Button beautifyPlus; // ひとさらボタン

	/**
	 * Assigned in onCreate before anything else can use it, so onDestroy can cancel it without a
	 * null check.
	 */
	private LoadTask load; // 画像読み込みタスク。onDestroyで止める

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Every findViewById below depends on this layout already being set, and the results are
		// cast and used without null checks.
		setContentView(R.layout.thumbnailimages);

		this.thumbViewButton1 = (Button) findViewById(R.id.thumbButton1);
		this.thumbViewButton2 = (Button) findViewById(R.id.thumbButton2);
		this.thumbViewButton3 = (Button) findViewById(R.id.thumbButton3);
		this.thumbViewButton4 = (Button) findViewById(R.id.thumbButton4);
		this.thumbViewButton5 = (Button) findViewById(R.id.thumbButton5);
		this.thumbViewButton6 = (Button) findViewById(R.id.thumbButton6);

		this.indicatorLayout = (LinearLayout) findViewById(R.id.indicatorLayout);

		this.thumbBG1 = (ImageView) findViewById(R.id.thumbbg1);
		this.thumbBG2 = (ImageView) findViewById(R.id.thumbbg2);
		this.thumbBG3 = (ImageView) findViewById(R.id.thumbbg3);
		this.thumbBG4 = (ImageView) findViewById(R.id.thumbbg4);
		this.thumbBG5 = (ImageView) findViewById(R.id.thumbbg5);
		this.thumbBG6 = (ImageView) findViewById(R.id.thumbbg6);

		this.checkIcon1 = (ImageView) findViewById(R.id.checkIcon1);
		this.checkIcon2 = (ImageView) findViewById(R.id.checkIcon2);
		this.checkIcon3 = (ImageView) findViewById(R.id.checkIcon3);
		this.checkIcon4 = (ImageView) findViewById(R.id.checkIcon4);
		this.checkIcon5 = (ImageView) findViewById(R.id.checkIcon5);
		this.checkIcon6 = (ImageView) findViewById(R.id.checkIcon6);

		this.checkButton1 = (Button) findViewById(R.id.checkButton1);
		this.checkButton2 = (Button) findViewById(R.id.checkButton2);
		this.checkButton3 = (Button) findViewById(R.id.checkButton3);
		this.checkButton4 = (Button) findViewById(R.id.checkButton4);
		this.checkButton5 = (Button) findViewById(R.id.checkButton5);
		this.checkButton6 = (Button) findViewById(R.id.checkButton6);

		// 画像読み込み→表示中の間はサムネイル画像を見れないように無効化する
		this.thumbViewButton1.setVisibility(View.INVISIBLE);
		this.thumbViewButton2.setVisibility(View.INVISIBLE);
		this.thumbViewButton3.setVisibility(View.INVISIBLE);
		this.thumbViewButton4.setVisibility(View.INVISIBLE);
		this.thumbViewButton5.setVisibility(View.INVISIBLE);
		this.thumbViewButton6.setVisibility(View.INVISIBLE);

		this.cancelButton = (Button) findViewById(R.id.cancel);
		this.beautifyPlus = (Button) findViewById(R.id.beautifyplus);

		this.photoImageView1 = (ImageView) findViewById(R.id.photoImageView1);
		this.photoImageView2 = (ImageView) findViewById(R.id.photoImageView2);
		this.photoImageView3 = (ImageView) findViewById(R.id.photoImageView3);
		this.photoImageView4 = (ImageView) findViewById(R.id.photoImageView4);
		this.photoImageView5 = (ImageView) findViewById(R.id.photoImageView5);
		this.photoImageView6 = (ImageView) findViewById(R.id.photoImageView6);

		// ここの for文で画面表示時に表示するラインや画像のセットを行う
		for (int thumbCnt = 0; thumbCnt < BestFaceCommon.getCreateImageMaxNum(); thumbCnt++) {
			// Restores each slot from the saved flag so marks survive reopening this screen. The
			// check handlers later treat checkIconN visibility as the slot's state, so the icon,
			// frame and button are set together here. Indexes above 5 match no case and are
			// ignored.
			if (BestFaceCommon.getCheckFlg(thumbCnt)) {
				switch (thumbCnt) {
				case 0:
					this.thumbBG1.setVisibility(View.VISIBLE);
					this.checkIcon1.setVisibility(View.VISIBLE);
					this.checkButton1.setSelected(true);
					break;
				case 1:
					this.thumbBG2.setVisibility(View.VISIBLE);
					this.checkIcon2.setVisibility(View.VISIBLE);
					this.checkButton2.setSelected(true);
					break;
				case 2:
					this.thumbBG3.setVisibility(View.VISIBLE);
					this.checkIcon3.setVisibility(View.VISIBLE);
					this.checkButton3.setSelected(true);
					break;
				case 3:
					this.thumbBG4.setVisibility(View.VISIBLE);
					this.checkIcon4.setVisibility(View.VISIBLE);
					this.checkButton4.setSelected(true);
					break;
				case 4:
					this.thumbBG5.setVisibility(View.VISIBLE);
					this.checkIcon5.setVisibility(View.VISIBLE);
					this.checkButton5.setSelected(true);
					break;
				case 5:
					this.thumbBG6.setVisibility(View.VISIBLE);
					this.checkIcon6.setVisibility(View.VISIBLE);
					this.checkButton6.setSelected(true);
					break;
				}
			} else {
				// Unmarked slots are hidden explicitly rather than left at whatever the layout
				// declares.
				switch (thumbCnt) {
				case 0:
					this.thumbBG1.setVisibility(View.INVISIBLE);
					this.checkIcon1.setVisibility(View.INVISIBLE);
					this.checkButton1.setSelected(false);
					break;
				case 1:
					this.thumbBG2.setVisibility(View.INVISIBLE);
					this.checkIcon2.setVisibility(View.INVISIBLE);
					this.checkButton2.setSelected(false);
					break;
				case 2:
					this.thumbBG3.setVisibility(View.INVISIBLE);
					this.checkIcon3.setVisibility(View.INVISIBLE);
					this.checkButton3.setSelected(false);
					break;
				case 3:
					this.thumbBG4.setVisibility(View.INVISIBLE);
					this.checkIcon4.setVisibility(View.INVISIBLE);
					this.checkButton4.setSelected(false);
					break;
				case 4:
					this.thumbBG5.setVisibility(View.INVISIBLE);
					this.checkIcon5.setVisibility(View.INVISIBLE);
					this.checkButton5.setSelected(false);
					break;
				case 5:
					this.thumbBG6.setVisibility(View.INVISIBLE);
					this.checkIcon6.setVisibility(View.INVISIBLE);
					this.checkButton6.setSelected(false);
					break;
				}
			}
		}

		// 表示中は「もどる」「ひとさら」が機能しないように制御する
		this.cancelButton.setEnabled(false);
		this.beautifyPlus.setEnabled(false);
		//「もどる」はグレーっぽく
		this.cancelButton.setTextColor(Color.LTGRAY);

		// 画像読み込み開始
		load = new LoadTask();
		// execute runs doInBackground on a worker thread and onPostExecute on the UI thread. An
		// AsyncTask instance can run only once, so each onCreate makes a new one.
		load.execute();
	}

	// 画像読み込み処理
	public class LoadTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Filled on the worker thread and read in onPostExecute; AsyncTask orders the two calls,
		 * so the UI thread sees the decoded bitmaps.
		 */
		private Bitmap bmp1;
		private Bitmap bmp2;
		private Bitmap bmp3;
		private Bitmap bmp4;
		private Bitmap bmp5;
		private Bitmap bmp6;

		@Override
		protected Integer doInBackground(String... params) {
			// サムネイル画像読み込み
			bmp1 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image00.png");
			// decodeFile returns null for a missing or undecodable file, and that slot's ImageView
			// is then simply left without an image.
			bmp2 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image01.png");
			bmp3 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image02.png");
			bmp4 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image03.png");
			bmp5 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image04.png");
			bmp6 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image05.png");

			// onPostExecute does not read this value.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs only if the task was not cancelled; after onDestroy calls cancel, AsyncTask
			// calls onCancelled instead, so none of these view updates happen.
			photoImageView1.setImageBitmap(bmp1);
			photoImageView2.setImageBitmap(bmp2);
			photoImageView3.setImageBitmap(bmp3);
			photoImageView4.setImageBitmap(bmp4);
			photoImageView5.setImageBitmap(bmp5);
			photoImageView6.setImageBitmap(bmp6);

			// The views now hold the bitmaps. Clearing the fields stops the task object, which the
			// activity keeps in load, from keeping a second reference to them.
			bmp1 = null;
			bmp2 = null;
			bmp3 = null;
			bmp4 = null;
			bmp5 = null;
			bmp6 = null;

			// Thumbnails become visible, and so clickable, only after the images are set, so a tap
			// always picks an image that is already shown.
			thumbViewButton1.setVisibility(View.VISIBLE);
			thumbViewButton2.setVisibility(View.VISIBLE);
			thumbViewButton3.setVisibility(View.VISIBLE);
			thumbViewButton4.setVisibility(View.VISIBLE);
			thumbViewButton5.setVisibility(View.VISIBLE);
			thumbViewButton6.setVisibility(View.VISIBLE);

			// 画像読み込みが終わるまで出ていたLayoutも隠す
			indicatorLayout.setVisibility(View.INVISIBLE);

			// 表示中は無効だった「もどる」「ひとさら」を復活
			cancelButton.setEnabled(true);
			beautifyPlus.setEnabled(true);
			// Undoes the grey colour onCreate gave the disabled cancel button.
			cancelButton.setTextColor(Color.WHITE);
		}
	}

	// 戻るボタン
	public void onClickCancelButton(View v) {
		// Sends RESULT_OK with execute=returnInit. The back key in onKeyDown sends the same result
		// once loading has finished.
		Intent intent = new Intent();
		intent.putExtra("execute", "returnInit");
		setResult(RESULT_OK, intent);
		finish();
	}

	// 各サムネイルボタン
	public void onClickThumbButton1(View v) {
		// Passes the 1-based slot number, unlike the 0-based flag indexes used by the check
		// handlers, then returns the same returnInit result as cancel.
		BestFaceCommon.setViewImageNum(1);
		Intent intent = new Intent();
		intent.putExtra("execute", "returnInit");
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Same as onClickThumbButton1 with slot number 2; handlers 3 to 6 differ only in that number.
	 */
	public void onClickThumbButton2(View v) {
		BestFaceCommon.setViewImageNum(2);
		Intent intent = new Intent();
		intent.putExtra("execute", "returnInit");
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onClickThumbButton3(View v) {
		BestFaceCommon.setViewImageNum(3);
		Intent intent = new Intent();
		intent.putExtra("execute", "returnInit");
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onClickThumbButton4(View v) {
		BestFaceCommon.setViewImageNum(4);
		Intent intent = new Intent();
		intent.putExtra("execute", "returnInit");
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onClickThumbButton5(View v) {
		BestFaceCommon.setViewImageNum(5);
		Intent intent = new Intent();
		intent.putExtra("execute", "returnInit");
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onClickThumbButton6(View v) {
		BestFaceCommon.setViewImageNum(6);
		Intent intent = new Intent();
		intent.putExtra("execute", "returnInit");
		setResult(RESULT_OK, intent);
		finish();
	}

	// 選択判定中の処理
	public void onClickCheckButton1(View v) {
		// The icon's visibility is the slot's current state. A new mark is allowed only while the
		// count is below the maximum. For example, with a maximum of 2 and two slots already
		// marked, a third tap shows the selectPicture_err alert and changes nothing.
		if (this.checkIcon1.getVisibility() == View.INVISIBLE) {
			if (BestFaceCommon.getMaxSelectNum() > BestFaceCommon.getCheckCnt()) {
				this.checkIcon1.setVisibility(View.VISIBLE);
				this.thumbBG1.setVisibility(View.VISIBLE);
				BestFaceCommon.setCheckFlgYes(0);
				this.checkButton1.setSelected(true);
				// The flag and the count change in the same step, so getCheckCnt tracks the number
				// of flags set through these handlers.
				BestFaceCommon.addCheckCnt();
			} else {
				this.imageViewAlert();
			}
		} else {
			// Unmarking needs no limit check; it hides the icon and frame, clears the flag and
			// decrements the count.
			this.checkIcon1.setVisibility(View.INVISIBLE);
			this.thumbBG1.setVisibility(View.INVISIBLE);
			BestFaceCommon.setCheckFlgNo(0);
			this.checkButton1.setSelected(false);
			BestFaceCommon.subtractCheckCnt();
		}
	}
	/**
	 * The same toggle as slot 1, with flag index 1; slots 3 to 6 follow with indexes 2 to 5.
	 */
	public void onClickCheckButton2(View v) {
		if (this.checkIcon2.getVisibility() == View.INVISIBLE) {
			if (BestFaceCommon.getMaxSelectNum() > BestFaceCommon.getCheckCnt()) {
				this.checkIcon2.setVisibility(View.VISIBLE);
				this.thumbBG2.setVisibility(View.VISIBLE);
				BestFaceCommon.setCheckFlgYes(1);
				this.checkButton2.setSelected(true);
				BestFaceCommon.addCheckCnt();
			} else {
				this.imageViewAlert();
			}
		} else {
			this.checkIcon2.setVisibility(View.INVISIBLE);
			this.thumbBG2.setVisibility(View.INVISIBLE);
			BestFaceCommon.setCheckFlgNo(1);
			this.checkButton2.setSelected(false);
			BestFaceCommon.subtractCheckCnt();
		}
	}
	public void onClickCheckButton3(View v) {
		if (this.checkIcon3.getVisibility() == View.INVISIBLE) {
			if (BestFaceCommon.getMaxSelectNum() > BestFaceCommon.getCheckCnt()) {
				this.checkIcon3.setVisibility(View.VISIBLE);
				this.thumbBG3.setVisibility(View.VISIBLE);
				BestFaceCommon.setCheckFlgYes(2);
				this.checkButton3.setSelected(true);
				BestFaceCommon.addCheckCnt();
			} else {
				this.imageViewAlert();
			}
		} else {
			this.checkIcon3.setVisibility(View.INVISIBLE);
			this.thumbBG3.setVisibility(View.INVISIBLE);
			BestFaceCommon.setCheckFlgNo(2);
			this.checkButton3.setSelected(false);
			BestFaceCommon.subtractCheckCnt();
		}
	}
	public void onClickCheckButton4(View v) {
		if (this.checkIcon4.getVisibility() == View.INVISIBLE) {
			if (BestFaceCommon.getMaxSelectNum() > BestFaceCommon.getCheckCnt()) {
				this.checkIcon4.setVisibility(View.VISIBLE);
				this.thumbBG4.setVisibility(View.VISIBLE);
				BestFaceCommon.setCheckFlgYes(3);
				this.checkButton4.setSelected(true);
				BestFaceCommon.addCheckCnt();
			} else {
				this.imageViewAlert();
			}
		} else {
			this.checkIcon4.setVisibility(View.INVISIBLE);
			this.thumbBG4.setVisibility(View.INVISIBLE);
			BestFaceCommon.setCheckFlgNo(3);
			this.checkButton4.setSelected(false);
			BestFaceCommon.subtractCheckCnt();
		}
	}
	public void onClickCheckButton5(View v) {
		if (this.checkIcon5.getVisibility() == View.INVISIBLE) {
			if (BestFaceCommon.getMaxSelectNum() > BestFaceCommon.getCheckCnt()) {
				this.checkIcon5.setVisibility(View.VISIBLE);
				this.thumbBG5.setVisibility(View.VISIBLE);
				BestFaceCommon.setCheckFlgYes(4);
				this.checkButton5.setSelected(true);
				BestFaceCommon.addCheckCnt();
			} else {
				this.imageViewAlert();
			}
		} else {
			this.checkIcon5.setVisibility(View.INVISIBLE);
			this.thumbBG5.setVisibility(View.INVISIBLE);
			BestFaceCommon.setCheckFlgNo(4);
			this.checkButton5.setSelected(false);
			BestFaceCommon.subtractCheckCnt();
		}
	}
	public void onClickCheckButton6(View v) {
		if (this.checkIcon6.getVisibility() == View.INVISIBLE) {
			if (BestFaceCommon.getMaxSelectNum() > BestFaceCommon.getCheckCnt()) {
				this.checkIcon6.setVisibility(View.VISIBLE);
				this.thumbBG6.setVisibility(View.VISIBLE);
				BestFaceCommon.setCheckFlgYes(5);
				this.checkButton6.setSelected(true);
				BestFaceCommon.addCheckCnt();
			} else {
				this.imageViewAlert();
			}
		} else {
			this.checkIcon6.setVisibility(View.INVISIBLE);
			this.thumbBG6.setVisibility(View.INVISIBLE);
			BestFaceCommon.setCheckFlgNo(5);
			this.checkButton6.setSelected(false);
			BestFaceCommon.subtractCheckCnt();
		}
	}

	// ひとさらスタートボタン
	public void onClickReMakeButton(View v) {
		// Remake proceeds only with exactly the maximum number of marks. With a maximum of 2, one
		// mark shows the selectPicture alert, and two marks return execute=returnReMake.
		if(BestFaceCommon.getMaxSelectNum() == BestFaceCommon.getCheckCnt()) {
			Intent intent = new Intent();
			intent.putExtra("execute", "returnReMake");
			setResult(RESULT_OK, intent);
			finish();
		}else{
			// ひとさらの前に画像を選んでねアラート
			BestFaceCommon.showSimpleAlertDialog(this, R.string.selectPicture, null);
		}
	}

	// ハードウェアのリターンボタンのキーコード取得
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never reaches super.onKeyDown. While loading, cancel is disabled, so back
		// does nothing and the screen stays open.
		boolean retVal = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // ハードウェアのリターンボタンが押し下げされた場合
			// Reusing the cancel button's enabled state ties back-key handling to the same loading
			// gate as the on-screen button.
			if(this.cancelButton.isEnabled()) {
				Intent intent = new Intent();
				intent.putExtra("execute", "returnInit");
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		default:
			// Keys other than back keep the default Activity handling and its return value.
			retVal = super.onKeyDown(keyCode, event);
			break;
		}
		return retVal;
	}

	/**
	 * Shared by all six check handlers when the selection limit has been reached.
	 */
	private void imageViewAlert() {
		BestFaceCommon.showSimpleAlertDialog(ThumbnailImagesActivity.this, R.string.selectPicture_err, null);
	}

	@Override
	protected void onDestroy() {
		// Runs after the platform's own teardown; the cleanup below uses only fields set in
		// onCreate.
		super.onDestroy();
		// A load still running is cancelled, so it sets no bitmaps on the views of this screen.
		load.cancel(false);
		// Each photo view's bitmap is recycled, which frees its pixel memory now rather than at
		// garbage collection, and the view is cleared; a view with no drawable is skipped.
		Drawable recycle_photoImageView1 = photoImageView1.getDrawable();
		if (recycle_photoImageView1 != null) {
			((BitmapDrawable)recycle_photoImageView1).getBitmap().recycle();
		}
		// The view is cleared after recycling so it cannot try to draw a recycled bitmap.
		photoImageView1.setImageDrawable(null);

		// Slots 2 to 6 repeat the same recycle-then-clear steps for their own views.
		Drawable recycle_photoImageView2 = photoImageView2.getDrawable();
		if (recycle_photoImageView2 != null) {
			((BitmapDrawable)recycle_photoImageView2).getBitmap().recycle();
		}
		photoImageView2.setImageDrawable(null);

		Drawable recycle_photoImageView3 = photoImageView3.getDrawable();
		if (recycle_photoImageView3 != null) {
			((BitmapDrawable)recycle_photoImageView3).getBitmap().recycle();
		}
		photoImageView3.setImageDrawable(null);

		Drawable recycle_photoImageView4 = photoImageView4.getDrawable();
		if (recycle_photoImageView4 != null) {
			((BitmapDrawable)recycle_photoImageView4).getBitmap().recycle();
		}
		photoImageView4.setImageDrawable(null);

		Drawable recycle_photoImageView5 = photoImageView5.getDrawable();
		if (recycle_photoImageView5 != null) {
			((BitmapDrawable)recycle_photoImageView5).getBitmap().recycle();
		}
		photoImageView5.setImageDrawable(null);

		Drawable recycle_photoImageView6 = photoImageView6.getDrawable();
		if (recycle_photoImageView6 != null) {
			((BitmapDrawable)recycle_photoImageView6).getBitmap().recycle();
		}
		photoImageView6.setImageDrawable(null);
	}
}
