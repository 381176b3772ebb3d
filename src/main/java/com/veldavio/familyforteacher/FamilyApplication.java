/*
 * Runs once at process start. It initialises preferences, makes an app folder on external storage
 * with a cache subfolder, initialises the image loader with default settings, opens the LiteOrm
 * database and builds the OSS client. It then records the screen size and starts tracking
 * connectivity. The results live in public static fields for other classes, so they hold values
 * only after onCreate has run. Network state is read once right away, and a receiver then reports
 * each connectivity change back to onNetStateChanged, which sends a NETWORKCHANGE broadcast when
 * something differs.
 */
package com.veldavio.familyforteacher;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.litesuits.orm.LiteOrm;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.receiver.NetworkReceiver;
import com.veldavio.familyforteacher.constant.NetWorkAction;

import java.io.File;

/**
 * 应用：初始化缓存目录、图片加载、本地数据库、OSS、屏幕尺寸和网络状态
 */
public class FamilyApplication extends Application implements NetworkReceiver.OnNetStateChangedListener {

    /**
     * OSS服务地址
     */
    private static final String OSS_ENDPOINT = "http://oss.example";
    private static final String OSS_ACCESS_KEY_ID = "OSS_ACCESS_KEY_ID_PLACEHOLDER";
    private static final String OSS_ACCESS_KEY_SECRET = "OSS_ACCESS_KEY_SECRET_PLACEHOLDER";

    public static String PKG_PATH;// 应用文件目录
    public static String CACHE_DIR;// 拍照等图片缓存目录
    /**
     * Display size in pixels, taken from the display metrics in onCreate.
     */
    public static float width;
    public static float height;
    /**
     * False only for NetState.NONE; isWifi is true only for NetState.WIFI.
     */
    public static boolean hasNetwork;
    public static boolean isWifi;
    public static boolean isUploadAlbum;// 是否正在上传相册
    public static LiteOrm liteOrm;
    public static OSS oss;

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceManager.init(this);

        PKG_PATH = new File(Environment.getExternalStorageDirectory(), getPackageName()).getPath();
        // Ends with a separator, so callers can append a file name directly.
        CACHE_DIR = PKG_PATH + File.separator + "cache" + File.separator;
        // Creates the cache folder and its "family" subfolder; the result of mkdirs is not
        // checked.
        new File(CACHE_DIR, "family").mkdirs();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        liteOrm = LiteOrm.newSingleInstance(this, "familyforteacher.db");
        oss = new OSSClient(getApplicationContext(), OSS_ENDPOINT,
                new OSSPlainTextAKSKCredentialProvider(OSS_ACCESS_KEY_ID, OSS_ACCESS_KEY_SECRET));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        // Called before the receiver is registered so the static fields hold the current state.
        // Both flags start false, so an initial WIFI state also sends a broadcast, while NONE
        // sends none.
        onNetStateChanged(this, NetworkReceiver.getNetState(this));
        registerReceiver(new NetworkReceiver(this), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * 记录网络状态，有变化时发出网络变化广播
     */
    @Override
    public void onNetStateChanged(Context context, NetworkReceiver.NetState state) {
        boolean network = state != NetworkReceiver.NetState.NONE;
        boolean wifi = state == NetworkReceiver.NetState.WIFI;
        // Broadcasts only on a real change; going from WIFI to mobile keeps hasNetwork but flips
        // isWifi, so it broadcasts.
        if (network != hasNetwork || wifi != isWifi) {
            hasNetwork = network;
            isWifi = wifi;
            sendBroadcast(new Intent(NetWorkAction.NETWORKCHANGE));
        }
    }
}
