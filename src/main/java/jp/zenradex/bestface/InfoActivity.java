/*
 * Shows the info screen without a title bar. It has a back button that closes the screen and a
 * feedback button. The feedback button builds a mail intent whose body ends with the device model,
 * OS release and app version name. If no installed app handles the mailto link, a simple alert
 * dialog is shown instead.
 */
package jp.zenradex.bestface;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import jp.zenradex.bestface.common.BestFaceCommon;

/**
 * 報告画面のアクティビティクラス.
 */
public class InfoActivity extends Activity {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this line has
        // to stay above the next one.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info);
    }

    /**
     * 戻るボタン押下のコールバックメソッド.
     * 
     */
    public void onClickBackButton(final View v) {
        finish();
    }

    /**
     * フィードバックを送るボタン押下のコールバックメソッド.
     * 
     */
    public void onClickFeedbackButton(final View v) {
        Intent it = new Intent();
        it.setAction(Intent.ACTION_SENDTO);

        Context context = getApplicationContext();
        String model = Build.MODEL;
        String os = Build.VERSION.RELEASE;
        // Stays empty when the package lookup fails, so the body then shows "Version:" with
        // nothing after it.
        String version = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String carrierInfoPart = "Model:" + model + "\nOs:" + os + "\nVersion:" + version;
        // The leading blank lines leave room above the device details for the user's own message.
        it.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n" + carrierInfoPart);
        it.putExtra(Intent.EXTRA_SUBJECT, "Feedback on Best Face");
        // With ACTION_SENDTO, a mailto data URI restricts the matching activities to mail
        // handlers.
        it.setData(Uri.parse("mailto:feedback@bestface.example"));
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            // No app on the device handles mail links.
            BestFaceCommon.showSimpleAlertDialog(this, R.string.error_com_msg, null);
        }
    }
}
