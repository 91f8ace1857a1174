/*
 * Puts an ImageEditView into the imageLayout container of the imageedit layout and returns to the
 * caller with an empty result intent. The use button asks the view to create its image and then
 * reports RESULT_OK. The cancel button reports RESULT_CANCELED without touching the view.
 */
package jp.zenradex.bestface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import jp.zenradex.bestface.view.ImageEditView;

public class ImageEditActivity extends Activity {
	
	private ImageEditView view = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		view = new ImageEditView(getApplicationContext());
		setContentView(R.layout.imageedit);
		LinearLayout layout = (LinearLayout)findViewById(R.id.imageLayout);
		layout.addView(view);
	}
	
	public void onClickUseButton(View v){
		// This runs before setResult and finish, so the view's work is done before the caller
		// handles RESULT_OK.
		view.createImage();
		
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void onClickCancelButton(View v){
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
