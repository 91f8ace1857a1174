/*
 * SurfaceView that lets the user drag and pinch-zoom a bitmap loaded from imageEdit.png behind a
 * fixed 390x390 gray frame centred on the view. surfaceCreated reads the view size, loads the
 * bitmap, derives the drag limits and draws once. onTouchEvent then updates the position and scale
 * and redraws on every event. createImage renders exactly what lies inside the frame into a
 * 390x390 bitmap, saves it as imageOriginal.png, and recycles the bitmaps.
 */
package jp.zenradex.bestface.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.zenradex.bestface.common.BestFaceCommon;

public class ImageEditView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Half-size of a square around the view centre; the drag clamps keep the image overlapping it.
     */
    private final static int IMAGE_EDIT_LIMIT_SIZE = 150;

    /**
     * Size of the frame drawn in onDraw and of the bitmap createImage produces.
     */
    private final static int IMAGE_EDIT_SIZE_WIDTH = 390;

    private final static int IMAGE_EDIT_SIZE_HEIGHT = 390;

    /**
     * Touch point of the previous move, used to turn each move into a position delta.
     */
    private float prevTouchX = 0;

    private float prevTouchY = 0;

    // タッチしている位置取得
    private float touchX = 0, touchY = 0;

    // Y座標指定
    private int positionY = -100000;

    // X座標指定
    private int positionX = -100000;

    /**
     * Loaded in surfaceCreated and recycled and cleared in createImage.
     */
    private Bitmap bmp = null;

    private Paint paint = null;

    private float pinchCenterX;

    private float pinchCenterY;

    /**
     * Finger distance when the pinch began; every zoom step compares against this value.
     */
    float startLength;

    /**
     * Kept between 0.5 and 2.0 by the zoom branch.
     */
    private float scale = 1.0f;

    private int mode = 0; //ズーム時かドラッグか
    private final static int NONE = 0; //なし
    private final static int DRAG = 1; //ドラッグ
    private final static int ZOOM = 2; //拡大・縮小

    private int editWidthMin;

    private int editWidthMax;

    private int editHeightMax;

    private int editHeightMin;

    private int imageHeight;

    private int imageWidth;

    private int displayWidth;

    private int displayHeight;

    /**
     * Fraction across the scaled image width at which the pinch centre lay when the pinch started.
     */
    private float percentX;

    private float percentY;

    /**
     * コンストラクタ
     */
    public ImageEditView(Context context) {
        super(context);
        // Registering the callback is what makes surfaceCreated run, and with it the image load
        // and first draw.
        this.getHolder().addCallback(this);
        paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
    }

    /**
     * サーフェイスビューが変更されたとき
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format ,
                               int width,
                               int height) {

    }

    /**
     * サーフェイスビューが作成されたとき
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The view size is known once the surface exists, so the limits are computed here rather
        // than in the constructor.
        this.displayWidth = this.getWidth();
        this.displayHeight = this.getHeight();
        // imageEdit.png must exist: decodeFile returns null otherwise, and bmp.getWidth below
        // would throw.
        this.bmp = BitmapFactory.decodeFile(BestFaceCommon.getAppMainDirPath() + "imageEdit.png");
        //編集領域
        int centerX = displayWidth / 2;
        int centerY = displayHeight / 2;
        // Example: a 1080-pixel-wide view gives centre 540, so the limits are 390 and 690.
        this.editWidthMin = centerX - IMAGE_EDIT_LIMIT_SIZE;
        this.editWidthMax = centerX + IMAGE_EDIT_LIMIT_SIZE;
        this.editHeightMin = centerY - IMAGE_EDIT_LIMIT_SIZE;
        this.editHeightMax = centerY + IMAGE_EDIT_LIMIT_SIZE;

        this.imageWidth = bmp.getWidth();
        this.imageHeight = bmp.getHeight();

        doDraw();
    }

    /**
     * サーフェイスビューが解放されるとき
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * 自分で実際に描画をする処理
     */
    void doDraw(){
        Canvas canvas = getHolder().lockCanvas();
        // lockCanvas returns null when the surface is not ready, in which case the frame is
        // skipped.
        if (canvas != null) {
            onDraw(canvas);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /**
     * 描画処理
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 背景を黒く塗る
        canvas.drawColor(Color.BLACK);

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // -100000 marks an unset position, so the first draw centres the bitmap. Example: an
        // 1080x1920 view with a 400x400 image gives 340 and 760.
        if (positionX < -99999 || positionY < -99999) {
            positionX = displayWidth / 2 - w / 2;
            positionY = displayHeight / 2 - h / 2;
        }

        Rect src = new Rect(0, 0, w, h);
        // The destination rectangle is stretched by scale, while the source is always the whole
        // bitmap.
        Rect dst = new Rect(positionX, positionY, (int) (w * scale + positionX), (int) (h * scale + positionY));

        canvas.drawBitmap(bmp, src, dst, paint);

        // Top-left corner of the centred 390x390 frame; createImage uses the same offset.
        int width = (displayWidth - IMAGE_EDIT_SIZE_WIDTH) / 2;
        int height = (displayHeight - IMAGE_EDIT_SIZE_HEIGHT) / 2;

        paint.setColor(Color.GRAY);
        canvas.drawLine(width, height, width + IMAGE_EDIT_SIZE_WIDTH, height, paint);
        canvas.drawLine(width, height + IMAGE_EDIT_SIZE_HEIGHT, width + IMAGE_EDIT_SIZE_WIDTH, height + IMAGE_EDIT_SIZE_HEIGHT, paint);
        canvas.drawLine(width, height, width, height + IMAGE_EDIT_SIZE_HEIGHT, paint);
        canvas.drawLine(width + IMAGE_EDIT_SIZE_WIDTH, height, width + IMAGE_EDIT_SIZE_WIDTH, height + IMAGE_EDIT_SIZE_HEIGHT, paint);
    }

    /**
     * タッチイベント
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first switch tracks drag state and pans the image; the second handles pinch start
        // and zoom.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                touchX = event.getX();
                touchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 残った指でドラッグを続ける
                mode = DRAG;
                // Index of the lifted pointer. The other of pointers 0 and 1 becomes the drag
                // anchor, so the image does not jump when panning resumes.
                int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (index == 0) {
                    touchX = event.getX(1);
                    touchY = event.getY(1);
                } else {
                    touchX = event.getX(0);
                    touchY = event.getY(0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    prevTouchX = touchX;
                    prevTouchY = touchY;
                    touchX = event.getX();
                    touchY = event.getY();
                    // The delta is measured from the last move, so the image follows the finger.
                    positionX += (int) (touchX - prevTouchX);
                    positionY += (int) (touchY - prevTouchY);

                    // Clamps so the right edge stays at or past editWidthMin and the left edge at
                    // or before editWidthMax. Example: limits 390 to 690 with width 400 at scale 1
                    // means positionX below -10 is reset to -10.
                    if (positionX + (imageWidth * scale) < editWidthMin) {
                        positionX = (int)(editWidthMin + (-imageWidth * scale));
                    } else if (positionX > editWidthMax){
                        positionX = editWidthMax;
                    }

                    if (positionY + (imageHeight * scale) < editHeightMin) {
                        positionY = (int)(editHeightMin + (-imageHeight * scale));
                    } else if (positionY > editHeightMax){
                        positionY = editHeightMax;
                    }
                }
                break;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                // Only runs after ACTION_POINTER_DOWN has set ZOOM, so this move branch and the
                // drag branch never both act on the same event.
                if (mode == ZOOM) {
		            // ピンチイン・ピンチアウト時の処理
		            // タッチしている２点間の距離取得
                	float x = event.getX(0) - event.getX(1);
		            float y = event.getY(0) - event.getY(1);
		            float moveLength = FloatMath.sqrt(x * x + y * y);

		            // 距離の差があるなら
		            // 拡大縮小処理
		            if ((moveLength - startLength) > 0) {
		                scale += 0.01f;
		            } else {
		                scale -= 0.01f;
		            }

		            if (scale > 2.0f){
		            	scale = 2.0f;
		            } else if (scale < 0.5f) {
		            	scale = 0.5f;
		            }
		            // Keeps the same image point under the pinch centre. Example: width 400,
		            // pinchCenterX 300, percentX 0.5, scale 1.01 gives 300 - 404*0.5 = 98.
		            positionX = (int) (pinchCenterX - (imageWidth * scale) * percentX);
		            positionY = (int) (pinchCenterY - (imageHeight * scale) * percentY);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // 2点目にタップされたら必ず実行される

                // タッチしている２点間中心
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                this.pinchCenterX = (event.getX(0) + event.getX(1)) / 2.0f;
                this.pinchCenterY = (event.getY(0) + event.getY(1)) / 2.0f;

                // Example: positionX 100, pinchCenterX 300, width 400, scale 1 gives percentX 0.5.
                this.percentX = (pinchCenterX - positionX) / (imageWidth * scale);
                this.percentY = (pinchCenterY - positionY) / (imageHeight * scale);

                // 2本の指の距離取得
                startLength = FloatMath.sqrt(x * x + y * y);

                mode = ZOOM;
                break;

        }

        // Every event redraws, and returning true keeps the move and up events coming to this
        // view.
        doDraw();
        return true;
    }

    /**
     * 編集した画像を生成する
     */
    public void createImage() {
        // The output covers exactly the on-screen frame, so anything outside the gray square is
        // dropped.
        Bitmap newbmp = Bitmap.createBitmap(IMAGE_EDIT_SIZE_WIDTH, IMAGE_EDIT_SIZE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newbmp);

        // 背景を黒く塗る
        canvas.drawColor(Color.BLACK);
        int width = (displayWidth - IMAGE_EDIT_SIZE_WIDTH) / 2;
        int height = (displayHeight - IMAGE_EDIT_SIZE_HEIGHT) / 2;

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Rect src = new Rect(0, 0, w, h);
        // Shifting by the frame's top-left corner maps that corner to pixel (0,0) of the output.
        Rect dst = new Rect(positionX - width, positionY - height, (int) (w * scale + positionX - width), (int) (h * scale + positionY - height));
        canvas.drawBitmap(bmp, src, dst, paint);

        File imgFile = new File(BestFaceCommon.getAppMainDirPath() + "imageOriginal.png");
        try {
            // Any earlier file is removed so createNewFile succeeds; if createNewFile still
            // returns false, nothing is written.
            if(imgFile.isFile()){
                imgFile.delete();
            }
            if (imgFile.createNewFile()){
                FileOutputStream fos = new FileOutputStream(imgFile);
                // PNG is lossless, so the quality argument of 100 is ignored.
                boolean written = newbmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                // A failed compress would leave a partial or empty file, so that file is deleted.
                if (!written) {
                    imgFile.delete();
                }
            }
        } catch (IOException e) {
           if (imgFile.isFile()){
               imgFile.delete();
           }
        }
        // Both bitmaps are freed and bmp is set to null; surfaceCreated is the only place that
        // loads it again.
        newbmp.recycle();
        bmp.recycle();
        bmp = null;
    }
}
