package com.veldavio.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态广播接收者：收到 android.net.conn.CONNECTIVITY_CHANGE 时把当前网络状态告诉监听者
 */
public class NetworkReceiver extends BroadcastReceiver {

    public enum NetState {
        NONE, WIFI, MOBILE
    }

    public interface OnNetStateChangedListener {
        void onNetStateChanged(Context context, NetState state);
    }

    private final OnNetStateChangedListener listener;

    public NetworkReceiver(OnNetStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onNetStateChanged(context, getNetState(context));
    }

    public static NetState getNetState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetState.NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetState.WIFI : NetState.MOBILE;
    }
}
