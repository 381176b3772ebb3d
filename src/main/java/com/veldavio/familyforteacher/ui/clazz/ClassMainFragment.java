/*
 * Loads the teacher's classes and shows them as a single-row grid of tabs above a pager that holds
 * one MyClassFragment per class. The first load waits until the fragment has a view and is
 * visible, then runs once per created view. Any message sent to the static handler reloads the
 * list. Tapping a tab records the selection by class name in mSelectMap, repaints the grid and
 * moves the pager. Each page selection stores that class's id in preferences and sends message
 * what=1 to LeftSlidingMenuFragment.handler.
 */
package com.veldavio.familyforteacher.ui.clazz;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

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
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.widgets.ScrollViewPager;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.adapter.PagerAdapter;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.ui.BaseFragment;
import com.veldavio.familyforteacher.ui.LeftSlidingMenuFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:班级主页
 */
public class ClassMainFragment extends BaseFragment {
    private static final String TAG = ClassMainFragment.class.getSimpleName();
    private List<Clazz> listClazz = new ArrayList<Clazz>();//班级列表
    private GridView lvClass;//班级gridview
    private CommonAdapter<Clazz> commonAdapter;
    private ScrollViewPager viewPager;
    /**
     * Static and reassigned on each onCreateView; any message sent to it, whatever its what value,
     * reloads the class list.
     */
    public static Handler handler;
    private PagerAdapter pagerAdapter;
    private List<Fragment> fragments = new ArrayList<>();
    private String accessToken;
    /**
     * Set in onCreateView and cleared by the first showData, so the deferred load fires at most
     * once per created view. It is false until the view exists, so a visibility hint arriving
     * earlier does nothing.
     */
    private boolean isInit;
    /**
     * Highlight state keyed by class name, not position: true for the selected class, false or
     * absent for the others. Classes that share a name share one entry.
     */
    private Map<String, Boolean> mSelectMap = new HashMap<>();
    /**
     * Starts at -1 so the first tap always rebuilds mSelectMap.
     */
    private int selectPos = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class, null);
        // Read once per view creation and sent as the accessToken header of every class-list
        // request.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        isInit = true;
        initViews(view);
        initAdapter();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e(TAG, "queryClassList-------------");
                queryClassList();
            }
        };
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onResume and setUserVisibleHint call showData, because either one can be the last
        // of the two conditions to become true; isInit stops the second call from loading again.
        if (this.getUserVisibleHint()) {
            showData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showData();
        }
    }

    private void showData() {
        if (isInit) {
            isInit = false;
            // This Handler uses the calling thread's looper, and the load starts 400 ms later
            // rather than at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryClassList();
                }
            }, 400);
        }
    }

    private void initViews(View view) {
        viewPager = (ScrollViewPager) view.findViewById(R.id.viewPager);
        lvClass = (GridView) view.findViewById(R.id.lvClass);
        /**
         * item点击事件
         */
        lvClass.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the selected tab again skips the rebuild but still repaints and resets
                // the page. For a new tab the map is rebuilt over all classes; with classes A, B
                // and C and a tap on B, it becomes A=false, B=true, C=false.
                if (selectPos != position) {
                    if (mSelectMap != null) {
                        mSelectMap.clear();
                    }
                    for (Clazz clazz : listClazz) {
                        if (!clazz.getClassName().equals(listClazz.get(position).getClassName())) {
                            mSelectMap.put(clazz.getClassName(), false);
                        } else {
                            mSelectMap.put(clazz.getClassName(), true);
                        }
                    }
                }
                selectPos = position;
                commonAdapter.notifyDataSetChanged();
                // Grid positions line up with pager pages because refreshUI builds one fragment
                // per class in list order.
                viewPager.setCurrentItem(position);
            }
        });
    }

    private void initAdapter() {
        commonAdapter = new CommonAdapter<Clazz>(getActivity(), listClazz, R.layout.gridview_item_class) {
            @Override
            public void convert(ViewHolder holder, Clazz clazz) {
                Log.e(TAG, "classList tvClassName" + clazz.getClassName());
                holder.setText(R.id.tvClassName, clazz.getClassName());
                RelativeLayout llClass = holder.getView(R.id.llClass);
                // A missing entry paints the unselected color, the same as false; only true paints
                // white.
                if (mSelectMap.get(clazz.getClassName()) != null) {
                    if (mSelectMap.get(clazz.getClassName())) {
                        llClass.setBackgroundResource(R.color.white);
                    } else {
                        llClass.setBackgroundResource(R.color.leftMenuColor);
                    }
                } else {
                    llClass.setBackgroundResource(R.color.leftMenuColor);
                }
            }
        };
        lvClass.setAdapter(commonAdapter);
        // The pager adapter shares the fragments list, which refreshUI refills in place.
        pagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * @Description:查询班级列表
     */
    private void queryClassList() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://api.school-notice.example:21410/v1/teach/index", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query class list result:" + jsonObj.toString());
                boolean resultStatus;
                String result;
                String errorMessage;
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(getActivity(), "\u670d\u52a1\u5668\u5f02\u5e38");
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(getActivity(), errorMessage);
                } else {
                    // An empty resultData string keeps the previous listClazz. An empty parse
                    // becomes an immutable empty list, which refreshUI ignores, so the grid and
                    // pages stay as they were.
                    if (!StringUtils.isEmpty(result)) {
                        listClazz = JsonUtils.json2list(result, Clazz.class);
                    }
                    if (CollectionUtils.isEmpty(listClazz)) {
                        listClazz = Collections.emptyList();
                    }
                    refreshUI();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(getActivity(), "\u7f51\u7edc\u5f02\u5e38");
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }

        };
        requestQueue.add(request);
    }

    private void refreshUI() {
        if (!CollectionUtils.isEmpty(listClazz) && listClazz.size() > 0) {
            // One column per class keeps every class on a single row; with three classes the grid
            // gets three columns.
            lvClass.setNumColumns(listClazz.size());
            commonAdapter.setData(listClazz);
            commonAdapter.notifyDataSetChanged();
            // Marks the first class as selected, to match setCurrentItem(0) below.
            mSelectMap.put(listClazz.get(0).getClassName(), true);
            // Old pages are discarded and one new fragment is built per class, in the same order
            // as the grid.
            fragments.clear();
            for (int i = 0; i < listClazz.size(); i++) {
                MyClassFragment fragment = new MyClassFragment(listClazz.get(i));
                fragments.add(fragment);
            }
            Log.e(TAG, "fragments size" + listClazz.size());
            // Setting the adapter again makes the pager drop its current pages and rebuild them
            // from the refilled list.
            viewPager.setAdapter(pagerAdapter);
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCanScroll(false);
            viewPager.setCurrentItem(0);// 默认选中第一个
            // Keeps up to three pages on each side of the current one alive instead of recreating
            // them.
            viewPager.setOffscreenPageLimit(3);//预加载3页
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The class id is stored under "classId" before the menu is signalled, so it
                    // is already saved when the message is sent; an empty list stores nothing and
                    // sends nothing.
                    if (!CollectionUtils.isEmpty(listClazz)) {
                        if (listClazz.get(position) != null) {
                            PreferenceManager.getInstance().putInt("classId", listClazz.get(position).getClassId());
                        }
                        Message msg = LeftSlidingMenuFragment.handler.obtainMessage();
                        msg.what = 1;
                        LeftSlidingMenuFragment.handler.sendMessage(msg);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

}
