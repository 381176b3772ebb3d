/*
 * Uploads a list of local photos one by one to object storage with the OSS resumable upload API,
 * on an AsyncTask background thread, and posts each resulting picture URL to a club moment
 * endpoint through Volley. Progress and stop states go out as "update" and "stop" broadcasts sent
 * through the owning Service. A persisted "uploadBeanList" in PreferenceManager tracks, per club
 * id and date, how far each batch got. doInBackground blocks on each OSS task, and the completion
 * callbacks set shared fields (uploadSuccess, retryNum, isError) that the loop then reads to
 * retry, continue or stop. A receiver registered in the constructor handles "networkChange"
 * broadcasts and is unregistered in onPostExecute or onCancelled.
 */
package com.veldavio.familyforteacher.ui.club.album;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.bean.UploadBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask extends AsyncTask<String, Integer, Long> {

    private static final String TAG = UploadTask.class.getSimpleName();
    /**
     * Working copy of the persisted list; each writer rereads it from PreferenceManager, edits
     * entries matching a club id and date, and writes the whole list back.
     */
    private List<UploadBean> uploadBeanList;
    /**
     * Files to upload, in order; the constructor replaces null with an empty list.
     */
    private List<UploadBean> uploadPaths = new ArrayList<>();
    /**
     * Successful uploads in the current run, reset at the start of doInBackground; gives the
     * broadcast progress and the remaining count (files minus successes).
     */
    private int uploadSuccess = 0;
    /**
     * Failures of the current file; a nonzero value after an attempt makes the loop repeat the
     * same index, and success resets it to 0.
     */
    private int retryNum = 0;
    private UploadBean curUploadBean;
    /**
     * Set when a failure ends the batch; the loop breaks on it after the task finishes.
     */
    private boolean isError = false;
    private RequestQueue requestQueue;
    private String accessToken;
    /**
     * OSS task for the file in flight; the receiver, onFailure and update() all cancel it.
     */
    public OSSAsyncTask resumableTask;
    private Service service;
    private Intent intent;
    private int threadNum;
    /**
     * Static, so shared by every UploadTask instance; holds tasks that have not completed, so the
     * static cancle() can reach them.
     */
    private static List<OSSAsyncTask> uploadTaskList;
    /**
     * Object key of the current file, a UUID with its hyphens removed (32 hex characters);
     * onSuccess builds the picture URL from it, and it is not replaced until the blocking wait for
     * that task returns.
     */
    private String uploadObject;
    private BroadcastReceiver netWorkReceiver = new BroadcastReceiver() {

        /**
         * On network change, stops the current upload after a short delay.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "networkChange":
                    // The check runs 5000 ms later on the Handler of the receiving thread, and
                    // acts only if the network is available again and an upload has started.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (FamilyApplication.hasNetwork && curUploadBean != null){
                                Intent intent = new Intent();
                                intent.setAction("stop");
                                intent.putExtra("size", 0);
                                // Remaining files, e.g. 10 files with 4 done sends 6.
                                intent.putExtra("totalSize",uploadPaths.size() - uploadSuccess);
                                intent.putExtra("date", curUploadBean.getDate());
                                intent.putExtra("isStop", true);
                                intent.putExtra("uploadBean", curUploadBean);
                                service.sendBroadcast(intent);
                                // cancel(true) marks the AsyncTask cancelled, so the loop returns
                                // at its next isCancelled check and onCancelled then runs
                                // update().
                                resumableTask.cancel();
                                UploadTask.this.cancel(true);// 后面的也不再上传

                                // Matching entries are flagged stopped with both counts zeroed
                                // before the list is saved.
                                uploadBeanList = PreferenceManager.getInstance().getList("uploadBeanList", UploadBean.class);
                                if (!CollectionUtils.isEmpty(uploadBeanList)) {
                                    List<UploadBean> temp_uploadBeanList = uploadBeanList;
                                    for (int i = 0; i < temp_uploadBeanList.size(); i++) {
                                        UploadBean temp_uploadBean = temp_uploadBeanList.get(i);
                                        if (temp_uploadBean.getClubId() == curUploadBean.getClubId() && temp_uploadBean.getDate().equals(curUploadBean.getDate())) {
                                            uploadBeanList.get(i).setStop(true);
                                            uploadBeanList.get(i).setSuccessNum(0);
                                            uploadBeanList.get(i).setTotalNum(0);
                                        }
                                    }
                                }
                                PreferenceManager.getInstance().put("uploadBeanList", uploadBeanList);
                            }
                        }
                    }, 5000);

            }
        }
    };

    /**
     * Stores the files and service, creates a Volley queue on the application context, and
     * registers the network receiver; each task object must be executed once so one of the two
     * unregister paths runs.
     */
    public UploadTask(List<UploadBean> uploadPaths, Service service) {
        this.uploadPaths = uploadPaths;
        this.service = service;
        if (uploadPaths == null) {
            this.uploadPaths = new ArrayList<>();
        }
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(service.getApplicationContext());
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("networkChange");
        service.registerReceiver(netWorkReceiver,intentFilter);
    }

    /**
     * Runs the uploads strictly in sequence and always returns null, so onPostExecute receives
     * null.
     */
    @Override
    protected Long doInBackground(String... params) {
        Log.e(TAG, "doInBackground---------------------");
        // A task cancelled before it starts only cancels any OSS task and clears the global upload
        // flag.
        if (!isCancelled()) {
            FamilyApplication.isUploadAlbum = true;
            uploadSuccess = 0;
            retryNum = 0;
            // Read once per run; postPicture sends it as the accessToken header.
            accessToken = PreferenceManager.getInstance().getString("accessToken", "");

            if (uploadTaskList == null) {
                uploadTaskList = new ArrayList<>();
            }
            for (int k = 0; k < uploadPaths.size(); k++) {
                final UploadBean uploadBean = uploadPaths.get(k);
                // Cancellation is seen only here, between files, or when the wait below ends
                // early.
                if (isCancelled()) {
                    if (resumableTask != null) {
                        resumableTask.cancel();
                    }
                    FamilyApplication.isUploadAlbum = false;
                    return null;
                }
                FamilyApplication.isUploadAlbum = true;
                // Resumable uploads keep their checkpoint records in this external-storage folder
                // so an interrupted file can continue from its recorded point.
                String recordDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/oss_record/";
                // A fresh key is drawn on each pass, so a retried file is uploaded under a new
                // key.
                uploadObject = UUID.randomUUID().toString().replace("-", "");
                File recordDir = new File(recordDirectory);
                curUploadBean = uploadBean;
                // 要保证目录存在，如果不存在则主动创建
                if (!recordDir.exists()) {
                    recordDir.mkdirs();
                }
                // 创建断点上传请求，参数中给出断点记录文件的保存位置，需是一个文件夹的绝对路径
                ResumableUploadRequest request = new ResumableUploadRequest("sample-bucket", uploadObject, uploadBean.getPath(), recordDirectory);
                // 设置上传过程回调
                request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
                    @Override
                    public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                        Log.e("resumableUpload", "currentSize: " + currentSize + " totalSize: " + totalSize);
                    }
                });
                // Callbacks run on an OSS thread, not this one; the loop reads the fields they set
                // after waitUntilFinished returns.
                resumableTask = FamilyApplication.oss.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                    @Override
                    public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                        Log.e("Success", result.getStatusCode() + "onSuccess");
                        retryNum = 0;
                        isError = false;
                        uploadSuccess++;
                        intent = new Intent();
                        intent.setAction("update");
                        // "size" is the success count so far and "totalSize" the full batch, e.g.
                        // 3 of 8.
                        intent.putExtra("size", uploadSuccess);
                        intent.putExtra("totalSize", uploadPaths.size());
                        intent.putExtra("date", uploadBean.getDate());
                        intent.putExtra("isStop", false);
                        intent.putExtra("uploadBean", uploadBean);
                        service.sendBroadcast(intent);
                        // The public URL is the image host plus the object key just uploaded.
                        String pictureUrl = "http://sample-bucket.img.example/" + uploadObject;
                        // The POST is queued asynchronously; its outcome does not change the
                        // counters or the persisted list.
                        postPicture(uploadBean, pictureUrl);
                        // The matching entry drops this path and stores the success count; once
                        // successNum equals totalNum or no paths remain, e.g. totalNum 5 reached
                        // at the fifth success, the entry is removed.
                        uploadBeanList = PreferenceManager.getInstance().getList("uploadBeanList", UploadBean.class);
                        if (!CollectionUtils.isEmpty(uploadBeanList)) {
                            List<UploadBean> temp_uploadBeanList = uploadBeanList;
                            for (int i = 0; i < temp_uploadBeanList.size(); i++) {
                                UploadBean temp_uploadBean = temp_uploadBeanList.get(i);
                                if (temp_uploadBean.getClubId() == uploadBean.getClubId() && temp_uploadBean.getDate().equals(uploadBean.getDate())) {
                                    if (temp_uploadBean.getPathList().contains(uploadBean.getPath())) {
                                        uploadBeanList.get(i).getPathList().remove(uploadBean.getPath());
                                        uploadBeanList.get(i).setSuccessNum(uploadSuccess);
                                    }
                                    if (uploadBeanList.get(i).getSuccessNum() == uploadBeanList.get(i).getTotalNum() || CollectionUtils.isEmpty(temp_uploadBean.getPathList())) {
                                        uploadBeanList.remove(i);
                                    }
                                }
                            }
                        }
                        PreferenceManager.getInstance().put("uploadBeanList", uploadBeanList);
                    }

                    @Override
                    public void onFailure(ResumableUploadRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        Log.e(TAG, "onFailure------------" + retryNum);
                        // With network the third failure of a file stops the batch, e.g. retryNum
                        // 1 and 2 retry and 3 stops; without network the first failure stops it.
                        retryNum++;
                        if (FamilyApplication.hasNetwork) {
                            if (retryNum == 3) {
                                isError = true;
                            }
                        } else {
                            isError = true;
                        }
                        // On stop, the remaining count is broadcast, the task cancelled and
                        // update() records the stop in the persisted list.
                        if (isError) {
                            intent = new Intent();
                            intent.setAction("stop");
                            intent.putExtra("size", 0);
                            intent.putExtra("totalSize", uploadPaths.size() - uploadSuccess);
                            intent.putExtra("date", uploadBean.getDate());
                            intent.putExtra("isStop", true);
                            intent.putExtra("uploadBean", uploadBean);
                            service.sendBroadcast(intent);
                            resumableTask.cancel();
                            update();

                        }
                        if (clientExcepion != null) {
                            // 本地异常如网络异常等
                            clientExcepion.printStackTrace();
                        }
                        if (serviceException != null) {
                            // 服务异常
                            Log.e("ErrorCode", serviceException.getErrorCode());
                            Log.e("RequestId", serviceException.getRequestId());
                            Log.e("HostId", serviceException.getHostId());
                            Log.e("RawMessage", serviceException.getRawMessage());
                            Log.e("Message", serviceException.getMessage());
                        }
                    }
                });
                // Tracked before blocking so cancle() can cancel it from another thread while this
                // thread waits.
                uploadTaskList.add(resumableTask);
                // Blocks the background thread until this file ends, which keeps uploads one at a
                // time and lets the fields set by the callbacks be read below.
                resumableTask.waitUntilFinished();
                if (resumableTask.isCompleted()) {// 上传完了的不用再取消
                    uploadTaskList.remove(resumableTask);
                }
                if (isError) {// 已广播停止,后面的不再上传
                    break;
                }
                if (retryNum > 0) {// 失败未满三次,重传这一张
                    // The decrement cancels the loop increment, e.g. k=2 with retryNum 1 becomes 1
                    // and then 2 again.
                    k--;
                }
            }
            return null;
        } else {
            if (resumableTask != null) {
                resumableTask.cancel();
            }
            FamilyApplication.isUploadAlbum = false;
            return null;
        }
    }

    /**
     * Runs on the main thread after cancel(true) instead of onPostExecute; removes the receiver
     * and persists the stop state.
     */
    @Override
    protected void onCancelled(Long aLong) {
        super.onCancelled(aLong);
        service.unregisterReceiver(netWorkReceiver);
        update();

    }

    /**
     * Marks the persisted entry for the current club and date as stopped, copying the bean's own
     * successNum and totalNum, and cancels the OSS task; when nothing has started it uses the
     * first file, so uploadPaths must then be non-empty or get(0) throws.
     */
    private void update() {
        UploadBean stopUploadBean = curUploadBean != null ? curUploadBean : uploadPaths.get(0);// 还没开始上传就取消时,停下的是要上传的这一天
        uploadBeanList = PreferenceManager.getInstance().getList("uploadBeanList", UploadBean.class);
        if (!CollectionUtils.isEmpty(uploadBeanList)) {
            List<UploadBean> temp_uploadBeanList = uploadBeanList;
            for (int i = 0; i < temp_uploadBeanList.size(); i++) {
                UploadBean temp_uploadBean = temp_uploadBeanList.get(i);
                if (temp_uploadBean.getClubId() == stopUploadBean.getClubId() && temp_uploadBean.getDate().equals(stopUploadBean.getDate())) {
                    uploadBeanList.get(i).setStop(true);
                    uploadBeanList.get(i).setSuccessNum(stopUploadBean.getSuccessNum());
                    uploadBeanList.get(i).setTotalNum(stopUploadBean.getTotalNum());
                    if (resumableTask != null) {
                        resumableTask.cancel();
                    }
                }
            }
        }
        PreferenceManager.getInstance().put("uploadBeanList", uploadBeanList);
    }

    /**
     * Cancels every OSS task still in the shared list, across all instances; it neither removes
     * them from the list nor cancels the AsyncTask itself.
     */
    public static void cancle() {
        Log.e(TAG, "cancle uploadTaskList");
        List<OSSAsyncTask> temp_uploadTaskList = uploadTaskList;
        if (!CollectionUtils.isEmpty(temp_uploadTaskList)) {
            for (int i = 0; i < temp_uploadTaskList.size(); i++) {
                OSSAsyncTask ossAsyncTask = temp_uploadTaskList.get(i);
                ossAsyncTask.cancel();
                Log.e(TAG, "ossAsyncTask.cancel()");
            }
        }
    }

    /**
     * AsyncTask calls exactly one of onPostExecute and onCancelled, so the receiver is
     * unregistered once either way.
     */
    @Override
    protected void onPostExecute(Long aLong) {
        super.onPostExecute(aLong);
        service.unregisterReceiver(netWorkReceiver);
    }

    public List<UploadBean> getUploadPaths() {
        return uploadPaths;
    }

    /**
     * Unlike the constructor, this stores null as given.
     */
    public void setUploadPaths(List<UploadBean> uploadPaths) {
        this.uploadPaths = uploadPaths;
    }

    /**
     * Sends {clubId, actDate, pictures:[url]} as a JSON POST; the one-element list becomes a JSON
     * array, and failures only show a toast without affecting the upload loop.
     */
    private void postPicture(UploadBean uploadBean, String pictureUrl) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("clubId", uploadBean.getClubId());
        paramsMap.put("actDate", uploadBean.getDate());
        List<String> list = new ArrayList<>();
        list.add(pictureUrl);
        paramsMap.put("pictures", list);
        JSONObject jsonObj = new JSONObject(paramsMap);

        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.POST, "https://api.example:21410/v1/teach/club/moment/add", jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString and getBoolean throw when a key is missing, so a reply
                            // lacking any of the four fields goes to the catch even when
                            // resultStatus is true.
                            String errorCode = response.getString("errorCode");
                            boolean resultStatus = response.getBoolean("resultStatus");
                            String resultData = response.getString("resultData");
                            String errorMessage = response.getString("errorMessage");

                            // Volley delivers responses on the main thread, so the toast can be
                            // shown here directly.
                            if (!resultStatus) {
                                CommonUtils.showToast(service.getApplicationContext(), errorMessage);
                            }

                        } catch (JSONException e) {
                            Log.e(TAG, "publish announce failed.", e);
                            CommonUtils.showToast(service.getApplicationContext(), "服务器异常");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, "pushish announce failed.", e);
                CommonUtils.showToast(service.getApplicationContext(), "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        //发送一个POST请求给服务器
        requestQueue.add(request);
    }


}
