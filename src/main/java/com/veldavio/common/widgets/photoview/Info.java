package com.veldavio.common.widgets.photoview;

import android.graphics.RectF;

/**
 * PhotoView 在屏幕上的位置，供另一个 PhotoView 用 animaTo 缩回到这里
 */
public class Info {
    final RectF rect;

    Info(RectF rect) {
        this.rect = rect;
    }
}
