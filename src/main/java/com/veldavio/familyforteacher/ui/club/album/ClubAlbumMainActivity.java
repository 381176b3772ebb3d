/*
 * Shows one club's photo album as a list of year groups, each holding a grid of day tiles, and
 * overlays the state of picture uploads onto that list. Server data fetched by queryClubAlbumList
 * is merged in refreshUI with upload records persisted under "uploadBeanList", so days that are
 * still uploading or stopped appear before the server has them. The static handler is the hub:
 * message 1 starts UploadService and inserts placeholder tiles through UploadUI, message 2
 * re-fetches the album, and message 3 pauses the service and cancels the task. Progress arrives as
 * broadcasts handled by uploadReceiver, which patches matching day tiles through uploadProgrss and
 * rebinds the list.
 */
package com.veldavio.familyforteacher.ui.club.album;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.BitmapHelper;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.FileUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClubAlbum;
import com.veldavio.familyforteacher.bean.ClubPicture;
import com.veldavio.familyforteacher.bean.DailyClubAlbum;
import com.veldavio.familyforteacher.bean.UploadBean;
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.ui.BaseActivity;
import com.veldavio.familyforteacher.ui.club.ClubMainFragment;
import com.veldavio.familyforteacher.utils.ScreenUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社团相册
 */
public class ClubAlbumMainActivity extends BaseActivity {

    /**
     * Static so it can be reached through the class name, and replaced on every onCreate; in this
     * class it receives what values 1 (start an upload, with a List of UploadBean in obj), 2
     * (re-fetch the album) and 3 (pause and cancel the upload).
     */
    public static Handler handler;
    private static final String testBucket = "sample-bucket";
    private static final String TAG = ClubAlbumMainActivity.class.getSimpleName();
    /**
     * Static so the camera file name chosen in onContextItemSelected is still available when
     * onActivityResult runs; both start empty and are always set together.
     */
    private static String uploadObject = "";
    private static String uploadFilePath = "";

    private ListView lvClubAlbum;
    private ImageView ivSelect;
    /**
     * Backing list for the year adapter; queryClubAlbumList replaces it wholesale, and refreshUI,
     * UploadUI and uploadProgrss mutate it in place and then push it back with setData.
     */
    private List<ClubAlbum> listClubAlbum = new ArrayList<ClubAlbum>();
    private CommonAdapter<ClubAlbum> adapterClubAlbum;
    /**
     * Reassigned every time a year row is bound, so it only points at the grid adapter of the most
     * recently bound row.
     */
    private CommonAdapter<DailyClubAlbum> dailyClubAlbumCommonAdapter;
    /**
     * Read once in onCreate from preferences, empty string when absent, and sent as a header on
     * every album query.
     */
    private String accessToken;
    /**
     * Taken from the launching intent, 0 when the extra is missing; it filters the persisted
     * upload records and is passed on to the upload screens.
     */
    private int clubId;

