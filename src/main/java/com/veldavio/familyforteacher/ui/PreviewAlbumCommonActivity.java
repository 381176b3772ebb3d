/*
 * Shows a list of images full-screen in a swipeable pager with a current/total caption. onCreate
 * first turns the imagePaths extra into plain URL strings, then builds a PagerAdapter that creates
 * one ImageView per page and loads it through the shared ImageLoader. Tapping any image closes the
 * screen, and the page-change listener keeps the caption in step with the visible page.
 */
package com.veldavio.familyforteacher.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Album;

import java.util.ArrayList;
import java.util.List;

/**
 * 全屏浏览图片，左右滑动翻页
 * extras: imagePaths 图片地址(List<String>，成长相册为List<Album>)，isFromGrowAlbum，position 当前图片
 */
public class PreviewAlbumCommonActivity extends BaseActivity {

    /**
     * Filled once in onCreate before the adapter is set; the adapter reads it directly, so the
     * page count equals its size.
     */
    private List<String> imagePaths = new ArrayList<>();
    private TextView tvIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_album);

        List<?> paths = (List<?>) getIntent().getSerializableExtra("imagePaths");
        if (paths != null) {
            for (Object path : paths) {
                // The isFromGrowAlbum flag decides the cast for each element: true expects Album
                // items and takes their photo, false expects String items; a list of the other
                // kind throws ClassCastException.
                imagePaths.add(getIntent().getBooleanExtra("isFromGrowAlbum", false) ? ((Album) path).getPhoto() : (String) path);
            }
        }
        tvIndicator = (TextView) findViewById(R.id.tvIndicator);
        ViewPager vpPicture = (ViewPager) findViewById(R.id.vpPicture);
        vpPicture.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imagePaths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are the ImageViews themselves, so the key returned by instantiateItem is
                // matched by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(PreviewAlbumCommonActivity.this);
                ImageLoader.getInstance().displayImage(imagePaths.get(position), imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // The view must be added to the container before it is returned, or ViewPager
                // shows an empty page.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view pairs with the addView above so pages that leave the pager's
                // range are released.
                container.removeView((View) object);
            }
        });
        vpPicture.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        // The caption is set explicitly because setCurrentItem does not report onPageSelected when
        // the pager is already on that item, as with position 0 on first display.
        int position = getIntent().getIntExtra("position", 0);
        vpPicture.setCurrentItem(position);
        showIndicator(position);
    }

    private void showIndicator(int position) {
        // Shows a 1-based index: position 2 of five images gives 3/5.
        tvIndicator.setText((position + 1) + "/" + imagePaths.size());
    }
}
