/*
 * Gives each fragment that extends it a Volley request queue, translucent system bars and optional
 * control of a shared header bar. The queue is created in onCreate and cancelled and stopped in
 * onDestroy. A subclass inflates its layout through the four-argument onCreateView, which stores
 * the root view and runs initHeader on it. If that layout holds a view with id lyHeader, the back
 * area, title, tips, operator text and image views are cached and hasHead becomes true. Every
 * header setter checks hasHead first, so on a layout without a header they do nothing.
 */
package com.veldavio.familyforteacher.ui;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.veldavio.common.receiver.NetworkReceiver;
import com.veldavio.familyforteacher.R;

/**
 * Also a View.OnClickListener, so a subclass can pass this to setOnClickListener and handle view
 * ids in an overridden onClick.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = BaseFragment.class.getSimpleName();
    /**
     * Root of the layout inflated by the four-argument onCreateView; findViewById searches only
     * inside it and returns null while it is unset.
     */
    protected View contentView;
    private View lyHeader;
    private View lyBack;
    private TextView tvTitle,tvBack;
    private TextView tvOperator;
    private TextView tvTips;
    private ImageView ivOperator;
    private ImageView ivBack;
    /**
     * Set once initHeader finds lyHeader; until then every header setter below does nothing, so
     * subclasses must inflate through the header-aware onCreateView before calling them.
     */
    private boolean hasHead = false;
    /**
     * One queue per fragment instance, created in onCreate; subclasses add their requests to it,
     * and onDestroy drops every queued and in-flight response.
     */
    protected RequestQueue requestQueue;
    protected NetworkReceiver networkReceiver;
    protected boolean hasNetwork = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volley.newRequestQueue starts the queue's dispatcher threads and needs a context, so the
        // fragment must already be attached, as it is during onCreate.
        requestQueue = Volley.newRequestQueue(getActivity());
        // The flags go on the host activity's window, not the fragment, so the whole activity
        // draws under translucent status and navigation bars from API 19 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getActivity().getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,   //android:windowTranslucentStatus
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  //android:windowTranslucentStatus
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Registers networkReceiver on the host activity for the connectivity-change broadcast
        // action.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        getActivity().registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 页面已销毁：其请求的回复不再处理，并停止网络请求队列的线程
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        // Stopping after cancelling ends the threads started in onCreate; a later onCreate builds
        // a fresh queue.
        requestQueue.stop();
    }

    /**
     * Keeps the default behaviour; subclasses that want the header wiring call the four-argument
     * overload instead.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, int layoutResID,
                             ViewGroup container, boolean attachToRoot) {
        // Inflation and header lookup happen together, so contentView and hasHead are set before
        // any setter or findViewById runs.
        contentView = inflater.inflate(layoutResID, container, attachToRoot);
        initHeader(contentView);
        return contentView;
    }

    /**
     * Finds an View by its id. It's a short hand method for <code>view.viewById()</code>.
     * <p>
     * Make sure you've called {@link BaseFragment #onCreateView(LayoutInflater, int, ViewGroup, boolean)} previously.
     */
    protected <T extends View> T findViewById(int id) {
        // Logs and returns null instead of throwing when no layout was inflated through the
        // overload above, so callers must handle null.
        if (contentView == null) {
            Log.e(TAG, "Please call onCreateView to init views.");
            return null;
        }
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException at
        // the caller's assignment.
        return (T) contentView.findViewById(id);
    }

    /**
     * Default click handler, does nothing; subclasses override it to handle clicks.
     */
    @Override
    public void onClick(View v) {
    }
    /**
     * Looks the header up in the activity's window rather than in contentView, for headers outside
     * the fragment layout; it sets the same fields as the View variant.
     */
    protected void initHeader(Activity activity){
        lyHeader = activity.findViewById(R.id.lyHeader);
        if(lyHeader != null){
            lyBack = lyHeader.findViewById(R.id.lyBack);
            // The default back action finishes the host activity; setBackListener replaces this
            // listener.
            lyBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            // Once lyHeader exists, lyBack and each child looked up here must be present too,
            // because the setters dereference them whenever hasHead is true.
            tvTitle = (TextView) lyHeader.findViewById(R.id.tvHeaderTitle);
            tvTips = (TextView)lyHeader.findViewById(R.id.tvTips);
            tvOperator = (TextView) lyHeader.findViewById(R.id.tvOperator);
            ivOperator = (ImageView) lyHeader.findViewById(R.id.ivOperator);

            tvBack = (TextView)lyHeader.findViewById(R.id.tvBack);
            ivBack = (ImageView)lyHeader.findViewById(R.id.ivBack);

            hasHead = true;
        }
    }
    protected void initHeader(View contentView){
        lyHeader = contentView.findViewById(R.id.lyHeader);
        if(lyHeader != null){
            lyBack = lyHeader.findViewById(R.id.lyBack);
            lyBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            tvTitle = (TextView) lyHeader.findViewById(R.id.tvHeaderTitle);
            tvTips = (TextView) lyHeader.findViewById(R.id.tvTips);
            tvOperator = (TextView) lyHeader.findViewById(R.id.tvOperator);
            ivOperator = (ImageView) lyHeader.findViewById(R.id.ivOperator);
            tvBack = (TextView) lyHeader.findViewById(R.id.tvBack);
            ivBack = (ImageView) lyHeader.findViewById(R.id.ivBack);
            hasHead = true;
        }
    }
    /**
     * Empty by default; a subclass override receives the context and the new NetworkReceiver
     * state.
     */
    protected void onNetworkStatChanged(Context context,
                                        NetworkReceiver.NetState netState) {
    }
    protected void setBackListener(OnClickListener listener){
        // Logs hasHead so that a call made before the header was found can be spotted; in that
        // case the listener is dropped.
        Log.e(TAG, "***** setBackListener hasHead:"+hasHead+"*****");
        if(hasHead){
            lyBack.setOnClickListener(listener);
        }
    }
    protected void showBack(boolean show){
        if(hasHead){
            // true shows the back area, false removes it from the layout with GONE rather than
            // hiding it with INVISIBLE.
            lyBack.setVisibility(show?View.VISIBLE:View.GONE);
        }
    }
    protected void setTvBackText(String str){
        // Null or empty text is ignored, so the current label cannot be cleared through this
        // method; the title, tips and operator text setters follow the same rule.
        if(hasHead && !TextUtils.isEmpty(str)){
            tvBack.setText(str);
        }
    }
    protected void setTvBackTextColor(int color){
        if(hasHead){
            tvBack.setTextColor(color);
        }
    }
    protected void showTvBackText(boolean show){
        if(hasHead){
            tvBack.setVisibility(show?View.VISIBLE:View.GONE);
        }
    }
    protected void setHeadTitle(String title){
        if(hasHead && !TextUtils.isEmpty(title)){
            tvTitle.setText(title);
        }
    }
    protected void setHeadTitleColor(int color){
        if(hasHead){
            tvTitle.setTextColor(color);
        }
    }
    protected void setTipsText(String tips){
        if(hasHead && !TextUtils.isEmpty(tips)){
            tvTips.setText(tips);
        }
    }
    protected void setTipsTextColor(int color){
        if(hasHead){
            tvTips.setTextColor(color);
        }
    }
    protected void showTips(boolean show){
        if(hasHead){
            tvTips.setVisibility(show?View.VISIBLE:View.GONE);
        }
    }
    protected void setOperatorText(String text){
        if(hasHead && !TextUtils.isEmpty(text)){
            tvOperator.setText(text);
        }
    }
    protected void setTvOperatorTextColor(int color){
        if(hasHead){
            tvOperator.setTextColor(color);
        }
    }
    protected void showOperatorText(boolean show){
        if(hasHead){
            tvOperator.setVisibility(show?View.VISIBLE:View.GONE);
        }
    }
    protected void setOperatorOnClickListener(OnClickListener listener){
        Log.e(TAG,"setOperatorOnClickListener,  hasHead: "+hasHead);
        if(hasHead){
            tvOperator.setOnClickListener(listener);
        }
    }
    /**
     * resId is a drawable resource id applied with setImageResource.
     */
    protected void setOperatorImage(int resId){
        if(hasHead){
            ivOperator.setImageResource(resId);
        }
    }
    protected void showOperatorImage(boolean show){
        if(hasHead){
            ivOperator.setVisibility(show?View.VISIBLE:View.GONE);
        }
    }
    protected void setOperatorImageOnClickListener(OnClickListener listener){
        if(hasHead){
            ivOperator.setOnClickListener(listener);
        }
    }

    /**
     * Colours the whole header container, not just the title.
     */
    protected void setHeadBackgroudColor(int color){
        if(hasHead){
            lyHeader.setBackgroundColor(color);
        }
    }
    protected void setBackImageResouce(int resId){
        if(hasHead){
            ivBack.setImageResource(resId);
        }
    }
}
