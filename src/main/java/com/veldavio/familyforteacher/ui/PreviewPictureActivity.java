package com.veldavio.familyforteacher.ui;

/**
 * 作业图片浏览（extras: imagePaths、position），与相册浏览相同
 */
public class PreviewPictureActivity extends PreviewAlbumCommonActivity {
}
