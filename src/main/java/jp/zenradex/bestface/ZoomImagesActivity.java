/*
 * Shows six generated face images in a swipeable ViewFlipper and lets the user tick some of them,
 * compare the ticked ones, regenerate from them, or save or mail the current one. onCreate
 * disables every control and starts MakeTask, which either runs the native make on the original
 * image and writes image00–image05.png and imageTrim.png through makeImages, or only decodes the
 * saved images. Its onPostExecute fills the six pages and re-enables the controls on the UI
 * thread. Tick flags and the tick count live in BestFaceCommon and are shared with the photo-list
 * screen. currentIndex tracks the page and drives the number label, the page dots and the check
 * icon through scrollSetPage.
 */
package jp.zenradex.bestface;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.zenradex.bestface.common.BestFaceCommon;

/**
 * Acts as its own gesture listener. Only onFling does any work; the other callbacks return false
 * or do nothing.
 */
public class ZoomImagesActivity extends Activity  implements GestureDetector.OnGestureListener {

	/* Loads the 'ip10' native library. */
	static {
		// Runs once, when the class is initialized and before either native method below can be
		// called; if the library is missing, an UnsatisfiedLinkError is thrown at that point.
		System.loadLibrary("ip10");
	}

	/**
	 * Progress indicator that stays visible while MakeTask or ReMakeTask runs; their onPostExecute
	 * hides it.
	 */
	private LinearLayout indicatorLayout;
	private Button beforeAfter;
	private Button compare;
	private Button photoList;
	private Button cancelButton;
	private Button beautifyPlus;
    private Button checkButton;
	/**
	 * Its enabled state also gates the options menu and the back key, so disabling it blocks both
	 * during background work and in the Before and compare overlays.
	 */
	private ImageButton saveButton;
	/**
	 * Shows "No" plus the 1-based page number; for example, currentIndex 2 shows "No3".
	 */
	private TextView noLabel;
	private TextView infoText;
	/**
	 * Lists the ticked image numbers and is filled by infoLabelView.
	 */
	private TextView selectedLabel;
	private TextView naviTitle;
	/**
	 * A single shared icon, not one per page; it is reset to match the tick flag of currentIndex
	 * whenever the page or the compare step changes.
	 */
	private ImageView checkIcon;
	private ImageView infoImage;
	/**
	 * imageView1 to imageView6 are the six flipper pages showing image00.png to image05.png. Their
	 * bitmaps are recycled before each reload, and every recycle casts the drawable to
	 * BitmapDrawable.
	 */
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private ImageView imageView4;
	private ImageView imageView5;
	private ImageView imageView6;
	/**
	 * page1 to page6 are the page-indicator dots; setPages keeps exactly one of them selected.
	 */
	private ImageView page1;
	private ImageView page2;
	private ImageView page3;
	private ImageView page4;
	private ImageView page5;
	private ImageView page6;
	/**
	 * Overlay shown in place of the flipper for the Before view and for compare mode;
	 * recycleOverView frees its bitmap.
	 */
	private ImageView overView;
	private ViewFlipper viewFlipper;
	/**
	 * Receives events from touchListener on each of the six page layouts; onFling is the only
	 * gesture acted on.
	 */
	private GestureDetector gestureDetector;

	/**
	 * Slide animations are chosen per fling direction: inFromRight with outToLeft when moving to
	 * the next page, inFromLeft with outToRight when moving to the previous one.
	 */
	private Animation inFromRight;
	private Animation outToLeft;
	private Animation inFromLeft;
	private Animation outToRight;

	/**
	 * 0-based page from 0 to 5. Both the file name image0<currentIndex>.png and the flag
	 * getCheckFlg(currentIndex) are keyed by it.
	 */
	private int currentIndex;
    /**
     * Page to return to when compare mode ends. The value 0 doubles as "not recorded yet", so a
     * round started on page 0 stores 0 either way.
     */
    private int compareOriginalNo = 0;
    /**
     * Images shown so far in the current compare round; once it reaches 2, the next press leaves
     * compare mode.
     */
    private int compareCnt = 0;
    /**
     * 1-based number of the image shown in compare mode, or 0 when none is shown, so the next
     * press skips that image.
     */
    private int compareCheckNo = 0;
    /**
     * True while compare mode is active; it lets the compare and Beautify presses bypass the
     * tick-count check.
     */
    private boolean compareFlg = false;

