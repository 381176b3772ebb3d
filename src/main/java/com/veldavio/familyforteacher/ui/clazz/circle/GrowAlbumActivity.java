/*
 * Shows growth-album pictures passed in the intent as a list of semesters, each with a nested grid
 * of photos. onCreate reads the list from the "picture" extra, and only when it is non-empty
 * builds the list view and an outer adapter. That adapter's convert step creates a grid adapter
 * over each semester's photos. Tapping a photo opens the common preview screen with that
 * semester's photo list and the tapped position.
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Album;
import com.veldavio.familyforteacher.bean.Picture;
import com.veldavio.familyforteacher.ui.BaseActivity;
import com.veldavio.familyforteacher.ui.PreviewAlbumCommonActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *  成长相册
 */
public class GrowAlbumActivity extends BaseActivity {

    private static final String TAG = GrowAlbumActivity.class.getSimpleName();
    private ListView listView;
    private List<Picture> glowAlbumList = new ArrayList<>();
    private CommonAdapter<Picture> glowAlbumCommonAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grow_album);
        // The extra is cast without a check; a missing or empty list shows a toast and leaves the
        // list view and adapter unset.
        glowAlbumList = (List<Picture>) getIntent().getSerializableExtra("picture");
        showBack(true);
        setBackImageResouce(R.drawable.icon_back);
        setHeadTitle("成长相册");
        if (CollectionUtils.isEmpty(glowAlbumList)) {
            CommonUtils.showToast(this, "没有成长相册");
        } else {
            initViews();
            initAdapter();
            refreshUI(glowAlbumList);
        }
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.ivGrowAlbum);
    }

    private void initAdapter() {
        // The outer adapter starts with an empty list and gets its rows from refreshUI.
        glowAlbumCommonAdapter = new CommonAdapter<Picture>(this, new ArrayList<Picture>(), R.layout.listview_item_grow_album) {
            @Override
            public void convert(ViewHolder holder, Picture picture) {
                holder.setText(R.id.tvGradeName, picture.getSemester());

                // photoList must be non-null, because size() is called on it.
                final List<Album> photoList = picture.getPhotoList();
                if (photoList.size() <= 0) {
                    glowAlbumList.remove(picture);
                }
                // A new grid adapter is built each time a row is bound, so a recycled row shows
                // the current semester's photos.
                CommonAdapter<Album> gradeAdapter = new CommonAdapter<Album>(GrowAlbumActivity.this, photoList,
                        R.layout.gridview_item_grow_album) {
                    @Override
                    public void convert(ViewHolder holder, Album album) {
                        // The suffix "@300w_300h" is appended to each photo URL before the image
                        // is loaded.
                        ImageLoader.getInstance().displayImage(album.getPhoto() + "@300w_300h",
                                (ImageView) holder.getView(R.id.growPhoto));
                        holder.setText(R.id.tvGradeName, album.getUploadDate());
                    }
                };

                GridView gridView = holder.getView(R.id.gvPhoto);
                if (gradeAdapter != null) {
                    gridView.setAdapter(gradeAdapter);
                    notifyDataSetChanged();
                }
                // The listener captures this row's photoList, so the preview gets the tapped
                // grid's semester, with the tapped index as the position.
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(GrowAlbumActivity.this, PreviewAlbumCommonActivity.class);
                        intent.putExtra("imagePaths", (Serializable) photoList);
                        intent.putExtra("isFromGrowAlbum", true);
                        intent.putExtra("position", position);
                        startActivity(intent);
                    }
                });
            }
        };
        listView.setAdapter(glowAlbumCommonAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Only a non-empty list replaces the adapter data, but the list view is made visible in either
     * case.
     */
    private void refreshUI(List<Picture> glowAlbumList) {
        listView.setVisibility(View.VISIBLE);
        if (glowAlbumList != null && glowAlbumList.size() > 0) {
            glowAlbumCommonAdapter.setData(glowAlbumList);
            glowAlbumCommonAdapter.notifyDataSetChanged();
        }
    }
}
