/*
 * Shows the about screen with a back button and no operator text, plus the installed version name
 * read from the package manager.
 */
package com.veldavio.familyforteacher.ui.me;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.BaseActivity;

/**
 * 关于：应用名称与版本
 */
public class AboutActivity extends BaseActivity {
    private static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setHeadTitle("关于");
        showBack(true);
        showOperatorText(false);

        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        try {
            // Looks up this app's own package with no flags; the text is 版本 followed by the
            // version name from the manifest.
            tvVersion.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version text keeps whatever the layout gave it, and only a log entry
            // records the error.
            Log.e(TAG, "Get versionName failed.", e);
        }
    }
}
