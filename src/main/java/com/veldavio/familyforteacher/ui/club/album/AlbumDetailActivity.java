/*
 * Shows one day's club pictures in a grid and lets the user preview them or delete some. The
 * picture list and date arrive as intent extras, and listPaths is built in the same order so a
 * grid position also indexes the preview. Tapping the operator text enters edit mode, where taps
 * toggle entries in mSelectMap and a queued handler message recolors the delete button. Delete
 * joins the selected ids into one DELETE request; on success the album screen's handler gets
 * message 2, ClubMainFragment's handler gets 1, and the activity finishes. Leaving by the back
 * button or the back view also sends message 2.
 */
package com.veldavio.familyforteacher.ui.club.album;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClubPicture;
import com.veldavio.familyforteacher.ui.BaseActivity;
import com.veldavio.familyforteacher.ui.PreviewAlbumCommonActivity;
import com.veldavio.familyforteacher.ui.club.ClubMainFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDetailActivity extends BaseActivity {
    private final static String TAG = AlbumDetailActivity.class.getSimpleName();
    private CommonAdapter<ClubPicture> adapterClubPicture;
    /**
     * Supplied by the caller as "pictureUrls" and shown by the grid adapter; the loop in onCreate
     * assumes it is present.
     */
    private List<ClubPicture> listClubPictrue;
    private List<String> listPaths;
    private GridView gvPicture;
    private TextView tvDelete;
    private String date;
    private String accessToken;
    /**
     * Keyed by picture id; true means selected for deletion. It starts empty on every launch.
     */
    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer,Boolean>();
    private TextView tvOperator;
    /**
     * Stays false until the operator text is tapped and decides both how cells are drawn and what
     * a tap does.
     */
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail);
        listClubPictrue = (List<ClubPicture>)getIntent().getSerializableExtra("pictureUrls");
        listPaths = new ArrayList<String>();
        // Same order as listClubPictrue, so the grid position passed to the preview points at the
        // same picture.
        for (ClubPicture clubPicture : listClubPictrue) {
            listPaths.add(clubPicture.getPictureUrl());
        }
        date = getIntent().getStringExtra("date");
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        setStatusBarTintColor(R.color.status_bar_white_color);
        initViews();
        initAdapter();
    }

    private void initViews() {
        showBack(true);
        setBackImageResouce(R.drawable.icon_back_grey);
        showClassText(false);
        showOperatorText(true);
        // The "date" extra is read with the pattern yyyy-MM-dd and shown as month and day in the
        // title.
        setHeadTitle(DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd","MM月dd日",date));
        setHeadBackgroudColor(R.color.white);
        setHeadTitleColor(R.color.textmiddleGreyColor);
        tvOperator = (TextView)findViewById(R.id.tvOperator);
        tvOperator.setText("编辑");
        tvOperator.setTextColor(getResources().getColor(R.color.deepblue));
        // Operator, delete and back clicks all go to this activity's onClick, which switches on
        // the view id.
        setOperatorOnClickListener(this);
        gvPicture =  (GridView) findViewById(R.id.gvPictureDetail);
        tvDelete = (TextView)findViewById(R.id.tvDelete);
        tvDelete.setOnClickListener(this);
        setBackListener(this);
    }

    private void initAdapter(){
        adapterClubPicture = new CommonAdapter<ClubPicture>(this,listClubPictrue,R.layout.gridview_item_album_detail) {
            @Override
            public void convert(ViewHolder holder, ClubPicture clubPicture) {
                ImageView ivSelect = holder.getView(R.id.ivSelect);
                // The selection icon shows only in edit mode, with the selected image only when
                // the map holds true for the picture id.
                if(isEdit){
                    ivSelect.setVisibility(View.VISIBLE);
                    if(mSelectMap.get(clubPicture.getPictureId()) != null){
                        if(mSelectMap.get(clubPicture.getPictureId())){
                            Log.e(TAG,"mSelectMap.get(participant.getStudentId()");
                            ivSelect.setImageResource(R.drawable.icon_group_select);
                        }else{
                            ivSelect.setImageResource(R.drawable.icon_unchoose_xiangce);
                        }
                    }else{
                        ivSelect.setImageResource(R.drawable.icon_unchoose_xiangce);
                    }
                }else{
                    ivSelect.setVisibility(View.GONE);
                }
                // The picture URL is requested with the "@300w_300h" suffix for the grid
                // thumbnail.
                ImageLoader.getInstance().displayImage(clubPicture.getPictureUrl()+ "@300w_300h",(ImageView) holder.getView(R.id.ivPicture));
            }
        };
        gvPicture.setAdapter(adapterClubPicture);
        gvPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside edit mode a tap opens the preview with all paths and the tapped
                // position.
                if(!isEdit) {
                    if (!CollectionUtils.isEmpty(listPaths)) {
                        Intent intent = new Intent(AlbumDetailActivity.this, PreviewAlbumCommonActivity.class);
                        intent.putExtra("imagePaths", (Serializable) listPaths);
                        intent.putExtra("position", position);
                        intent.putExtra("isFromGrowAlbum", false);
                        startActivity(intent);
                    }
                }else{
                    // The message is only queued here and runs after this callback returns, so the
                    // handler reads the map after the toggle below.
                    handler.sendEmptyMessage(1);
                    // Toggle rule: a missing entry becomes true, true becomes false, and false
                    // becomes true.
                    if(mSelectMap.get(listClubPictrue.get(position).getPictureId()) != null){
                        if(mSelectMap.get(listClubPictrue.get(position).getPictureId())){
                            mSelectMap.put(listClubPictrue.get(position).getPictureId(),false);
                        }else{
                            mSelectMap.put(listClubPictrue.get(position).getPictureId(),true);
                        }
                    }else{
                        mSelectMap.put(listClubPictrue.get(position).getPictureId(),true);
                    }
                    adapterClubPicture.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Recolors the delete text: deep blue when at least one picture is selected, z4 when none are;
     * the message contents are ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String pictureList = "";
            if(mSelectMap != null){
                if(listClubPictrue!=null){
                    for (ClubPicture clubPicture:listClubPictrue) {
                        if(mSelectMap.get(clubPicture.getPictureId()) != null){
                            if(mSelectMap.get(clubPicture.getPictureId())){
                                pictureList += clubPicture.getPictureId();
                                pictureList += ",";
                            }
                        }
                    }
                }
            }
            if(!StringUtils.isEmpty(pictureList)){
                tvDelete.setTextColor(getResources().getColor(R.color.deepblue));
            }else{
                tvDelete.setTextColor(getResources().getColor(R.color.z4));
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvDelete:
                // Joins selected ids in list order with a trailing comma, e.g. ids 5 and 9 give
                // "5,9,".
                String pictureList = "";
                if(mSelectMap != null){
                    if(listClubPictrue!=null){
                        for (ClubPicture clubPicture:listClubPictrue) {
                            if(mSelectMap.get(clubPicture.getPictureId()) != null){
                                if(mSelectMap.get(clubPicture.getPictureId())){
                                    pictureList += clubPicture.getPictureId();
                                    pictureList += ",";
                                }
                            }
                        }
                    }
                }
                // With nothing selected a toast is shown and no request is sent.
                if(StringUtils.isEmpty(pictureList)){
                    CommonUtils.showToast(this,"请选择需要删除的图片");
                    return;
                }
                // Drops the trailing comma, turning "5,9," into "5,9".
                pictureList = pictureList.substring(0,pictureList.length() - 1);
                Log.e(TAG,"pictureList"+pictureList);
                deletePicture(pictureList);
                break;
            case R.id.lyBack:
                // Tells the album screen to act on message 2 before this screen closes.
                Message msg2 = ClubAlbumMainActivity.handler.obtainMessage();
                msg2.what = 2;
                ClubAlbumMainActivity.handler.sendMessage(msg2);
                finish();
                break;
            case R.id.tvOperator:
                // Switches to edit mode: the operator text is hidden and disabled and the delete
                // text appears; cells redraw with selection icons on their next bind.
                isEdit = true;
                tvOperator.setVisibility(View.GONE);
                tvOperator.setEnabled(false);
                tvDelete.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void deletePicture(String pictureList) {
        // The comma-joined ids go in the pictureId query parameter of a DELETE request with no
        // body.
        String requestUrl = String.format("https://app-server.example:21410/v1/teach/club/moment/delete?pictureId=%s", pictureList);
        JsonObjectRequest reuest = new JsonObjectRequest(Request.Method.DELETE,requestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "delete picture result:" + jsonObj.toString());
                        try {
                            // All three keys are read even on success; a missing key throws
                            // JSONException, which shows the failure toast instead.
                            boolean resultStatus = jsonObj.getBoolean("resultStatus");
                            jsonObj.getString("resultData");
                            String errorMessage = jsonObj.getString("errorMessage");
                            if (!resultStatus) {
                                CommonUtils.showToast(AlbumDetailActivity.this, errorMessage);
                            } else {
                                CommonUtils.showToast(AlbumDetailActivity.this, "图片删除成功");
                                // Each screen's handler is messaged only if non-null: message 2 to
                                // the album screen, 1 to ClubMainFragment.
                                if(ClubAlbumMainActivity.handler != null){
                                    Message msg = ClubAlbumMainActivity.handler.obtainMessage();
                                    msg.what = 2;
                                    ClubAlbumMainActivity.handler.sendMessage(msg);
                                }
                                if(ClubMainFragment.handler != null){
                                    ClubMainFragment.handler.sendEmptyMessage(1);
                                }
                                // Finishes only on success; a failed delete keeps the screen open
                                // with its selection.
                                finish();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Query student behavior falied.", e);
                            CommonUtils.showToast(AlbumDetailActivity.this, "删除失败");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        CommonUtils.showToast(AlbumDetailActivity.this, "网络异常");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The stored access token is sent in the accessToken header.
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(reuest);
    }

    @Override
    public void onBackPressed() {
        // The back key sends the same message 2 as the back view, so the album screen is notified
        // whichever way the user leaves.
        super.onBackPressed();
        Message msg2 = ClubAlbumMainActivity.handler.obtainMessage();
        msg2.what = 2;
        ClubAlbumMainActivity.handler.sendMessage(msg2);
        finish();
    }
}
