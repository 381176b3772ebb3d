/*
 * Stores the activity's default display size in pixels in the static width and height on
 * FamilyApplication; other code can read them once initScreen has run with some activity.
 */
package com.veldavio.familyforteacher.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.veldavio.familyforteacher.FamilyApplication;

/**
 * 屏幕尺寸
 */
public class ScreenUtils {

    public static void initScreen(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FamilyApplication.width = metrics.widthPixels;
        FamilyApplication.height = metrics.heightPixels;
    }
}
