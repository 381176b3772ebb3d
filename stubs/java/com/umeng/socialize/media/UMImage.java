// Stand-in for Umeng share's com.umeng.socialize.media.UMImage (not served by any registry). The ShareAction
// stand-in sends no image, so nothing is kept.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    public UMImage(Context context, Bitmap bitmap) {
    }
}
