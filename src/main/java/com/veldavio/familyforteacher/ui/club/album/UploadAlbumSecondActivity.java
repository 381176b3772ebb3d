/*
 * Lets a teacher pick one activity date for a club and queues the photo paths received from the
 * previous screen for upload under that date. onCreate reads the token, club id and paths, builds
 * the date grid and dialog, then fetches the club's dates from the server. The adapter redraws
 * whenever a date is tapped, storing the choice in selectPostion. When the operator button is
 * pressed, it checks for dates, a selection and Wi-Fi, then merges the paths into the persisted
 * upload queue, posts one bean per photo to the album screen's handler and closes.
 */
package com.veldavio.familyforteacher.ui.club.album;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.UploadBean;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAlbumSecondActivity extends BaseActivity {

    private static final String TAG = UploadAlbumSecondActivity.class.getSimpleName();

    private GridView gvDate;
    private String accessToken;
    private List<String> listDate = new ArrayList<String>();
    private CommonAdapter<String> adapterDate;
    private int clubId;
    private ArrayList<String> paths;
    private Dialog dialogNetWork;
    /**
     * Index into listDate of the chosen date; -1 means nothing chosen yet, which blocks the finish
     * button.
     */
    private int selectPostion = -1;// 定义选中的时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_album_second);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // Defaults to 0 when the caller passes no club id, and that value is then sent in the date
        // query.
        clubId = getIntent().getIntExtra("clubId", 0);
        paths = getIntent().getStringArrayListExtra("paths");
        // initViews must run before initAdapter because the adapter is attached to gvDate, and the
        // query goes last because its callback refreshes adapterDate.
        initViews();
        initAdapter();
        queryClubTimeList();
    }

    private void initViews() {
        showTvBackText(true);
        setTvBackText("上一步");
        showClassText(false);
        showOperatorText(true);
        setHeadTitle("选择活动时间");
        setOperatorText("完成");
        setOperatorOnClickListener(this);
        gvDate = (GridView) findViewById(R.id.gvDate);
        // Shown only when not on Wi-Fi; its confirm and cancel rows are routed to this activity's
        // onClick.
        dialogNetWork = new Dialog(this, R.style.customDialog);
        dialogNetWork.setContentView(R.layout.dialog_wifi);
        LinearLayout llSave = (LinearLayout) dialogNetWork.findViewById(R.id.llSave);
        LinearLayout llCancle = (LinearLayout) dialogNetWork.findViewById(R.id.llCancle);
        llCancle.setOnClickListener(this);
        llSave.setOnClickListener(this);
    }

    // 适配器
    private void initAdapter() {
        // Bound to the initial empty listDate; later lists are pushed in through refreshUI.
        adapterDate = new CommonAdapter<String>(this, listDate, R.layout.gridview_item_club_activity_time) {
            @Override
            public void convert(final ViewHolder holder, String date) {
                TextView tvTime = holder.getView(R.id.tvClubTime);
                // Turns the server's year-month-day string into a month-and-day label.
                tvTime.setText(DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM月dd日", date));
                LinearLayout llTime = holder.getView(R.id.llClubTime);
                // Only the cell at selectPostion gets the blue style; every other cell is reset to
                // white, because recycled views may still carry the old highlight.
                if(holder.getPosition() == selectPostion) {
                    llTime.setBackgroundResource(R.drawable.bg_round_blue);
                    tvTime.setTextColor(getResources().getColor(R.color.white));
                }else {
                    llTime.setBackgroundResource(R.drawable.bg_round_white);
                    tvTime.setTextColor(getResources().getColor(R.color.textBlackColor));
                }
                llTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping, for example, the third cell sets selectPostion to 2, and
                        // notifyDataSetChanged repaints the grid so that only that cell is
                        // highlighted.
                        selectPostion = holder.getPosition();
                        adapterDate.notifyDataSetChanged();
                    }
                });
            }
        };
        gvDate.setAdapter(adapterDate);
    }

    /**
     * 按钮监听器
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvOperator:
                // The checks run in order: no dates at all, then no date chosen, then the network
                // type. Each failure shows a toast and stops.
                if(CollectionUtils.isEmpty(listDate)) {// 如果为空,则说明该活动没有时间,也就不需要上传照片,
                    CommonUtils.showToast(this, "该活动还没开始");
                    break;
                }
                if(selectPostion == -1) {
                    CommonUtils.showToast(this, "请先选择活动时间");
                    break;
                }
                if(!FamilyApplication.isWifi) {
                    dialogNetWork.show();
                }else {
                    startUploadService();
                }
                break;
            case R.id.llCancle:
                dialogNetWork.dismiss();
                // Both handlers are checked for null because those screens may not be alive;
                // message 1 tells each one to close.
                if(LocalAlbumUploadActivity.handler != null) {
                    LocalAlbumUploadActivity.handler.sendEmptyMessage(1);// 把添加的关闭
                }
                if(PhotoAlbumActivity.handler != null) {
                    PhotoAlbumActivity.handler.sendEmptyMessage(1);// 把添加的关闭
                }
                // Cancelling leaves without saving or queuing anything.
                finish();
                break;
            case R.id.llSave:
                dialogNetWork.dismiss();
                // The user agreed to upload over a non-Wi-Fi connection.
                startUploadService();
                break;
            default:
                break;
        }
    }

    private void startUploadService() {
        if(LocalAlbumUploadActivity.handler != null) {
            LocalAlbumUploadActivity.handler.sendEmptyMessage(1);// 把添加的关闭
        }
        if(PhotoAlbumActivity.handler != null) {
            PhotoAlbumActivity.handler.sendEmptyMessage(1);// 把添加的关闭
        }
        List<UploadBean> listUploadBean = null;
        // Each photo gets its own bean that carries the whole path list, and totalNum is the batch
        // size. With 3 paths this makes 3 beans, each with totalNum 3. If paths is empty,
        // listUploadBean stays null and null is posted.
        if(!CollectionUtils.isEmpty(paths)) {
            listUploadBean = new ArrayList<UploadBean>();
            for (String path : paths) {
                UploadBean uploadBean = new UploadBean();
                uploadBean.setClubId(clubId);
                uploadBean.setPath(path);// 只会上传这一张照片
                uploadBean.setTotalNum(paths.size());// 总数成照片的数
                uploadBean.setSuccessNum(0);// 成功数将为0
                uploadBean.setStop(false);// 定义为正在上传
                uploadBean.setPathList(paths);// 将相片的路径赋值过去方便上传时使用
                uploadBean.setDate(listDate.get(selectPostion));
                listUploadBean.add(uploadBean);
            }
        }
        // The persisted queue is updated before the handler message is sent.
        saveUploadBeanList();// 保存到本地
        Message msg = ClubAlbumMainActivity.handler.obtainMessage();
        msg.obj = listUploadBean;
        msg.what = 1;
        // what=1 together with the bean list is handed to the album main screen.
        ClubAlbumMainActivity.handler.sendMessage(msg);
        finish();
    }

    /**
     * 保存上传的类
     */
    private void saveUploadBeanList() {
        boolean hasData = false;
        // The persisted queue keeps one entry per club and date pair.
        List<UploadBean> uploadBeanList = PreferenceManager.getInstance().getList("uploadBeanList", UploadBean.class);
        if(CollectionUtils.isEmpty(uploadBeanList)) {// 为空,直接执行添加
            uploadBeanList = new ArrayList<UploadBean>();
            if(!CollectionUtils.isEmpty(paths)) {
                UploadBean uploadBean = new UploadBean();
                uploadBean.setClubId(clubId);
                uploadBean.setStop(false);
                uploadBean.setDate(listDate.get(selectPostion));
                uploadBean.setPathList(paths);
                uploadBean.setSuccessNum(0);
                uploadBean.setTotalNum(paths.size());
                uploadBeanList.add(uploadBean);
            }
        }else{
            // 存在,查找,为每个活动存在自己的队列,只有在同一天才会放到一块
            for (int i = 0; i < uploadBeanList.size(); i++) {
                if (uploadBeanList.get(i).getClubId() == clubId && listDate.get(selectPostion).equals(uploadBeanList.get(i).getDate())) {
                    if (!CollectionUtils.isEmpty(paths)) {
                        uploadBeanList.get(i).setDate(listDate.get(selectPostion));
                        uploadBeanList.get(i).setTotalNum(uploadBeanList.get(i).getTotalNum() + paths.size());
                        uploadBeanList.get(i).getPathList().addAll(paths);
                    }
                    hasData = true;
                }
            }

            // A new entry is added only when no club and date pair matched and there are paths.
            if(!hasData) {//没找到再添加
                if(!CollectionUtils.isEmpty(paths)) {
                    UploadBean uploadBean = new UploadBean();
                    uploadBean.setClubId(clubId);
                    uploadBean.setSuccessNum(0);
                    uploadBean.setTotalNum(paths.size());
                    uploadBean.setDate(listDate.get(selectPostion));
                    uploadBean.setPathList(paths);
                    uploadBean.setStop(false);
                    uploadBeanList.add(uploadBean);
                }
            }
        }

        Log.e(TAG, "uploadBeanList:"+uploadBeanList.size()+"-------------");
        // Written back under the same key that was read, replacing the stored list.
        PreferenceManager.getInstance().put("uploadBeanList", uploadBeanList);// 保存上传队列
    }
    /**
     * 查询俱乐部的活动日期列表
     */
    private void queryClubTimeList() {
        String requestUrl =  String.format("https://family.example:21410/v1/teach/club/act/date?clubId=%s", clubId);
        // GET with the club id in the query and the access token sent as a header.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "Query org list result:" + jsonObj.toString());
                        try {
                            boolean resultStatus = jsonObj.getBoolean("resultStatus");
                            // getString throws JSONException when a field is missing, which leads
                            // to the server-error toast below.
                            String result = jsonObj.getString("resultData");
                            String errorMessage = jsonObj.getString("errorMessage");
                            if (!resultStatus) {
                                CommonUtils.showToast(UploadAlbumSecondActivity.this, errorMessage);
                            } else {
                                if (!StringUtils.isEmpty(result)) {
                                    // listDate is replaced by a new list, so the adapter must
                                    // receive it through setData. If the parsed list is empty, the
                                    // method returns without refreshing.
                                    listDate = JsonUtils.simpleJson2list(result, String.class);
                                    if(CollectionUtils.isEmpty(listDate)) {
                                        return;
                                    }
                                }
                                // Also reached when resultData is empty, in which case the adapter
                                // simply redraws the current list.
                                refreshUI();
                            }
                        } catch (JSONException e) {
                            CommonUtils.showToast(UploadAlbumSecondActivity.this, "服务器异常");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Query org list falied.", error);
                CommonUtils.showToast(UploadAlbumSecondActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }};
        requestQueue.add(request);
    }
    /**
     * 刷新界面
     */
    private void refreshUI() {
        adapterDate.setData(listDate);
        adapterDate.notifyDataSetChanged();
    }
}
