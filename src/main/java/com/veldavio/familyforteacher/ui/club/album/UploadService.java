/*
 * Runs photo uploads in the background. Each start intent carries a list of UploadBean under the
 * extra "uploadBean", which is wrapped in an UploadTask and executed on a shared three-thread
 * pool. An empty list is rebroadcast with the action "fail" instead. Tasks are kept in a static
 * list so that the static pause can cancel them all.
 */
package com.veldavio.familyforteacher.ui.club.album;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.familyforteacher.bean.UploadBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UploadService extends Service {
    public final static String TAG = UploadService.class.getSimpleName();

    private static UploadTask uploadTask;
    private static final int THREAD_POOL_SIZE = 3;
    /**
     * Shared by every service instance, so at most three upload tasks run at once and the rest
     * wait in the pool's queue.
     */
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(THREAD_POOL_SIZE);// 固定数量,每次上传任务

    private int threadNum = THREAD_POOL_SIZE;
    private static List<UploadTask> tasks = new ArrayList<UploadTask>();// 定义个UploadTask的队列
    private List<UploadBean> uploadPaths = new ArrayList<UploadBean>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "start IBinder");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand-----------------");
        if(intent != null) {
            this.uploadPaths = (List<UploadBean>) intent.getSerializableExtra("uploadBean");
            if (CollectionUtils.isEmpty(uploadPaths)) {
                intent.setAction("fail");// 如果为空,是否是出错了,
                // Clearing the component lets the intent go out as a broadcast to any receiver
                // registered for "fail".
                intent.setComponent(null);// 广播给接收者,而不是这个服务
                sendBroadcast(intent);
            } else {
                // The newest task is kept in uploadTask so that addUploadTask can extend its list.
                uploadTask = new UploadTask(uploadPaths, this);
                tasks.add(uploadTask);
                uploadTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // 停止当前上传任务
    public static void pause() {
        for (UploadTask task : tasks) {
            if (task.getStatus() == AsyncTask.Status.RUNNING || !task.isCancelled()) {
                // Cancels with interruption allowed. The list and the current task are then
                // cleared, so later additions need a fresh start.
                task.cancel(true);
            }
        }
        tasks.clear();
        uploadTask = null;
    }

    public void addUploadTask(List<UploadBean> list) {
        // Expects uploadTask to have been set by onStartCommand and not cleared by pause.
        List<UploadBean> paths = uploadTask.getUploadPaths();
        if(paths == null){
            paths = new ArrayList<UploadBean>();
        }
        paths.addAll(list);
        uploadTask.setUploadPaths(paths);
    }
}
