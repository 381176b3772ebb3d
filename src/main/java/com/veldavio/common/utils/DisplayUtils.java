package com.veldavio.common.utils;

import android.content.Context;

public class DisplayUtils {

    /**
     * 替换中文括号、叹号并去掉『』，避免 TextView 排版错乱
     */
    public static String stringFilter(String str) {
        str = str.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!");
        return str.replaceAll("[『』]", "").trim();
    }

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