    /**
     * Remembers which day tile's Continue was tapped, so the Wi-Fi dialog's save button resumes
     * that same day after the dialog closes.
     */
    private DailyClubAlbum curDailyClubAlbum;
    /**
     * Shown instead of resuming directly when FamilyApplication.isWifi is false; its two buttons
     * are routed to onClick.
     */
    private Dialog dialogNetWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_album_main);
        ScreenUtils.initScreen(this);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        clubId = getIntent().getIntExtra("clubId", 0);
        // The handler must exist before initAdapter runs, because bound tiles call
        // handler.obtainMessage; message 1 puts the list into the service intent and then updates
        // the tiles, so both work from the same list.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e(TAG, "handleMessage-----------------");
                switch (msg.what) {
                    case 1:
                        List<UploadBean> uploadBeanList = (List<UploadBean>) msg.obj;
                        Intent intent = new Intent(ClubAlbumMainActivity.this, UploadService.class);
                        intent.putExtra("uploadBean", (Serializable) uploadBeanList);
                        ClubAlbumMainActivity.this.startService(intent);
                        UploadUI(uploadBeanList);
                        break;
                    case 2:
                        Log.e(TAG,"刷新整个相册");
                        queryClubAlbumList();
                        break;
                    case 3:
                        // Message 3 pauses the service first and then cancels the running task.
                        UploadService.pause();
                        UploadTask.cancle();
                        break;
                }
            }
        };

        // initViews must come before initAdapter because the adapter is attached to lvClubAlbum,
        // which initViews looks up; the album query comes last so its response finds the adapter
        // ready.
        initViews();
        initAdapter();
        queryClubAlbumList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Configures the title bar, makes the operator image the entry to the upload context menu, and
     * builds the Wi-Fi confirmation dialog once so every Continue tap reuses it.
     */
    private void initViews() {
        showBack(true);
        setBackImageResouce(R.drawable.icon_back);
        showClassText(false);
        showOperatorImage(true);
        setHeadTitle("社团相册");
        setOperatorImage(R.drawable.icon_takephoto);
        ivSelect = (ImageView) findViewById(R.id.ivOperator);
        lvClubAlbum = (ListView) findViewById(R.id.lvClubAlbum);
        ivSelect = (ImageView) findViewById(R.id.ivOperator);
        ivSelect.setOnClickListener(this);
        setOperatorImageOnClickListener(this);
        // Registering the image for a context menu is what lets onClick open the menu with
        // showContextMenu on a plain tap.
        registerForContextMenu(ivSelect);

        dialogNetWork = new Dialog(this, R.style.customDialog);
        dialogNetWork.setContentView(R.layout.dialog_wifi);

        LinearLayout llSave = (LinearLayout) dialogNetWork.findViewById(R.id.llSave);
        LinearLayout llCancle = (LinearLayout) dialogNetWork.findViewById(R.id.llCancle);
        // Both dialog buttons go through this activity's onClick, told apart by view id.
        llCancle.setOnClickListener(this);
        llSave.setOnClickListener(this);

    }

    /**
     * Binds two levels of adapters: each year row creates a fresh grid adapter over that year's
     * day list, and each day tile's look is derived from its totalNum, successNum and isStop.
     */
    private void initAdapter() {
        adapterClubAlbum = new CommonAdapter<ClubAlbum>(this, listClubAlbum, R.layout.listview_item_club_album) {
            @Override
            public void convert(ViewHolder holder, final ClubAlbum clubAlbum) {
                holder.setText(R.id.tvYear, clubAlbum.getYear());
                GridView gvPicture = holder.getView(R.id.gvPhoto);
                dailyClubAlbumCommonAdapter = new CommonAdapter<DailyClubAlbum>(ClubAlbumMainActivity.this, clubAlbum.getDailyPictures(), R.layout.gridview_item_club_album) {
                    @Override
                    public void convert(ViewHolder holder, final DailyClubAlbum dailyClubAlbum) {
                        ImageView imageView = holder.getView(R.id.ivPicture);
                        // A thumbnail is loaded only when the day has a first picture whose URL
                        // starts with "http"; placeholder days built from local file paths in
                        // refreshUI and UploadUI fail that test and show the logo instead.
                        if (!CollectionUtils.isEmpty(dailyClubAlbum.getPictures()) && !StringUtils.isEmpty(dailyClubAlbum.getPictures().get(0).getPictureUrl())&&dailyClubAlbum.getPictures().get(0).getPictureUrl().startsWith("http")) {
                            ImageLoader.getInstance().displayImage(dailyClubAlbum.getPictures().get(0).getPictureUrl() + "@480w_480h", imageView);
                        }else{
                            imageView.setImageResource(R.drawable.logo);
                        }
                        holder.setText(R.id.tvAlbum, dailyClubAlbum.getCount() + "张");
                        // Converts the day from yyyy-MM-dd to MM/dd form; when the conversion
                        // yields an empty string the time view is not set.
                        String date = DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "MM/dd", dailyClubAlbum.getDate());
                        if (!StringUtils.isEmpty(date)) {
                            holder.setText(R.id.tvTime, date);
                        }
                        TextView tvUpload = holder.getView(R.id.tvAlbumNum);
                        ProgressBar progressBar = holder.getView(R.id.pbAlbum);
                        ImageView ivClose = holder.getView(R.id.ivClose);
                        // A tile counts as uploading when totalNum is positive, not every picture
                        // has succeeded and it is not stopped; for example totalNum 5 and
                        // successNum 3 dim the image, show "3/5" and set the bar to 3 of max 5.
                        if (dailyClubAlbum.getTotalNum() > 0 && dailyClubAlbum.getTotalNum() != dailyClubAlbum.getSuccessNum() && !dailyClubAlbum.isStop()) {
                            imageView.setColorFilter(getResources().getColor(R.color.image_checked_bg));
                            tvUpload.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            ivClose.setVisibility(View.VISIBLE);
                            tvUpload.setText(dailyClubAlbum.getSuccessNum() + "/" + dailyClubAlbum.getTotalNum());
                            progressBar.setMax(dailyClubAlbum.getTotalNum());
                            progressBar.setProgress(dailyClubAlbum.getSuccessNum());
                        } else {
                            tvUpload.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            ivClose.setVisibility(View.GONE);
                            imageView.setColorFilter(null);
                        }
                        // Closing an upload queues a re-fetch (2) and then a pause (3), which run
                        // later on the main thread in that order; the persisted records for this
                        // club and day are removed right away, so a later refreshUI no longer
                        // restores the tile.
                        ivClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.e(TAG, "ivClose onClick");
                                Message msg_one = handler.obtainMessage();
                                msg_one.what = 2;
                                handler.sendMessage(msg_one);
                                Message msg = handler.obtainMessage();
                                msg.what = 3;
                                handler.sendMessage(msg);
                                List<UploadBean> uploadBeanList = PreferenceManager.getInstance().getList("uploadBeanList", UploadBean.class);
                                if(!CollectionUtils.isEmpty(uploadBeanList)){
                                    for(int i=0;i<uploadBeanList.size();i++){
                                        if(uploadBeanList.get(i).getClubId()==clubId&&uploadBeanList.get(i).getDate().equals(dailyClubAlbum.getDate())){
                                            uploadBeanList.remove(i);
                                            // stay on the same index after removal
                                            i--;
                                        }
                                    }
                                    PreferenceManager.getInstance().put("uploadBeanList",uploadBeanList);
                                }
                            }
                        });
                        // Once every picture of the day has succeeded, for example 5 of 5, the
                        // album is re-fetched so server data replaces the local tile; binding
                        // sends this each time such a tile is drawn.
                        if (dailyClubAlbum.getTotalNum() > 0 && dailyClubAlbum.getTotalNum() == dailyClubAlbum.getSuccessNum()) {
                            Message msg = handler.obtainMessage();
                            msg.what = 2;
                            handler.sendMessage(msg);
                        }
                        gvPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Any day with totalNum above 0 that is not stopped is treated as
                                // uploading and only shows a toast, whatever its success count;
                                // other days open AlbumDetailActivity with the day's date and
                                // picture list.
                                if (clubAlbum.getDailyPictures().get(position).getTotalNum() > 0 && !clubAlbum.getDailyPictures().get(position).isStop()) {
                                    CommonUtils.showToast(ClubAlbumMainActivity.this, "正在上传图片");
                                } else {
                                    Intent intent = new Intent(ClubAlbumMainActivity.this, AlbumDetailActivity.class);
                                    intent.putExtra("date", clubAlbum.getDailyPictures().get(position).getDate());
                                    intent.putExtra("pictureUrls", (Serializable) clubAlbum.getDailyPictures().get(position).getPictures());
                                    startActivity(intent);
                                }
                            }
                        });

                        TextView tvContinue = holder.getView(R.id.tvContinue);
                        // Continue appears only on stopped days that still hold a list of records
                        // to resume.
                        if (dailyClubAlbum.isStop()&&!CollectionUtils.isEmpty(dailyClubAlbum.getUploadBeanList())) {
                            tvContinue.setVisibility(View.VISIBLE);
                        } else {
                            tvContinue.setVisibility(View.GONE);
                        }
                        tvContinue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Stored before the Wi-Fi check because the dialog's save button
                                // in onClick reads this field rather than the tile.
                                curDailyClubAlbum=dailyClubAlbum;
                                if (!CollectionUtils.isEmpty(curDailyClubAlbum.getUploadBeanList())) {
                                    if (FamilyApplication.isWifi) {
                                        startContinueUpload(curDailyClubAlbum);
                                    } else {
                                        dialogNetWork.show();
                                    }
                                }
                            }
                        });
                    }
                };
                gvPicture.setAdapter(dailyClubAlbumCommonAdapter);

            }
        };
        lvClubAlbum.setAdapter(adapterClubAlbum);
    }
    /**
     * Builds fresh copies of the day's resume records with the stop flag cleared, keeping success
     * and total counts, club, date and path, and hands them to the handler as message 1; a null
     * day or an empty record list sends nothing.
     */
    private void startContinueUpload(DailyClubAlbum dailyClubAlbum){
        List<UploadBean> uploadBeanList=new ArrayList<UploadBean>();
        if(dailyClubAlbum!=null&& !CollectionUtils.isEmpty(dailyClubAlbum.getUploadBeanList())){
            for(UploadBean uploadBean:dailyClubAlbum.getUploadBeanList()){
                UploadBean temp_uploadBean=new UploadBean();
                temp_uploadBean.setSuccessNum(uploadBean.getSuccessNum());
                temp_uploadBean.setTotalNum(uploadBean.getTotalNum());
                temp_uploadBean.setClubId(uploadBean.getClubId());
                temp_uploadBean.setStop(false);
                temp_uploadBean.setDate(uploadBean.getDate());
                temp_uploadBean.setPath(uploadBean.getPath());
                uploadBeanList.add(temp_uploadBean);
            }
            Message msg = handler.obtainMessage();
            msg.obj = uploadBeanList;
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 1 and 2 added here must match the cases in onContextItemSelected.
        menu.setHeaderTitle("上传图片");
        menu.add(0, 1, 0, "拍照上传");
        menu.add(0, 2, 0, "本地上传");
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The object name is "family/" followed by a random UUID with its dashes removed,
                // 32 hex characters, and the path places it under the cache directory with a .jpg
                // suffix, so each capture writes to a new file.
                uploadObject = "family/" + UUID.randomUUID().toString().replace("-", "");
                uploadFilePath = FamilyApplication.CACHE_DIR + File.separator + uploadObject + ".jpg";
                // The camera writes the full picture to this file URI; onActivityResult reads it
                // back through uploadFilePath.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(uploadFilePath)));
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(intent, RequestCode.PHOTO_UPLOAD);
                break;
            case 2:
                // Local upload is handed to another screen together with the club id; no result is
                // awaited here.
                Intent localUploadIntent = new Intent(this, LocalAlbumUploadActivity.class);
                localUploadIntent.putExtra("clubId", clubId);
                startActivity(localUploadIntent);
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RequestCode.PHOTO_UPLOAD:
                Log.e(TAG, "onActivityResult:PHOTO_UPLOAD" + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    Log.e(TAG, "uploadFilePath:" + uploadFilePath);
                    File file = new File(uploadFilePath);
                    // The rotation degree is read from the original file before it is overwritten,
                    // so this call must stay ahead of saveBitmap.
                    int degree = BitmapHelper.readPictureDegree(uploadFilePath);
                    try {
                        // The bitmap is decoded through BitmapHelper with 480 and 800 as
                        // arguments, rotated only for a positive degree, and saved back over the
                        // same path.
                        Bitmap bitmap = BitmapHelper.compressBitmap(new FileInputStream(new File(uploadFilePath)), 480, 800);
                        if (degree > 0) {
                            bitmap = BitmapHelper.rotate(bitmap, degree);
                        }
                        FileUtils.saveBitmap(bitmap, uploadFilePath);
                        // The next screen takes a list of paths, so the single photo is wrapped in
                        // a one-element list.
                        List<String> pathList = new ArrayList<String>();
                        pathList.add(uploadFilePath);
                        Intent pictureintent = new Intent(this, UploadAlbumSecondActivity.class);
                        pictureintent.putExtra("paths", (Serializable) pathList);
                        pictureintent.putExtra("clubId", clubId);
                        startActivity(pictureintent);
                    } catch (FileNotFoundException e) {
                        // If the file cannot be opened, the error is logged and no upload screen
                        // is started.
                        Log.e(TAG, "Can not find file:" + file.getAbsolutePath(), e);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.ivOperator:
                ivSelect.showContextMenu();
                break;
            case R.id.llCancle:
                dialogNetWork.dismiss();
                break;
            case R.id.llSave:
                dialogNetWork.dismiss();
                // Saving in the dialog resumes the day stored in curDailyClubAlbum even though the
                // device is not on Wi-Fi.
                startContinueUpload(curDailyClubAlbum);
                break;
        }
    }

    /**
     *  查询社团相册列表
     */
    private void queryClubAlbumList() {
        String requestUrl = String.format("https://family.example:21410/v1/teach/club/moment?clubId=%s", clubId);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query clubAlbum list result:" + jsonObj.toString());
                boolean resultStatus;
                String result;
                String errorMessage;
                // All three keys must be present; if any is missing the response is treated as a
                // server error and nothing is refreshed.
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(ClubAlbumMainActivity.this, "服务器异常");
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(ClubAlbumMainActivity.this, errorMessage);
                } else {
                    // An empty resultData keeps the current list, while a parse that yields
                    // nothing replaces it with an empty list rather than leaving null.
                    if (!StringUtils.isEmpty(result)) {
                        listClubAlbum = JsonUtils.json2list(result, ClubAlbum.class);
                        if (CollectionUtils.isEmpty(listClubAlbum)) {
                            listClubAlbum = new ArrayList<ClubAlbum>();
                        }
                    }
                    // refreshUI runs even when resultData is empty, so persisted uploads still
                    // appear.
                    refreshUI();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, "Query org list falied.", e);
                CommonUtils.showToast(ClubAlbumMainActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * 刷新相册
     */
    private void refreshUI() {
       Log.e(TAG,"refreshUI:-------------");
        List<UploadBean> uploadBeanList = PreferenceManager.getInstance().getList("uploadBeanList", UploadBean.class);
            if (!CollectionUtils.isEmpty(uploadBeanList)) {
                Log.e(TAG,"refreshUI uploadBeanList"+uploadBeanList.size());
            List<ClubAlbum> temp_listClubAlbum = listClubAlbum;
            String date = uploadBeanList.get(0).getDate();
            DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "yyyy", date);
            if (temp_listClubAlbum != null) {
                // Records for other clubs are skipped; hasAlbumData is reset per record, so each
                // record is matched on its own.
                for (UploadBean uploadBean : uploadBeanList) {
                    if (uploadBean.getClubId() == clubId) {
                            boolean hasAlbumData = false;
                            Log.e(TAG,"uploadBean.getClubId()==clubId"+clubId);
                        for (int i = 0; i < temp_listClubAlbum.size(); i++) {
                            boolean hasDailyData = false;
                            // Years are compared as the four-digit year text produced from the
                            // record's yyyy-MM-dd date.
                            if (DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "yyyy", uploadBean.getDate()).equals(temp_listClubAlbum.get(i).getYear())) {
                                hasAlbumData = true;
                                for (int j = 0; j < temp_listClubAlbum.get(i).getDailyPictures().size(); j++) {
                                    DailyClubAlbum dailyClubAlbum = temp_listClubAlbum.get(i).getDailyPictures().get(j);
                                    if (uploadBean.getDate().equals(dailyClubAlbum.getDate())) {
                                        hasDailyData = true;
                                        Log.e(TAG,"uploadBean:-----getDate--------"+uploadBean.getDate());
                                        // A stopped record turns the day into a stopped day with
                                        // success reset to 0 and one resume record per stored
                                        // path, so totalNum equals the path count; for example 4
                                        // paths give totalNum 4 and a visible Continue button.
                                        if(uploadBean.isStop()){
                                            Log.e(TAG,"uploadBean:-----isStop--------"+uploadBean.isStop());
                                            dailyClubAlbum.setIsStop(true);
                                            dailyClubAlbum.setSuccessNum(0);
                                            List<UploadBean> beanList=new ArrayList<UploadBean>();
                                            for(String path:uploadBean.getPathList()){
                                               UploadBean temp_uploadBean=new UploadBean();
                                               temp_uploadBean.setClubId(clubId);
                                                temp_uploadBean.setDate(dailyClubAlbum.getDate());
                                                temp_uploadBean.setPath(path);
                                                beanList.add(temp_uploadBean);
                                            }
                                            dailyClubAlbum.setUploadBeanList(beanList);
                                            dailyClubAlbum.setTotalNum(beanList.size());

                                        }else{
                                            Log.e(TAG,"uploadBean:-----isStop--------"+uploadBean.isStop());
                                            // A running record copies its success and total counts
                                            // onto the day, which makes the tile show progress at
                                            // the next bind.
                                            dailyClubAlbum.setSuccessNum(uploadBean.getSuccessNum());
                                            dailyClubAlbum.setTotalNum(uploadBean.getTotalNum());
                                            dailyClubAlbum.setIsStop(false);
                                        }
                                        listClubAlbum.get(i).getDailyPictures().remove(j);
                                        listClubAlbum.get(i).getDailyPictures().add(j, dailyClubAlbum);
                                    }
                                }
                                // The placeholder day uses the local paths as picture URLs, a
                                // count of 0, and one resume record per path.
                                if (!hasDailyData) {
                                    DailyClubAlbum temp_dailyClubAlbum=new DailyClubAlbum();
                                    temp_dailyClubAlbum.setTotalNum(uploadBean.getTotalNum());
                                    temp_dailyClubAlbum.setSuccessNum(0);
                                    temp_dailyClubAlbum.setCount(0);
                                    temp_dailyClubAlbum.setIsStop(uploadBean.isStop());
                                    temp_dailyClubAlbum.setDate(uploadBean.getDate());
                                    List<ClubPicture> clubPictures=new ArrayList<ClubPicture>();
                                    for(String path:uploadBean.getPathList()){
                                        ClubPicture clubPicture=new ClubPicture();
                                        clubPicture.setPictureUrl(path);
                                        clubPictures.add(clubPicture);
                                    }
                                    temp_dailyClubAlbum.setPictures(clubPictures);
                                    List<UploadBean> beanList=new ArrayList<UploadBean>();
                                    for(String path:uploadBean.getPathList()){
                                        UploadBean temp_uploadBean=new UploadBean();
                                        temp_uploadBean.setClubId(clubId);
                                        temp_uploadBean.setDate(uploadBean.getDate());
                                        temp_uploadBean.setPath(path);
                                        beanList.add(temp_uploadBean);
                                    }
                                    temp_dailyClubAlbum.setUploadBeanList(beanList);
                                    listClubAlbum.get(i).getDailyPictures().add(temp_dailyClubAlbum);
                                    // The comparator returns 1 when the left date is earlier, so
                                    // later days are placed first.
                                    Collections.sort(listClubAlbum.get(i).getDailyPictures(),new Comparator<DailyClubAlbum>(){
                                        @Override
                                        public int compare(DailyClubAlbum lhs, DailyClubAlbum rhs) {
                                            Date dateOne= DateTimeUtils.getInstance().StringToDate(lhs.getDate(), "yyyy-MM-dd");
                                            Date dateTwo= DateTimeUtils.getInstance().StringToDate(rhs.getDate(), "yyyy-MM-dd");
                                            return (dateOne != null && dateTwo != null) && (dateOne.before(dateTwo)) ? 1 : -1;                                        }
                                    });

                                }
                            }
                        }
                        // New year groups are appended at the end of the list and are not sorted.
                        if (!hasAlbumData) {
                            ClubAlbum clubAlbum = new ClubAlbum();
                            String time = DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "yyyy", uploadBean.getDate());
                            clubAlbum.setYear(time);
                            DailyClubAlbum dailyClubAlbum = new DailyClubAlbum();
                            dailyClubAlbum.setDate(uploadBean.getDate());
                            List<UploadBean> beanList=new ArrayList<UploadBean>();
                            for(String path:uploadBean.getPathList()){
                                UploadBean temp_uploadBean=new UploadBean();
                                temp_uploadBean.setClubId(clubId);
                                temp_uploadBean.setDate(uploadBean.getDate());
                                temp_uploadBean.setPath(path);
                                beanList.add(temp_uploadBean);
                            }
                            dailyClubAlbum.setUploadBeanList(beanList);
                            List<ClubPicture> clubPictures = new ArrayList<ClubPicture>();
                            for(String path:uploadBean.getPathList()){
                                ClubPicture clubPicture = new ClubPicture();
                                clubPicture.setPictureUrl(path);
                                clubPictures.add(clubPicture);
                            }
                            dailyClubAlbum.setPictures(clubPictures);
                            dailyClubAlbum.setSuccessNum(0);
                            dailyClubAlbum.setTotalNum(clubPictures.size());
                            dailyClubAlbum.setCount(0);
                            dailyClubAlbum.setIsStop(uploadBean.isStop());
                            List<DailyClubAlbum> dailyClubAlbums = new ArrayList<DailyClubAlbum>();
                            dailyClubAlbums.add(dailyClubAlbum);
                            clubAlbum.setDailyPictures(dailyClubAlbums);
                            if (listClubAlbum == null) {
                                listClubAlbum = new ArrayList<ClubAlbum>();
                            }
                            listClubAlbum.add(clubAlbum);
                        }
                    }
                }
            }
        }
            // The adapter is refreshed even when there are no persisted records.
            adapterClubAlbum.setData(listClubAlbum);
            adapterClubAlbum.notifyDataSetChanged();
    }

    /**
     * 相册上传的动态显示
     */
    private void UploadUI(List<UploadBean> listUploadBean) {
        Log.e(TAG, "listUploadBean-----------------");
        boolean hasDailyPicture = false;
        boolean hasAlbum = false;
        String year = null;
        String date = null;
        List<ClubPicture> clubPictures = null;
        List<ClubAlbum> temp_listClubAlbum = listClubAlbum;
        if (!CollectionUtils.isEmpty(listUploadBean)) {
            // The year is derived from the first record's date, and each record's path becomes a
            // ClubPicture.
            date = listUploadBean.get(0).getDate();
            year = DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd", "yyyy", date);
            clubPictures = new ArrayList<ClubPicture>();
            for (UploadBean uploadBean : listUploadBean) {
                ClubPicture clubPicture = new ClubPicture();
                clubPicture.setPictureUrl(uploadBean.getPath());
                clubPictures.add(clubPicture);
            }
        }
        if (!CollectionUtils.isEmpty(temp_listClubAlbum)) {
            for (int i = 0; i < temp_listClubAlbum.size(); i++) {
                if (year.equals(temp_listClubAlbum.get(i).getYear())) {
                    hasAlbum = true;
                    for (int j = 0; j < temp_listClubAlbum.get(i).getDailyPictures().size(); j++) {
                        if (date.equals(temp_listClubAlbum.get(i).getDailyPictures().get(j).getDate())) {
                            hasDailyPicture = true;
                            DailyClubAlbum dailyClubAlbum = temp_listClubAlbum.get(i).getDailyPictures().get(j);
                            // An existing day keeps its server pictures but records their count as
                            // historyNum, then restarts at 0 of the new batch size.
                            dailyClubAlbum.setHistoryNum(temp_listClubAlbum.get(i).getDailyPictures().get(j).getPictures().size());
                            dailyClubAlbum.setSuccessNum(0);
                            dailyClubAlbum.setIsStop(false);
                            dailyClubAlbum.setDate(date);
                            dailyClubAlbum.setTotalNum(clubPictures.size());
                            listClubAlbum.get(i).getDailyPictures().remove(j);
                            listClubAlbum.get(i).getDailyPictures().add(j, dailyClubAlbum);
                        }
                    }
                    // A missing day in a matching year gets a new tile whose pictures are the
                    // local paths, then that year's days are re-sorted latest first.
                    if (!hasDailyPicture) {
                        DailyClubAlbum dailyClubAlbum = new DailyClubAlbum();
                        dailyClubAlbum.setTotalNum(clubPictures.size());
                        dailyClubAlbum.setSuccessNum(0);
                        dailyClubAlbum.setCount(0);
                        dailyClubAlbum.setIsStop(false);
                        dailyClubAlbum.setDate(date);
                        dailyClubAlbum.setPictures(clubPictures);
                        listClubAlbum.get(i).getDailyPictures().add(dailyClubAlbum);
                        Collections.sort(listClubAlbum.get(i).getDailyPictures(),new Comparator<DailyClubAlbum>(){
                            @Override
                            public int compare(DailyClubAlbum lhs, DailyClubAlbum rhs) {
                                Date dateOne= DateTimeUtils.getInstance().StringToDate(lhs.getDate(), "yyyy-MM-dd");
                                Date dateTwo= DateTimeUtils.getInstance().StringToDate(rhs.getDate(), "yyyy-MM-dd");
                                return (dateOne != null && dateTwo != null) && (dateOne.before(dateTwo)) ? 1 : -1;                                    }
                        });
                    }
                }
            }
        }
        // When no year matches, including when the list is empty, a new year group holding the
        // single day is appended.
        if (!hasAlbum) {
            ClubAlbum clubAlbum = new ClubAlbum();
            clubAlbum.setYear(year);
            DailyClubAlbum dailyClubAlbum = new DailyClubAlbum();
            dailyClubAlbum.setDate(date);
            dailyClubAlbum.setPictures(clubPictures);
            dailyClubAlbum.setSuccessNum(0);
            dailyClubAlbum.setTotalNum(clubPictures.size());
            dailyClubAlbum.setCount(0);
            dailyClubAlbum.setIsStop(false);
            List<DailyClubAlbum> dailyClubAlbums = new ArrayList<DailyClubAlbum>();
            dailyClubAlbums.add(dailyClubAlbum);
            clubAlbum.setDailyPictures(dailyClubAlbums);
            if (listClubAlbum == null) {
                listClubAlbum = new ArrayList<ClubAlbum>();
            }
            listClubAlbum.add(clubAlbum);
            Log.e(TAG, "add(clubAlbum)11111111111111111111" + listClubAlbum.size());
        }
        if (!CollectionUtils.isEmpty(listClubAlbum)) {
            adapterClubAlbum.setData(listClubAlbum);
            adapterClubAlbum.notifyDataSetChanged();
            Log.e(TAG, "add(clubAlbum)2222222222222");
        }
    }

    /**
     * 相册上传进度的动态显示
     */
    private void uploadProgrss(int size, int totalSize, String date, boolean isStop,UploadBean uploadBean) {
        List<ClubAlbum> temp_listClubAlbum = listClubAlbum;
        if (!CollectionUtils.isEmpty(temp_listClubAlbum)) {
            for (int i = 0; i < temp_listClubAlbum.size(); i++) {
                for (int j = 0; j < temp_listClubAlbum.get(i).getDailyPictures().size(); j++) {
                    if (date.equals(temp_listClubAlbum.get(i).getDailyPictures().get(j).getDate())) {
                        DailyClubAlbum dailyClubAlbum = temp_listClubAlbum.get(i).getDailyPictures().get(j);
                        dailyClubAlbum.setHistoryNum(temp_listClubAlbum.get(i).getDailyPictures().get(j).getPictures().size());
                        // For example size 2 and totalSize 6 show "2/6" on the tile at the next
                        // bind.
                        dailyClubAlbum.setSuccessNum(size);
                        dailyClubAlbum.setDate(date);
                        dailyClubAlbum.setTotalNum(totalSize);
                        dailyClubAlbum.setIsStop(isStop);
                        // A stopped upload keeps one resume record per path from the broadcast's
                        // UploadBean so Continue can restart it; without a bean or with no paths
                        // the resume list is left as it was.
                        if(isStop) {
                            List<UploadBean> beanList=new ArrayList<UploadBean>();
                            if(uploadBean!=null){
                                List<String> stringList=uploadBean.getPathList();
                                if(!CollectionUtils.isEmpty(stringList)){
                                    for(String path:stringList){
                                        UploadBean newUploadBean=new UploadBean();
                                        newUploadBean.setClubId(clubId);
                                        newUploadBean.setDate(uploadBean.getDate());
                                        newUploadBean.setPath(path);
                                        dailyClubAlbum.setSuccessNum(size);
                                        dailyClubAlbum.setTotalNum(totalSize);
                                        beanList.add(newUploadBean);
                                    }
                                    dailyClubAlbum.setUploadBeanList(beanList);
                                }
                            }
                        }
                        listClubAlbum.get(i).getDailyPictures().remove(j);
                        listClubAlbum.get(i).getDailyPictures().add(j, dailyClubAlbum);
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(listClubAlbum)) {
            adapterClubAlbum.setData(listClubAlbum);
            adapterClubAlbum.notifyDataSetChanged();
        }
        // A stop also triggers a fresh album query, so the list is rebuilt from the server and the
        // persisted records.
        if (isStop) {
            queryClubAlbumList();
        }
        // Notifies the club main screen's handler with message 1 after each progress update.
        ClubMainFragment.handler.sendEmptyMessage(1);
    }


    /**
     * Receives upload broadcasts; "update" and "stop" carry the same extras and both go to
     * uploadProgrss, while "finish" is only logged.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                case "update":
                    // Missing extras default to counts of 0 and a not-stopped state.
                    int size = intent.getIntExtra("size", 0);
                    boolean isStop = intent.getBooleanExtra("isStop", false);
                    int totalSize = intent.getIntExtra("totalSize", 0);
                    String date = intent.getStringExtra("date");
                    UploadBean uploadBean=(UploadBean)intent.getSerializableExtra("uploadBean");
                    uploadProgrss(size, totalSize, date, isStop,uploadBean);
                    break;
                case "finish":
                    Log.e(TAG, "OnReceive FINISH ");

                    break;
                case "stop":
                    Log.e(TAG, "OnReceive FAIL");
                    int size_temp = intent.getIntExtra("size", 0);
                    boolean isStop_temp = intent.getBooleanExtra("isStop", false);
                    int totalSize_temp = intent.getIntExtra("totalSize", 0);
                    String date_temp = intent.getStringExtra("date");
                    UploadBean uploadBean_temp=(UploadBean)intent.getSerializableExtra("uploadBean");
                    uploadProgrss(size_temp, totalSize_temp, date_temp, isStop_temp,uploadBean_temp);
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update");
        intentFilter.addAction("stop");
        intentFilter.addAction("finish");
        registerReceiver(uploadReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(uploadReceiver);
    }
}
