/*
 * Lists the device's image folders so the user can pick one to upload from. onCreate queries
 * MediaStore for image file paths, newest first, and groups them by parent directory in an
 * insertion-ordered map, so folders appear in order of their most recent image and each folder's
 * first path is its newest. Each row shows that newest image as cover, the folder name and its
 * image count; tapping a row opens PhotoAlbumActivity with the club id and that folder's paths. A
 * public static Handler finishes this activity on message 1 and is cleared in onDestroy.
 */
package com.veldavio.familyforteacher.ui.club.album;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地上传：手机里的相册（按文件夹分组），点击进入相册选择照片
 */
public class LocalAlbumUploadActivity extends BaseActivity {

    /**
     * Static so code outside this instance can reach it; it is null before the first onCreate and
     * after onDestroy.
     */
    public static Handler handler;
    private int clubId;
    /**
     * LinkedHashMap keeps folders in the order first seen in the cursor, which is newest-modified
     * first.
     */
    private Map<String, ArrayList<String>> folders = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_album);
        setHeadTitle("本地相册");
        showOperatorText(false);
        clubId = getIntent().getIntExtra("clubId", 0);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {// 上传已开始，关闭本页
                    finish();
                }
            }
        };

        // Only the DATA column is requested, which holds each image's file path, sorted by
        // modification time descending.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Images are grouped by the full parent path, so two folders with the same name in
                // different places stay separate rows.
                String folder = new File(path).getParent();
                if (!folders.containsKey(folder)) {
                    folders.put(folder, new ArrayList<String>());
                }
                folders.get(folder).add(path);
            }
            // The cursor is closed after the loop; if the query returns null, no folders are
            // listed and the empty view shows.
            cursor.close();
        }

        // A snapshot of the keys gives the adapter and the click handler one shared index: row n
        // maps to folderList.get(n).
        final List<String> folderList = new ArrayList<>(folders.keySet());
        ListView lvAlbum = (ListView) findViewById(R.id.lvAlbum);
        lvAlbum.setEmptyView(findViewById(R.id.tvEmptyData));
        lvAlbum.setAdapter(new CommonAdapter<String>(this, folderList, R.layout.listview_item_local_album) {
            @Override
            public void convert(ViewHolder holder, String folder) {
                ImageLoader.getInstance().displayImage("file://" + folders.get(folder).get(0), (ImageView) holder.getView(R.id.ivCover));
                holder.setText(R.id.tvAlbumName, new File(folder).getName());
                holder.setText(R.id.tvCount, folders.get(folder).size() + "张");
            }
        });
        lvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(LocalAlbumUploadActivity.this, PhotoAlbumActivity.class);
                intent.putExtra("clubId", clubId);
                // The folder's own ArrayList is passed, which is why the map's values are
                // ArrayList rather than List: putStringArrayListExtra needs that type.
                intent.putStringArrayListExtra("paths", folders.get(folderList.get(position)));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static field drops the reference to this activity's anonymous Handler,
        // which holds the activity, once the screen is gone.
        handler = null;
    }
}
