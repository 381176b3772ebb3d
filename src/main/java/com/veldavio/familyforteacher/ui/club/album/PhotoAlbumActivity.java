/*
 * Shows the photo paths passed in the intent as a grid where each tap toggles a selection. The
 * header's operator text passes the selected paths and the club id on to
 * UploadAlbumSecondActivity. A static Handler lets other code close this screen by sending a
 * message whose what is 1. It is set in onCreate and cleared in onDestroy, so senders must check
 * it for null. Selection state lives only in selectedPaths, which the grid adapter reads each time
 * it draws a cell.
 */
package com.veldavio.familyforteacher.ui.club.album;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;

/**
 * 相册里的照片，选择后进入选择活动时间
 */
public class PhotoAlbumActivity extends BaseActivity {

    /**
     * Static so another screen can reach this instance's handler; it refers to it only between
     * onCreate and onDestroy.
     */
    public static Handler handler;
    private int clubId;
    private ArrayList<String> paths;
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private CommonAdapter<String> adapterPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_album);
        setHeadTitle("选择照片");
        setOperatorText("下一步");
        showOperatorText(true);
        setOperatorOnClickListener(this);
        // Defaults to 0 when the starter passes no club id; this screen only forwards the value to
        // the next one.
        clubId = getIntent().getIntExtra("clubId", 0);
        paths = getIntent().getStringArrayListExtra("paths");

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {// 上传已开始，关闭本页
                    finish();
                }
            }
        };

        GridView gvPhoto = (GridView) findViewById(R.id.gvPhoto);
        adapterPhoto = new CommonAdapter<String>(this, paths, R.layout.gridview_item_photo) {
            @Override
            public void convert(ViewHolder holder, String path) {
                ImageLoader.getInstance().displayImage("file://" + path, (ImageView) holder.getView(R.id.ivPhoto));
                ((ImageView) holder.getView(R.id.ivSelect)).setImageResource(selectedPaths.contains(path)
                        ? R.drawable.icon_chooseone : R.drawable.icon_unchoose_xiangce);
            }
        };
        gvPhoto.setAdapter(adapterPhoto);
        gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = paths.get(position);
                // remove returns false when the path was not selected, so one tap adds it and a
                // second tap removes it. The list keeps photos in the order they were picked.
                if (!selectedPaths.remove(path)) {
                    selectedPaths.add(path);
                }
                // Redraws the cells so each tick icon follows selectedPaths.
                adapterPhoto.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvOperator) {
            // An empty selection stops here with a toast instead of opening the next step.
            if (selectedPaths.isEmpty()) {
                CommonUtils.showToast(this, "请选择照片");
                return;
            }
            Intent intent = new Intent(this, UploadAlbumSecondActivity.class);
            intent.putExtra("clubId", clubId);
            intent.putStringArrayListExtra("paths", selectedPaths);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static field drops the reference to this finished activity's handler.
        handler = null;
    }
}