	// アクティビティID
	private static final int ACTIVITY_RESULT_PHOTO_LIST = 0;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int ACTIVITY_RESULT_MAILER = 1;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zoomimages);

        imageView1 = (ImageView) findViewById(R.id.imageView1);
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView3 = (ImageView) findViewById(R.id.imageView3);
        imageView4 = (ImageView) findViewById(R.id.imageView4);
        imageView5 = (ImageView) findViewById(R.id.imageView5);
        imageView6 = (ImageView) findViewById(R.id.imageView6);
        // l1 to l6 are the page layouts that receive touches and forward them to the gesture
        // detector.
        LinearLayout l1 = (LinearLayout) findViewById(R.id.linearLayout3);
        LinearLayout l2 = (LinearLayout) findViewById(R.id.linearLayout4);
        LinearLayout l3 = (LinearLayout) findViewById(R.id.linearLayout5);
        LinearLayout l4 = (LinearLayout) findViewById(R.id.linearLayout6);
        LinearLayout l5 = (LinearLayout) findViewById(R.id.linearLayout7);
        LinearLayout l6 = (LinearLayout) findViewById(R.id.linearLayout8);

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
        // The activity serves as both the context and the OnGestureListener.
        gestureDetector = new GestureDetector(this, this);

        // アニメーションを読み込む
        inFromLeft = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
        outToRight = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
        inFromRight = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
        outToLeft = AnimationUtils.loadAnimation(this, R.anim.out_to_left);

        currentIndex = 0;
        selectedLabel = (TextView) findViewById(R.id.selectedLabel);
        // Stays hidden until at least one image is ticked; infoLabelView shows it.
        selectedLabel.setVisibility(View.INVISIBLE);
        overView = (ImageView) findViewById(R.id.overView);
        overView.setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.infoImageView)).setAlpha(191);
        naviTitle = (TextView) findViewById(R.id.naviTitle);
        saveButton = (ImageButton) findViewById(R.id.save);
        cancelButton = (Button) findViewById(R.id.cancel);
        checkButton = (Button) findViewById(R.id.checkButton);
        checkIcon = (ImageView) findViewById(R.id.checkIcon);
        beforeAfter = (Button) findViewById(R.id.beforeAfter);
        compare = (Button) findViewById(R.id.compare);
        beautifyPlus = (Button) findViewById(R.id.beautifyPlusBtn);
        photoList = (Button) findViewById(R.id.photolist);
        infoImage = (ImageView) findViewById(R.id.infoImageView);
        infoText = (TextView) findViewById(R.id.infoTextView);
        noLabel = (TextView) findViewById(R.id.labelNo);
        indicatorLayout = (LinearLayout) findViewById(R.id.indicatorLayout);

        page1 = (ImageView) findViewById(R.id.page1);
        page2 = (ImageView) findViewById(R.id.page2);
        page3 = (ImageView) findViewById(R.id.page3);
        page4 = (ImageView) findViewById(R.id.page4);
        page5 = (ImageView) findViewById(R.id.page5);
        page6 = (ImageView) findViewById(R.id.page6);
        // The first dot starts selected to match currentIndex 0.
        page1.setSelected(true);

        checkIcon.setVisibility(View.INVISIBLE);
        l1.setOnTouchListener(touchListener);
        l2.setOnTouchListener(touchListener);
        l3.setOnTouchListener(touchListener);
        l4.setOnTouchListener(touchListener);
        l5.setOnTouchListener(touchListener);
        l6.setOnTouchListener(touchListener);

        indicatorLayout.setVisibility(View.VISIBLE);

        // Every control stays disabled until MakeTask's onPostExecute re-enables it, so no button
        // can act on image files that are still being written or decoded.
        cancelButton.setEnabled(false);
        beautifyPlus.setEnabled(false);
        saveButton.setEnabled(false);
        beforeAfter.setEnabled(false);
        compare.setEnabled(false);
        checkButton.setEnabled(false);
        photoList.setEnabled(false);
        // A disabled flipper also makes onFling ignore swipes.
        viewFlipper.setEnabled(false);

        // The cancel text is greyed out while disabled; onPostExecute sets it back to white.
        cancelButton.setTextColor(Color.LTGRAY);

		//メークタスク実行
		MakeTask make = new MakeTask(this) ;
		// Runs in the background and fills the six pages when it finishes.
		make.execute();
	}

	/**
	 * キャンセルボタン押下
	 *
	 * @param v
	 */
	public void onClickCancelButton(View v) {
        // Clears the shared tick count and all six flags before leaving, so the next visit to this
        // screen starts with nothing ticked.
        BestFaceCommon.setCheckCnt(0);
        currentIndex = 0;

        BestFaceCommon.setCheckFlgNo(0);
        BestFaceCommon.setCheckFlgNo(1);
        BestFaceCommon.setCheckFlgNo(2);
        BestFaceCommon.setCheckFlgNo(3);
        BestFaceCommon.setCheckFlgNo(4);
        BestFaceCommon.setCheckFlgNo(5);

        // Frees any Before or compare bitmap still held by the overlay.
        recycleOverView();
		finish();
	}

	/**
	 * 保存ボタン押下
	 *
	 * @param v
	 */
	public void onClickSaveButton(View v) {
		// The save and mail work happens in onOptionsItemSelected; onCreateOptionsMenu builds the
		// menu only while saveButton is enabled.
		openOptionsMenu();
	}

	/**
	 * チェックボタン押下
	 *
	 * @param v
	 */
	public void onClickCheckButton(View v) {

        // Converts the 0-based page to the 1-based case label. Case n toggles the flag with index
        // n-1.
        int no = currentIndex + 1;

        switch (no){

            case 1:

                // Unticking always succeeds and lowers the count. Ticking is allowed only while
                // the count is below getMaxSelectNum. For example, with a maximum of 2 and two
                // images already ticked, a third attempt shows the limit alert and changes
                // nothing.
                if(BestFaceCommon.getCheckFlg(0)){
                    checkIcon.setVisibility(View.INVISIBLE);
                    BestFaceCommon.setCheckFlgNo(0);
                    BestFaceCommon.subtractCheckCnt();
                    checkButton.setSelected(false);
                }else{
                    if( BestFaceCommon.getMaxSelectNum() > BestFaceCommon.getCheckCnt()){
                        checkIcon.setVisibility(View.VISIBLE);
                        BestFaceCommon.setCheckFlgYes(0);
                        BestFaceCommon.addCheckCnt();
                        checkButton.setSelected(true);
                    }else{
                        imageViewAlert();
                    }
                }
                break;

            case 2:

                if(BestFaceCommon.getCheckFlg(1)){
                    checkIcon.setVisibility(View.INVISIBLE);
                    BestFaceCommon.setCheckFlgNo(1);
                    BestFaceCommon.subtractCheckCnt();
                    checkButton.setSelected(false);
                }else{
                    if( BestFaceCommon.getMaxSelectNum() > BestFaceCommon.getCheckCnt()){
                        checkIcon.setVisibility(View.VISIBLE);
                        BestFaceCommon.setCheckFlgYes(1);
                        BestFaceCommon.addCheckCnt();
                        checkButton.setSelected(true);
                    }else{
                        imageViewAlert();
                    }
                }
                break;

            case 3:

                if(BestFaceCommon.getCheckFlg(2)){
                    checkIcon.setVisibility(View.INVISIBLE);
                    BestFaceCommon.setCheckFlgNo(2);
                    BestFaceCommon.subtractCheckCnt();
                    checkButton.setSelected(false);
                }else{
                    if( BestFaceCommon.getMaxSelectNum() > BestFaceCommon.getCheckCnt()){
                        checkIcon.setVisibility(View.VISIBLE);
                        BestFaceCommon.setCheckFlgYes(2);
                        BestFaceCommon.addCheckCnt();
                        checkButton.setSelected(true);
                    }else{
                        imageViewAlert();
                    }
                }
                break;

            case 4:

                if(BestFaceCommon.getCheckFlg(3)){
                    checkIcon.setVisibility(View.INVISIBLE);
                    BestFaceCommon.setCheckFlgNo(3);
                    BestFaceCommon.subtractCheckCnt();
                    checkButton.setSelected(false);
                }else{
                    if( BestFaceCommon.getMaxSelectNum() > BestFaceCommon.getCheckCnt()){
                        checkIcon.setVisibility(View.VISIBLE);
                        BestFaceCommon.setCheckFlgYes(3);
                        BestFaceCommon.addCheckCnt();
                        checkButton.setSelected(true);
                    }else{
                        imageViewAlert();
                    }
                }
                break;

            case 5:

                if(BestFaceCommon.getCheckFlg(4)){
                    checkIcon.setVisibility(View.INVISIBLE);
                    BestFaceCommon.setCheckFlgNo(4);
                    BestFaceCommon.subtractCheckCnt();
                    checkButton.setSelected(false);
                }else{
                    if( BestFaceCommon.getMaxSelectNum() > BestFaceCommon.getCheckCnt()){
                        checkIcon.setVisibility(View.VISIBLE);
                        BestFaceCommon.setCheckFlgYes(4);
                        BestFaceCommon.addCheckCnt();
                        checkButton.setSelected(true);
                    }else{
                        imageViewAlert();
                    }
                }
                break;

            case 6:

                if(BestFaceCommon.getCheckFlg(5)){
                    checkIcon.setVisibility(View.INVISIBLE);
                    BestFaceCommon.setCheckFlgNo(5);
                    BestFaceCommon.subtractCheckCnt();
                    checkButton.setSelected(false);
                }else{
                    if( BestFaceCommon.getMaxSelectNum() > BestFaceCommon.getCheckCnt()){
                        checkIcon.setVisibility(View.VISIBLE);
                        BestFaceCommon.setCheckFlgYes(5);
                        BestFaceCommon.addCheckCnt();
                        checkButton.setSelected(true);
                    }else{
                        imageViewAlert();
                    }
                }
                break;
        }

        // Hides the hint once exactly two images are ticked.
        if(BestFaceCommon.getCheckCnt() == 2){
            infoImage.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.INVISIBLE);
        }

        // Refreshes the list of ticked numbers after any change.
        infoLabelView();
	}


    /**
     * 全ての画像が存在するか確認
     */
    private boolean isExistImageFiles(){

        // All six paths are built in the same app directory; the && chain below stops at the first
        // missing file.
        String image00Path = BestFaceCommon.getAppMainDirPath() + "image00.png";
        String image01Path = BestFaceCommon.getAppMainDirPath() + "image01.png";
        String image02Path = BestFaceCommon.getAppMainDirPath() + "image02.png";
        String image03Path = BestFaceCommon.getAppMainDirPath() + "image03.png";
        String image04Path = BestFaceCommon.getAppMainDirPath() + "image04.png";
        String image05Path = BestFaceCommon.getAppMainDirPath() + "image05.png";

        return  (BestFaceCommon.isFileExist(image00Path) &&
                BestFaceCommon.isFileExist(image01Path) &&
                BestFaceCommon.isFileExist(image02Path) &&
                BestFaceCommon.isFileExist(image03Path) &&
                BestFaceCommon.isFileExist(image04Path) &&
                BestFaceCommon.isFileExist(image05Path));
    }

    /**
     * 選択数の上限を超えたときのアラートダイアログを表示する
     */
    private void imageViewAlert(){

        // A null listener means the dialog only closes and the screen stays open.
        BestFaceCommon.showSimpleAlertDialog(ZoomImagesActivity.this, R.string.selectPicture_err, null);
    }


    /**
     * 選択した写真を表示する
     */
    private void infoLabelView(){

        // When no flag is set, the else branch hides the label.
        if(BestFaceCommon.getCheckFlg(0) ||
                BestFaceCommon.getCheckFlg(1) ||
                BestFaceCommon.getCheckFlg(2) ||
                BestFaceCommon.getCheckFlg(3) ||
                BestFaceCommon.getCheckFlg(4) ||
                BestFaceCommon.getCheckFlg(5)){
            selectedLabel.setVisibility(View.VISIBLE);
            // Scans numbers 1 to 6 in order. Because real numbers are 1-based, 0 means "unset".
            // The first ticked number goes into firstSelectNo and each later one overwrites
            // secondSelectNo; for example, with 1, 3 and 5 ticked the label shows 1,5.
            int firstSelectNo = 0;
            int secondSelectNo = 0;

            if(BestFaceCommon.getCheckFlg(0)){
                if(firstSelectNo == 0){
                    firstSelectNo = 1;
                }else{
                    secondSelectNo = 1;
                }
            }
            if(BestFaceCommon.getCheckFlg(1)){
                if(firstSelectNo == 0){
                    firstSelectNo = 2;
                }else{
                    secondSelectNo = 2;
                }
            }
            if(BestFaceCommon.getCheckFlg(2)){
                if(firstSelectNo == 0){
                    firstSelectNo = 3;
                }else{
                    secondSelectNo = 3;
                }
            }
            if(BestFaceCommon.getCheckFlg(3)){
                if(firstSelectNo == 0){
                    firstSelectNo = 4;
                }else{
                    secondSelectNo = 4;
                }
            }
            if(BestFaceCommon.getCheckFlg(4)){
                if(firstSelectNo == 0){
                    firstSelectNo = 5;
                }else{
                    secondSelectNo = 5;
                }
            }
            if(BestFaceCommon.getCheckFlg(5)){
                if(firstSelectNo == 0){
                    firstSelectNo = 6;
                }else{
                    secondSelectNo = 6;
                }
            }

            // secondSelectNo of 0 means only one image is ticked, so only firstSelectNo follows
            // the text.
            if(secondSelectNo == 0){
                selectedLabel.setText(getString(R.string.selected) +
                        firstSelectNo);
            }else{
                selectedLabel.setText(getString(R.string.selected) +
                        firstSelectNo + "," + secondSelectNo);
            }
        }else{
            selectedLabel.setVisibility(View.INVISIBLE);
        }
    }



	/**
	 * 補正前/後ボタン押下
	 *
	 * @param v
	 */
	public void onClickBeforeAfterButton(View v) {

        // imageTrim.png is written during MakeTask's generating run.
        String trimImagePath = BestFaceCommon.getAppMainDirPath() + "imageTrim.png";

        // If the file is missing, the dialog's listener resets the ticks and closes the screen.
        if(!BestFaceCommon.isFileExist(trimImagePath)){
            BestFaceCommon.showSimpleAlertDialog(this, R.string.error_notfound_imagefile, onClickListenerFinishActivity);
            return;
        }

		// The overlay's visibility acts as the toggle state: invisible means enter Before mode,
		// visible means leave it.
		if(overView.getVisibility() == View.INVISIBLE){
            beforeAfter.setSelected(true);
			overView.setVisibility(View.VISIBLE);
			viewFlipper.setVisibility(View.INVISIBLE);
			compare.setEnabled(false);
			beautifyPlus.setEnabled(false);
			photoList.setEnabled(false);
			saveButton.setEnabled(false);
            checkButton.setEnabled(false);

			naviTitle.setText("Before");
			// Shows the bitmap returned by BestFaceCommon.getImageTrim in the overlay.
			overView.setImageBitmap(BestFaceCommon.getImageTrim());
		}else{
            beforeAfter.setSelected(false);
			overView.setVisibility(View.INVISIBLE);
			viewFlipper.setVisibility(View.VISIBLE);
			compare.setEnabled(true);
			beautifyPlus.setEnabled(true);
			photoList.setEnabled(true);
			saveButton.setEnabled(true);
            checkButton.setEnabled(true);

			naviTitle.setText("After");
			cancelButton.setTextColor(Color.WHITE);

            // Releases the Before bitmap on leaving, so the overlay holds nothing while hidden.
            recycleOverView();
		}
	}

	/**
	 * 比較ボタン押下
	 *
	 * @param v
	 */
	public void onClickCompareButton(View v) {

        // All six files must exist before any comparison; isExistImageFiles checks the same paths.
        String image00Path = BestFaceCommon.getAppMainDirPath() + "image00.png";
        String image01Path = BestFaceCommon.getAppMainDirPath() + "image01.png";
        String image02Path = BestFaceCommon.getAppMainDirPath() + "image02.png";
        String image03Path = BestFaceCommon.getAppMainDirPath() + "image03.png";
        String image04Path = BestFaceCommon.getAppMainDirPath() + "image04.png";
        String image05Path = BestFaceCommon.getAppMainDirPath() + "image05.png";

        if(!isExistImageFiles()){
            BestFaceCommon.showSimpleAlertDialog(this, R.string.error_notfound_imagefile, onClickListenerFinishActivity);
            return;
        }

        // Entering compare mode needs exactly getMaxSelectNum ticks. Once compareFlg is set, later
        // presses skip this check so they can step through the ticked images.
        if( BestFaceCommon.getMaxSelectNum() != BestFaceCommon.getCheckCnt() && !compareFlg ) {
            BestFaceCommon.showSimpleAlertDialog(ZoomImagesActivity.this, R.string.comparePictures, null);
            return;
        }

        // Records the page to return to only at the start of a round.
        if(compareOriginalNo == 0 && !compareFlg){
            compareOriginalNo = currentIndex;
        }
        compareFlg = true;

        // Presses before the second image advance the round; the press after the second image ends
        // it.
        if(compareCnt != 2){

            compare.setSelected(true);
            overView.setVisibility(View.VISIBLE);
            viewFlipper.setVisibility(View.INVISIBLE);
            beforeAfter.setEnabled(false);
            saveButton.setEnabled(false);
            beautifyPlus.setEnabled(false);
            photoList.setEnabled(false);
            naviTitle.setText(R.string.compare);

            // Stays null if no branch below matches, and setting null then clears the overlay.
            Bitmap setImage = null;

            // Picks the lowest-numbered ticked image other than the one shown now. With images 2
            // and 5 ticked, the first press shows 2 and sets compareCheckNo to 2. The second press
            // skips 2 and shows 5. The third press finds compareCnt at 2 and returns to the
            // recorded page.
            if(BestFaceCommon.getCheckFlg(0) && compareCheckNo != 1){
                setImage = BitmapFactory.decodeFile(image00Path);
                compareCheckNo = 1;
                currentIndex = 0;
                compareCnt++;
                noLabel.setText("No1");
                checkIcon.setVisibility(View.VISIBLE);
                checkButton.setSelected(true);

            }else if(BestFaceCommon.getCheckFlg(1) && compareCheckNo != 2){
                setImage = BitmapFactory.decodeFile(image01Path);
                compareCheckNo = 2;
                currentIndex = 1;
                compareCnt++;
                noLabel.setText("No2");
                checkIcon.setVisibility(View.VISIBLE);
                checkButton.setSelected(true);

            }else if(BestFaceCommon.getCheckFlg(2) && compareCheckNo != 3){
                setImage = BitmapFactory.decodeFile(image02Path);
                compareCheckNo = 3;
                currentIndex = 2;
                compareCnt++;
                noLabel.setText("No3");
                checkIcon.setVisibility(View.VISIBLE);
                checkButton.setSelected(true);

            }else if(BestFaceCommon.getCheckFlg(3) && compareCheckNo != 4){
                setImage = BitmapFactory.decodeFile(image03Path);
                compareCheckNo = 4;
                currentIndex = 3;
                compareCnt++;
                noLabel.setText("No4");
                checkIcon.setVisibility(View.VISIBLE);
                checkButton.setSelected(true);

            }else if(BestFaceCommon.getCheckFlg(4) && compareCheckNo != 5){
                setImage = BitmapFactory.decodeFile(image04Path);
                compareCheckNo = 5;
                currentIndex = 4;
                compareCnt++;
                noLabel.setText("No5");
                checkIcon.setVisibility(View.VISIBLE);
                checkButton.setSelected(true);

            }else if(BestFaceCommon.getCheckFlg(5) && compareCheckNo != 6){
                setImage = BitmapFactory.decodeFile(image05Path);
                compareCheckNo = 6;
                currentIndex = 5;
                compareCnt++;
                noLabel.setText("No6");
                checkIcon.setVisibility(View.VISIBLE);
                checkButton.setSelected(true);
            }

            // Frees the previous overlay bitmap before the new one is attached.
            recycleOverView();
            overView.setImageBitmap(setImage);
        }else{
            compare.setSelected(false);
            compareFlg = false;
            // Restores the recorded page and clears all round state, so the next press starts a
            // fresh round.
            currentIndex = compareOriginalNo;
            compareOriginalNo = 0;
            compareCheckNo = 0;
            compareCnt = 0;

            overView.setVisibility(View.INVISIBLE);
            viewFlipper.setVisibility(View.VISIBLE);
            beforeAfter.setEnabled(true);
            saveButton.setEnabled(true);
            beautifyPlus.setEnabled(true);
            cancelButton.setTextColor(Color.WHITE);
            checkButton.setEnabled(true);
            photoList.setEnabled(true);
            naviTitle.setText("After");

            // Resyncs the check icon with the restored page, since each compare step had set it to
            // ticked.
            if( BestFaceCommon.getCheckFlg(currentIndex) ){
                checkIcon.setVisibility(View.VISIBLE);
                checkButton.setSelected(true);
            }else{
                checkIcon.setVisibility(View.INVISIBLE);
                checkButton.setSelected(false);
            }

            noLabel.setText("No" + (currentIndex + 1));
            compareOriginalNo = 0;

            recycleOverView();
        }
    }

    private void recycleOverView(){
        // The cast relies on the drawable being a BitmapDrawable, which setImageBitmap produces.
        // Detaching afterwards keeps the view from drawing a recycled bitmap.
        Drawable toRecycle = overView.getDrawable();
        if(toRecycle != null) ((BitmapDrawable)toRecycle).getBitmap().recycle();
        overView.setImageDrawable(null);
    }

	/**
	 * ビューティーボタン押下
	 *
	 * @param v
	 */
	public void onClickBeautifyPlusButton(View v) {

        // Regeneration starts from the original image, so its file is checked first.
        String originalImagePath = BestFaceCommon.getAppMainDirPath() + "imageOriginal.png";

        if(!BestFaceCommon.isFileExist(originalImagePath)){
            BestFaceCommon.showSimpleAlertDialog(this, R.string.error_notfound_imagefile, onClickListenerFinishActivity);
            return;
        }

        // Same gate as the compare press: exactly getMaxSelectNum ticks are needed unless compare
        // mode is active.
        if( BestFaceCommon.getMaxSelectNum() != BestFaceCommon.getCheckCnt() && !compareFlg ) {
            BestFaceCommon.showSimpleAlertDialog(ZoomImagesActivity.this, R.string.selectPicture, null);
            return;
        }

        // Enters the same fully disabled state as onCreate until ReMakeTask's onPostExecute
        // restores it.
        indicatorLayout.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);
        beautifyPlus.setEnabled(false);
        saveButton.setEnabled(false);
        beforeAfter.setEnabled(false);
        compare.setEnabled(false);
        checkButton.setEnabled(false);
        photoList.setEnabled(false);
        viewFlipper.setEnabled(false);

        cancelButton.setTextColor(Color.LTGRAY);

        //リメイクタスク実行
        ReMakeTask reMake = new ReMakeTask(this);
        // Runs the native reMake with the ticked numbers and reloads the pages when done.
        reMake.execute();
    }

	/**
	 * 写真一覧ボタン押下
	 *
	 * @param v
	 */
	public void onClickPhotoListButton(View v) {

        // The list screen works from the six files, so all of them must exist.
        if(!isExistImageFiles()){
            BestFaceCommon.showSimpleAlertDialog(this, R.string.error_notfound_imagefile, onClickListenerFinishActivity);
            return;
        }

        // Frees all six page bitmaps before the list screen opens. The returnInit result decodes
        // them again, and ReMakeTask reloads them for returnReMake.
        Drawable recycle1 = imageView1.getDrawable();
        if(recycle1 != null) ((BitmapDrawable)recycle1).getBitmap().recycle();
        imageView1.setImageDrawable(null);

        Drawable recycle2 = imageView2.getDrawable();
        if(recycle2 != null) ((BitmapDrawable)recycle2).getBitmap().recycle();
        imageView2.setImageDrawable(null);

        Drawable recycle3 = imageView3.getDrawable();
        if(recycle3 != null) ((BitmapDrawable)recycle3).getBitmap().recycle();
        imageView3.setImageDrawable(null);

        Drawable recycle4 = imageView4.getDrawable();
        if(recycle4 != null) ((BitmapDrawable)recycle4).getBitmap().recycle();
        imageView4.setImageDrawable(null);

        Drawable recycle5 = imageView5.getDrawable();
        if(recycle5 != null) ((BitmapDrawable)recycle5).getBitmap().recycle();
        imageView5.setImageDrawable(null);

        Drawable recycle6 = imageView6.getDrawable();
        if(recycle6 != null) ((BitmapDrawable)recycle6).getBitmap().recycle();
        imageView6.setImageDrawable(null);

		// Passes the 1-based current page to the list screen; returnInit reads the value back as
		// the target page.
		BestFaceCommon.setViewImageNum(currentIndex + 1);

		Intent intent = new Intent(this, ThumbnailImagesActivity.class);
		startActivityForResult(intent, ACTIVITY_RESULT_PHOTO_LIST);
	}

	/**
	 * 案内表示の押下で案内を隠す
	 *
	 * @param v
	 */
	public void onClickInfoLabel(View v) {

		// Looks up the same views already held in the infoImage and infoText fields.
		ImageView infoImage = (ImageView) findViewById(R.id.infoImageView);
		TextView infoText = (TextView) findViewById(R.id.infoTextView);
		infoImage.setVisibility(View.INVISIBLE);
		infoText.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false shows no menu, so save and mail are unavailable whenever saveButton is
		// disabled.
		if (!saveButton.isEnabled()) {
			return false;
		}
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.zoomimages_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        String saveImagePath;
        String sendImagePath;
        String sendFilePath;

        Bitmap bmp;
        String filename;
        // One timestamp names both the gallery title and the mail file, so the stored path and the
        // attachment URI below refer to the same file.
        long date = System.currentTimeMillis();

		switch (item.getItemId()) {

		 case R.id.save:

             // The file follows the current page; for example, currentIndex 2 selects image02.png.
             saveImagePath = BestFaceCommon.getAppMainDirPath() + "image0" + currentIndex + ".png";
             if(!BestFaceCommon.isFileExist(saveImagePath)){
                 BestFaceCommon.showSimpleAlertDialog(this, R.string.error_notfound_imagefile, onClickListenerFinishActivity);
                 return false;
             }

            bmp = BitmapFactory.decodeFile(saveImagePath);
			filename = "bestface_" + date + ".jpg";
			// Adds the decoded bitmap to the MediaStore image collection under the title
			// bestface_<millis>.jpg.
			MediaStore.Images.Media.insertImage(getContentResolver(), bmp, filename, null);
            // The bitmap is no longer needed once MediaStore has its copy.
            bmp.recycle();
			BestFaceCommon.showSimpleAlertDialog(this, R.string.saveComplete, null);
			 return true;

		case R.id.mail:

            sendImagePath = BestFaceCommon.getAppMainDirPath() + "image0" + currentIndex + ".png";
            if(!BestFaceCommon.isFileExist(sendImagePath)){
                BestFaceCommon.showSimpleAlertDialog(this, R.string.error_notfound_imagefile, onClickListenerFinishActivity);
                return false;
            }

            Bitmap selectbmp = BitmapFactory.decodeFile(sendImagePath);
            // A mutable ARGB_8888 copy is what gets compressed to JPEG at quality 100.
            Bitmap createImage = selectbmp.copy(Bitmap.Config.ARGB_8888, true);

            sendFilePath = BestFaceCommon.getAppMainDirPath() + "bestface_" + date + ".jpg";
            // Stored in shared preferences so onActivityResult can find and delete the file after
            // the mail chooser returns.
            BestFaceCommon.setStringToSharedPrefs(getApplicationContext(), BestFaceCommon.SEND_FILE_PATH, sendFilePath);

            File sendFile = new File(sendFilePath);
            try {
                // createNewFile returns false if the file already exists; in that case nothing is
                // written.
                if(sendFile.createNewFile()){
                    FileOutputStream outputStream = new FileOutputStream(sendFile);
                    createImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                }
            } catch (IOException e) {
                // A write failure shows the generic error, and the dialog closes the screen on OK.
                BestFaceCommon.showSimpleAlertDialog(ZoomImagesActivity.this, R.string.error_com_msg, onClickListenerFinishActivity);
                return false;
            }

            selectbmp.recycle();
            createImage.recycle();

			Intent it = new Intent();
			it.setAction(Intent.ACTION_SEND);
			it.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n");
			it.putExtra(Intent.EXTRA_SUBJECT, "");
			it.setData(Uri.parse("mailto:"));
			it.setType("image/jpeg");
			// The attachment is a file URI built from the same directory and timestamp as
			// sendFilePath.
			it.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + BestFaceCommon.getAppMainDirPath() + "bestface_" + date + ".jpg"));
			it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The result comes back as ACTIVITY_RESULT_MAILER, where the temporary JPEG is
			// removed.
			startActivityForResult(Intent.createChooser(it,null), ACTIVITY_RESULT_MAILER);
			 return true;

		// The cancel item only closes the menu.
		case R.id.cancel:
			 return true;
		}

		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
	    // Returning false here does not stop the detector, because touchListener passes it every
	    // event regardless.
	    return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {

		boolean isMove = false;

		// Ignored while a task runs, since the flipper is disabled then.
		if(viewFlipper.isEnabled()) {

			//スワイプのＸ成分 > スワイプのＹ成分
			if(( Math.abs(velocityX) > Math.abs(velocityY)) &&  Math.abs(velocityX) > 150) {
				// A finger moving right (start x less than end x) goes back a page. The bounds 0
				// and 5 stop movement at the first and sixth pages.
				if(e1.getX() < e2.getX())  {

					if(currentIndex > 0) {
						viewFlipper.setInAnimation(inFromLeft);
						viewFlipper.setOutAnimation(outToRight);
						viewFlipper.showPrevious();

			 	    	// The index moves together with the flipper so the label, icon and dots
			 	    	// follow it.
			 	    	currentIndex--;
						scrollSetPage(currentIndex);

					}
				}
				else {

					if(currentIndex < 5) {
						viewFlipper.setInAnimation(inFromRight);
						viewFlipper.setOutAnimation(outToLeft);
						viewFlipper.showNext();

			 	    	currentIndex++;
						scrollSetPage(currentIndex);
					}
				}
				// The fling is consumed even at an edge where no page changed.
				isMove = true;
			}
		}
		return isMove;
	}

	/**
	 * Updates the number label, check icon and check button for a 0-based page, then the dots. It
	 * never moves the flipper, so callers that step through pages set the displayed child
	 * themselves.
	 */
	private void scrollSetPage(int page){

		noLabel.setText("No" + (page + 1));

		// Every case has the same logic and differs only in the flag index; a page outside 0 to 5
		// changes only the label and the dots call.
		switch (page){

			case 0:
				if(BestFaceCommon.getCheckFlg(0)){
		        	checkIcon.setVisibility(View.VISIBLE);
		            checkButton.setSelected(true);
				}else{
		        	checkIcon.setVisibility(View.INVISIBLE);
		            checkButton.setSelected(false);
				}
				break;

			case 1:
				if(BestFaceCommon.getCheckFlg(1)){
		        	checkIcon.setVisibility(View.VISIBLE);
		            checkButton.setSelected(true);
				}else{
		        	checkIcon.setVisibility(View.INVISIBLE);
		            checkButton.setSelected(false);
				}
				break;

			case 2:
				if(BestFaceCommon.getCheckFlg(2)){
		        	checkIcon.setVisibility(View.VISIBLE);
		            checkButton.setSelected(true);
				}else{
		        	checkIcon.setVisibility(View.INVISIBLE);
		            checkButton.setSelected(false);
				}
				break;

			case 3:
				if(BestFaceCommon.getCheckFlg(3)){
		        	checkIcon.setVisibility(View.VISIBLE);
		            checkButton.setSelected(true);
				}else{
		        	checkIcon.setVisibility(View.INVISIBLE);
		            checkButton.setSelected(false);
				}
				break;

			case 4:
				if(BestFaceCommon.getCheckFlg(4)){
		        	checkIcon.setVisibility(View.VISIBLE);
		            checkButton.setSelected(true);
				}else{
		        	checkIcon.setVisibility(View.INVISIBLE);
		            checkButton.setSelected(false);
				}
				break;

			case 5:
				if(BestFaceCommon.getCheckFlg(5)){
		        	checkIcon.setVisibility(View.VISIBLE);
		            checkButton.setSelected(true);
				}else{
		        	checkIcon.setVisibility(View.INVISIBLE);
		            checkButton.setSelected(false);
				}
				break;
		}
		setPages(page);
	}

	/**
	 * Selects exactly one dot for pages 0 to 5; any other value leaves the dots unchanged.
	 */
	private void setPages(int page){

		switch (page){

		case 0:
			page1.setSelected(true);
			page2.setSelected(false);
			page3.setSelected(false);
			page4.setSelected(false);
			page5.setSelected(false);
			page6.setSelected(false);
			break;

		case 1:
			page1.setSelected(false);
			page2.setSelected(true);
			page3.setSelected(false);
			page4.setSelected(false);
			page5.setSelected(false);
			page6.setSelected(false);
			break;

		case 2:
			page1.setSelected(false);
			page2.setSelected(false);
			page3.setSelected(true);
			page4.setSelected(false);
			page5.setSelected(false);
			page6.setSelected(false);
			break;

		case 3:
			page1.setSelected(false);
			page2.setSelected(false);
			page3.setSelected(false);
			page4.setSelected(true);
			page5.setSelected(false);
			page6.setSelected(false);
			break;

		case 4:
			page1.setSelected(false);
			page2.setSelected(false);
			page3.setSelected(false);
			page4.setSelected(false);
			page5.setSelected(true);
			page6.setSelected(false);
			break;

		case 5:
			page1.setSelected(false);
			page2.setSelected(false);
			page3.setSelected(false);
			page4.setSelected(false);
			page5.setSelected(false);
			page6.setSelected(true);
			break;
		}
	}


	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
	    // Returning false leaves scrolls unhandled; only completed flings change the page.
	    return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
	    // Taps on a page do nothing; ticking goes through the check button.
	    return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Handles the photo-list result only when it is RESULT_OK; any other result code changes
		// nothing here.
		if(requestCode == ACTIVITY_RESULT_PHOTO_LIST){

	    	if(resultCode == RESULT_OK){

				// The list screen reports its choice in the "execute" extra, either returnInit or
				// returnReMake.
				CharSequence str = data.getCharSequenceExtra("execute");
				if("returnInit".equals(str.toString())){

                    if(!isExistImageFiles()){
                        BestFaceCommon.showSimpleAlertDialog(this, R.string.error_notfound_imagefile, onClickListenerFinishActivity);
                    }else{

                        // Moves to the chosen page, then decodes the six images again, because
                        // onClickPhotoListButton recycled the ones the views held.
                        returnInit();
                        Bitmap bmp1 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image00.png");
                        Bitmap bmp2 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image01.png");
                        Bitmap bmp3 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image02.png");
                        Bitmap bmp4 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image03.png");
                        Bitmap bmp5 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image04.png");
                        Bitmap bmp6 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image05.png");
                        imageView1.setImageBitmap(bmp1);
                        imageView2.setImageBitmap(bmp2);
                        imageView3.setImageBitmap(bmp3);
                        imageView4.setImageBitmap(bmp4);
                        imageView5.setImageBitmap(bmp5);
                        imageView6.setImageBitmap(bmp6);
                    }

	    		}else if("returnReMake".equals(str.toString())){

                    // As with the Beautify press, regeneration needs the original file.
                    String originalImagePath = BestFaceCommon.getAppMainDirPath() + "imageOriginal.png";

                    if(!BestFaceCommon.isFileExist(originalImagePath)){
                        BestFaceCommon.showSimpleAlertDialog(this, R.string.error_notfound_imagefile, onClickListenerFinishActivity);
                    }else{

                        // 選択した写真を判断して再生成
                        // プログレス表示
                        returnReMake();
                    }
	    		}
	    	}

		}else if(requestCode == ACTIVITY_RESULT_MAILER){

            // Reads back the path saved by the mail action before the chooser opened.
            String sendFilePath = BestFaceCommon.getStringFromSharedPrefs(getApplicationContext(), BestFaceCommon.SEND_FILE_PATH, null);
            File sendFile = new File(sendFilePath);
            // Deletes the temporary JPEG and clears the stored path once the chooser returns,
            // whatever its result code.
            if(sendFile != null && sendFile.exists()){
                sendFile.delete();
                BestFaceCommon.setStringToSharedPrefs(getApplicationContext(), BestFaceCommon.SEND_FILE_PATH, null);
            }
        }
	}

	private void returnInit(){

        // getViewImageNum is 1-based, so the target page is one less; for example, a value of 5
        // means page 4.
        if(currentIndex != BestFaceCommon.getViewImageNum() - 1){

            // Walks the pages one step at a time with scrollSetPage. From below the target it
            // first runs down to 0 and then up to the target; from above, it runs up to 5 and then
            // down. Each step refreshes the labels and dots.
            if(currentIndex < BestFaceCommon.getViewImageNum() - 1){

                while (currentIndex > 0){
                    currentIndex--;
                    scrollSetPage(currentIndex);
                }
                while (currentIndex < BestFaceCommon.getViewImageNum() - 1){
                    currentIndex++;
                    scrollSetPage(currentIndex);
                }
            }else{

                while (currentIndex < 5){
                    currentIndex++;
                    scrollSetPage(currentIndex);
                }
                while (currentIndex > BestFaceCommon.getViewImageNum() - 1){
                    currentIndex--;
                    scrollSetPage(currentIndex);
                }
            }
        }
        // The steps move only the labels; the flipper is set to the page they end on.
        viewFlipper.setDisplayedChild(currentIndex);

        // Sets the icon and button for the final page directly, after the stepping.
        if( !BestFaceCommon.getCheckFlg(currentIndex) ){
            checkIcon.setVisibility(View.INVISIBLE);
            checkButton.setSelected(false);
        }else{
            checkIcon.setVisibility(View.VISIBLE);
            checkButton.setSelected(true);
        }
        infoLabelView();
    }


    private void returnReMake(){

        // Disables everything as the Beautify press does, but without its tick-count check.
        indicatorLayout.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);
        beautifyPlus.setEnabled(false);
        saveButton.setEnabled(false);
        beforeAfter.setEnabled(false);
        compare.setEnabled(false);
        checkButton.setEnabled(false);
        photoList.setEnabled(false);
        viewFlipper.setEnabled(false);
        // Shows the ticked numbers while the task runs.
        infoLabelView();

        //リメイクタスク実行
        ReMakeTask reMake = new ReMakeTask(this);
        reMake.execute();
    }

	/**
	 * Splits the native result into getCreateImageMaxNum consecutive 390x390 blocks. Each block is
	 * trimmed into a 380x380 RGB_565 bitmap and written as image0<i>.png. Returns false if any
	 * write threw.
	 */
	private boolean makeImages(int resultArray[]){

		boolean savedAll = true;
		// rcnt keeps counting across iterations, so block i starts at i times 152100; for example,
		// image 2 starts reading at 304200. The result array must hold at least that many values
		// per image.
		int rcnt = 0;
		int acnt = 0;
		int y_height = 0;
		int x_width = 0;
		int maxCnt = BestFaceCommon.getCreateImageMaxNum();

		// 作成した画像を保存
		for(int i = 0; i < maxCnt; i++) {

			// A fresh buffer is used for each image, and acnt restarts at 0 for it.
			int[] resultPixels = new int[390 * 390]; //(152100)
			acnt = 0;
			for(y_height = 0; y_height < 390; y_height++) {
				for(x_width = 0; x_width < 390; x_width++) {
					resultPixels[acnt] = resultArray[rcnt];
					acnt++;
					rcnt++;
				}
			}

			// RGB_565 stores no alpha, so any transparency in the pixels is dropped.
			Bitmap createImage = Bitmap.createBitmap(380, 380, Bitmap.Config.RGB_565);
            // getTrimPixels must return at least 380 times 380 values, the count setPixels reads
            // with stride 380.
            int[] c_pixels = BestFaceCommon.getTrimPixels(resultPixels);
			createImage.setPixels(c_pixels, 0, 380, 0, 0, 380, 380);

			File imgFile = new File(BestFaceCommon.getAppMainDirPath() + "image0" + i + ".png");

			try {

                // The old file is removed first so createNewFile succeeds and the new PNG is
                // written.
                if(imgFile.exists()) {
                    imgFile.delete();
                }

				if(imgFile.createNewFile()){
					FileOutputStream outputStream = new FileOutputStream(imgFile);
					createImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					outputStream.close();
				}
			} catch (IOException e) {
                // The failure is returned for the calling task to report on the UI thread; the
                // loop keeps going and still recycles the bitmap, so later images are still
                // attempted.
                savedAll = false;
			}
			// The bitmap is only needed for writing, so it is freed once the file is saved or the
			// write fails.
			createImage.recycle();
		}
		return savedAll;
	}

	//JNI顔補正処理
	public native int[] make(int wb_pixels[],String path);

	//JNI顔補正処理
	public native int[] reMake(int xp_pixels, int yp_pixels,int wb_pixels[],String path);

	/**
	 * 画像の生成
	 */
	public class MakeTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Decoded on the worker thread and handed to the views in onPostExecute, because views may
		 * be touched only on the UI thread.
		 */
		private Bitmap bmp1;
		private Bitmap bmp2;
		private Bitmap bmp3;
		private Bitmap bmp4;
		private Bitmap bmp5;
		private Bitmap bmp6;

		// The message of a failed run, 0 while nothing failed. Set by doInBackground and shown by
		// onPostExecute, because dialogs cannot be shown from the worker thread.
		private int errorMsgId = 0;
		/**
		 * Context for the error dialog shown in onPostExecute.
		 */
		private Activity activity;

		public MakeTask(Activity owner) {
			activity = owner;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(String... params) {

			// FIRST_VIEW_FLG true means the images have to be generated from imageOriginal.png;
			// otherwise the six saved images are only read back. onPostExecute clears it after a
			// run that failed nowhere, so later starts only load.
			boolean firstViewFlg = BestFaceCommon.getBooleanFromSharedPrefs(getApplicationContext(), BestFaceCommon.FIRST_VIEW_FLG, false);

			// Load-only path: a missing or unreadable file decodes to null, which leaves that page
			// blank without an error.
			if(!firstViewFlg){
				//読み込みだけ

				bmp1 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image00.png");
				bmp2 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image01.png");
				bmp3 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image02.png");
				bmp4 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image03.png");
				bmp5 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image04.png");
				bmp6 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image05.png");

			}else{  //初回のみ

                String originalImagePath = BestFaceCommon.getAppMainDirPath() + "imageOriginal.png";

                // Without the original there is nothing to generate from, so the run stops with an
                // error and no page is decoded.
                if(!BestFaceCommon.isFileExist(originalImagePath)){
                    errorMsgId = R.string.error_notfound_imagefile;
                    return 0;
                }

                //保存した画像を読み込み　JNI側に渡す画像のpixelを取り出すため
                Bitmap useImage = BestFaceCommon.getImageOriginal();

                // Only the top-left 390x390 region of the original is read, with stride 390.
                int pixels[] = new int[390 * 390]; //(152100)

                useImage.getPixels(pixels, 0, 390, 0, 0, 390, 390);

                //生成処理　顔補正アルゴリズムへ
                int[] resultArray = make(pixels, BestFaceCommon.getAppMainDirPath());

                // A failed write records the message, but the run continues, so imageTrim.png is
                // still produced and the images are decoded.
                if(!makeImages(resultArray)){
                    errorMsgId = R.string.error_com_msg;
                }

                //トリムした画像の作成
                Bitmap createImage = Bitmap.createBitmap(380, 380, Bitmap.Config.RGB_565);
                // The trimmed original pixels, not a generated result, become the Before image
                // shown by onClickBeforeAfterButton.
                int[] trim_pixels = BestFaceCommon.getTrimPixels(pixels);
                createImage.setPixels(trim_pixels, 0, 380, 0, 0, 380, 380);

                File imgFile = new File(BestFaceCommon.getAppMainDirPath() + "imageTrim.png");
                try {

                    if(imgFile.exists()){
                        imgFile.delete();
                    }

                    if(imgFile.createNewFile()){
                        FileOutputStream outputStream = new FileOutputStream(imgFile);
                        createImage.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                    }

                } catch (IOException e) {
                    // Returns before any decoding, so every page stays empty and the dialog closes
                    // the screen.
                    errorMsgId = R.string.error_com_msg;
                    return 0;
                }
                createImage.recycle();

                // The original and the large arrays are released before the six results are
                // decoded.
                useImage.recycle();
                pixels = null;
                resultArray = null;

                bmp1 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image00.png");
                bmp2 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image01.png");
                bmp3 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image02.png");
                bmp4 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image03.png");
                bmp5 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image04.png");
                bmp6 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image05.png");
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Cleared here on the UI thread only after a run that failed nowhere, so a failed or
			// interrupted first run generates again on the next start.
			if(errorMsgId == 0){
				BestFaceCommon.setBooleanToSharedPrefs(getApplicationContext(), BestFaceCommon.FIRST_VIEW_FLG, false);
			}

			// Null entries from a failed decode simply leave that page empty.
			imageView1.setImageBitmap(bmp1);
			imageView2.setImageBitmap(bmp2);
			imageView3.setImageBitmap(bmp3);
			imageView4.setImageBitmap(bmp4);
			imageView5.setImageBitmap(bmp5);
			imageView6.setImageBitmap(bmp6);

			// The views now own the bitmaps; the later recycle steps free them through the views.
			bmp1 = null;
			bmp2 = null;
			bmp3 = null;
			bmp4 = null;
			bmp5 = null;
			bmp6 = null;

	        // Restores every control that onCreate disabled.
	        indicatorLayout.setVisibility(View.INVISIBLE);
	        cancelButton.setEnabled(true);
	        beautifyPlus.setEnabled(true);
			saveButton.setEnabled(true);
			beforeAfter.setEnabled(true);
			compare.setEnabled(true);
			checkButton.setEnabled(true);
			photoList.setEnabled(true);
			viewFlipper.setEnabled(true);

	        cancelButton.setTextColor(Color.WHITE);

			// The dialog comes after the controls are re-enabled. Its listener resets the ticks
			// and closes the screen on OK.
			if(errorMsgId != 0){
				BestFaceCommon.showSimpleAlertDialog(activity, errorMsgId, onClickListenerFinishActivity);
			}
		}
	}

	/**
	 * 画像の生成
	 */
	public class ReMakeTask extends AsyncTask<String, Integer, Integer> {

		private Bitmap bmp1;
		private Bitmap bmp2;
		private Bitmap bmp3;
		private Bitmap bmp4;
		private Bitmap bmp5;
		private Bitmap bmp6;

        /**
         * Outcome of the last run, which onPostExecute reads to choose the dialog.
         */
        private boolean remakeSuccessFlg = true;
		private Activity activity;

		public ReMakeTask(Activity owner) {
			activity = owner;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(String... params) {

            // firstNum and secondNum are the 1-based numbers of the ticked images, or 0 when
            // absent. For example, ticks on indices 1 and 4 give 2 and 5.
            int firstNum = 0;
            int secondNum = 0;

            // Any tick after the second overwrites secondNum.
            for(int i = 0; i < BestFaceCommon.getCreateImageMaxNum(); i++) {

                if (BestFaceCommon.getCheckFlg(i)) {

                    if (firstNum == 0) {
                        firstNum = i + 1;
                    } else {
                        secondNum = i + 1;
                    }
                }
            }

			//保存した画像を読み込み　JNI側に渡す画像のpixelを取り出すため
			Bitmap useImage = BestFaceCommon.getImageOriginal();

			int pixels[] = new int[390 * 390]; //(152100)

			useImage.getPixels(pixels, 0, 390, 0, 0, 390, 390);

            remakeSuccessFlg = true;
			//生成処理　顔補正アルゴリズムへ
			int[] resultArray = reMake(firstNum, secondNum, pixels, BestFaceCommon.getAppMainDirPath());

            if(resultArray != null){
                remakeSuccessFlg = makeImages(resultArray);
            }else{
                remakeSuccessFlg = false;
            }

			useImage.recycle();
			pixels = null;
			resultArray = null;

			// Decoded even after a failure, so the pages show whatever files are on disk.
			bmp1 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image00.png");
			bmp2 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image01.png");
			bmp3 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image02.png");
			bmp4 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image03.png");
			bmp5 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image04.png");
			bmp6 = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "image05.png");

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Steps from the current page down to 0, up to 4, then back down to 0, refreshing the
			// label, check state and dots at each step. It always ends on page 0.
			while(currentIndex > 0) {
	 	    	currentIndex--;
				scrollSetPage(currentIndex);
			}
			while(currentIndex < 4) {
	 	    	currentIndex++;
				scrollSetPage(currentIndex);
			}
			while(currentIndex > 0) {
	 	    	currentIndex--;
				scrollSetPage(currentIndex);
			}
			// The steps move only the labels; the flipper is set to the page they end on.
			viewFlipper.setDisplayedChild(currentIndex);

	        indicatorLayout.setVisibility(View.INVISIBLE);
	        cancelButton.setEnabled(true);
	        beautifyPlus.setEnabled(true);
			saveButton.setEnabled(true);
			beforeAfter.setEnabled(true);
			compare.setEnabled(true);
			checkButton.setEnabled(true);
			photoList.setEnabled(true);
			viewFlipper.setEnabled(true);
	        cancelButton.setTextColor(Color.WHITE);

            // All ticks are cleared after a remake, so the user picks again from the new images.
            BestFaceCommon.setCheckCnt(0);
            BestFaceCommon.setCheckFlgNo(0);
            BestFaceCommon.setCheckFlgNo(1);
            BestFaceCommon.setCheckFlgNo(2);
            BestFaceCommon.setCheckFlgNo(3);
            BestFaceCommon.setCheckFlgNo(4);
            BestFaceCommon.setCheckFlgNo(5);

            // Needed because the stepping above ran scrollSetPage while the old flags were still
            // set.
            checkButton.setSelected(false);
            checkIcon.setVisibility(View.INVISIBLE);
            selectedLabel.setVisibility(View.INVISIBLE);

            // Frees the old page bitmaps before the new ones are set. After onClickPhotoListButton
            // the views are already empty, and the null checks skip them.
            Drawable recycle1 = imageView1.getDrawable();
            if(recycle1 != null) ((BitmapDrawable)recycle1).getBitmap().recycle();
            imageView1.setImageDrawable(null);

            Drawable recycle2 = imageView2.getDrawable();
            if(recycle2 != null) ((BitmapDrawable)recycle2).getBitmap().recycle();
            imageView2.setImageDrawable(null);

            Drawable recycle3 = imageView3.getDrawable();
            if(recycle3 != null) ((BitmapDrawable)recycle3).getBitmap().recycle();
            imageView3.setImageDrawable(null);

            Drawable recycle4 = imageView4.getDrawable();
            if(recycle4 != null) ((BitmapDrawable)recycle4).getBitmap().recycle();
            imageView4.setImageDrawable(null);

            Drawable recycle5 = imageView5.getDrawable();
            if(recycle5 != null) ((BitmapDrawable)recycle5).getBitmap().recycle();
            imageView5.setImageDrawable(null);

            Drawable recycle6 = imageView6.getDrawable();
            if(recycle6 != null) ((BitmapDrawable)recycle6).getBitmap().recycle();
            imageView6.setImageDrawable(null);

			imageView1.setImageBitmap(bmp1);
			imageView2.setImageBitmap(bmp2);
			imageView3.setImageBitmap(bmp3);
			imageView4.setImageBitmap(bmp4);
			imageView5.setImageBitmap(bmp5);
			imageView6.setImageBitmap(bmp6);

			bmp1 = null;
			bmp2 = null;
			bmp3 = null;
			bmp4 = null;
			bmp5 = null;
			bmp6 = null;

            // A failure resets the flag and shows the creation-error dialog, which closes the
            // screen on OK. Success shows a completion dialog that leaves the screen open.
            if( !remakeSuccessFlg ){
                remakeSuccessFlg = true;
                BestFaceCommon.showSimpleAlertDialog(activity, R.string.error_create_imagefile, onClickListenerFinishActivity);

            }else{
                BestFaceCommon.showSimpleAlertDialog(activity, R.string.beautifyPlusComplete, null);
            }
		}
	}

    /**
     * Shared by every error dialog here: it performs the same reset as onClickCancelButton and
     * then finishes the activity.
     */
    public DialogInterface.OnClickListener onClickListenerFinishActivity = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which){
            BestFaceCommon.setCheckCnt(0);
            currentIndex = 0;

            BestFaceCommon.setCheckFlgNo(0);
            BestFaceCommon.setCheckFlgNo(1);
            BestFaceCommon.setCheckFlgNo(2);
            BestFaceCommon.setCheckFlgNo(3);
            BestFaceCommon.setCheckFlgNo(4);
            BestFaceCommon.setCheckFlgNo(5);

            recycleOverView();
            finish();
        }
    };

    /**
     * OnTouchListener
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning true claims the whole touch stream for the layout, so the detector also
            // receives the move and up events it needs to recognize a fling.
            gestureDetector.onTouchEvent(event) ;

            return true;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is ignored while saveButton is disabled, that is, while a task runs or the
                // Before or compare overlay is shown; otherwise it behaves normally.
                if(saveButton.isEnabled()){
                    return super.onKeyDown(keyCode, event);
                }
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
