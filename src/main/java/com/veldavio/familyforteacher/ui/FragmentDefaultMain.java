/*
 * Builds the main screen's tabbed pager and keeps the announcement badge up to date. onCreateView
 * reads the teacher profile and access token from preferences, inflates the layout and, 500 ms
 * later, asks the server for the teacher's classes. The response runs initData, which adds a class
 * tab only when that list is non-empty, then the club and chat tabs, and binds them to the sliding
 * tab bar. Each onResume reloads the cached announcement list and, 300 ms later, fetches school
 * announcements, merges those newer than the cache, saves the result and signals the left menu.
 * Clicking a conversation opens the chat screen, logging in to the chat service first when it is
 * not connected.
 */
package com.veldavio.familyforteacher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.widgets.ScrollViewPager;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Announce;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.MonthAnnounce;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.clazz.ClassMainFragment;
import com.veldavio.familyforteacher.ui.clazz.circle.ChatActivity;
import com.veldavio.familyforteacher.ui.club.ClubMainFragment;
import com.veldavio.familyforteacher.ui.conversation.ConversationFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity 默认显示的fragment
 *
 */
public class FragmentDefaultMain extends BaseFragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = FragmentDefaultMain.class.getSimpleName();

    private ScrollViewPager viewPager;

    /**
     * Tab labels in the same order as fragments; initData replaces them with the two-entry array
     * when there is no class tab, so position i always names fragments.get(i).
     */
    private String[] titles = {"班级", "社团", "聊天"};
    /**
     * Filled by initData and handed to PagerAdapter as the same list object.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Static, so it refers to the tab bar of the most recently created instance; onPageSelected
     * writes to it.
     */
    private static SlidingTabLayout tabLayout;
    private LinearLayout llMessage,llMine;
    private Teacher teacher;
    private String accessToken;
    private ConversationFragment conversationFragment;
    /**
     * Starts empty and is replaced by the parsed class list; initData only tests it for emptiness.
     */
    private List<Clazz> listClazz = new ArrayList<>();
    /**
     * Class-wide count, raised by one for each announcement queryAnnounceList treats as unread; a
     * value above zero shows tvReadedState and saves the cache.
     */
    public static int unReadAnnounceCount;
    private TextView tvReadedState;
    /**
     * Cached announcements, loaded in onResume and, after a merge, ordered from highest id to
     * lowest, so index 0 holds the newest id.
     */
    private List<Announce> listAnnounce;
    /**
     * Created with the fragment and bound to the constructing thread's looper; it delays the first
     * class query.
     */
    private Handler handler = new Handler();
    /**
     * Set to true whenever queryAnnounceList finds an unread announcement.
     */
    public static boolean isUnReaded = false;

    /**
     * The view is inflated without a parent, and the tabs are not built here: the pager gets its
     * adapter only when queryClassList receives a parsable response.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_default_main, null);
        // teacher supplies the school id for announcements and the account, avatar, nickname and
        // contact used for chat; accessToken goes into every request header.
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");

        initViews(rootView);

        // The class query runs 500 ms later on the handler's looper, after this view has been
        // returned to the fragment manager.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                queryClassList();
            }
        }, 500);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "FragmentDefaultMain onResume");

        // Reloaded on every resume so that the unread comparison uses the list last saved by
        // queryAnnounceList.
        listAnnounce = PreferenceManager.getInstance().getList("announceList", Announce.class);
        // A new Handler on the main thread; the query fires 300 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryAnnounceList();
            }
        }, 300);
    }

    /**
     * Only llMine gets a click listener, routed to onClick below; tvReadedState is the unread
     * badge.
     */
    private void initViews(View view) {
        viewPager = (ScrollViewPager) view.findViewById(R.id.viewPager);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.tabLayout);

        llMine = (LinearLayout) view.findViewById(R.id.llMine);
        llMine.setOnClickListener(this);

        tvReadedState = (TextView) view.findViewById(R.id.tvReadedState);
    }

    /**
     * Builds the pages from listClazz. Example: an empty class list gives titles {社团, 聊天} and
     * fragments [ClubMainFragment, ConversationFragment] with an offscreen limit of 2. A non-empty
     * list puts ClassMainFragment first, keeps all three titles and sets a limit of 3, so every
     * page stays alive while off screen.
     */
    private void initData() {
        if (!CollectionUtils.isEmpty(listClazz)) {//有班级显示班级tab
            fragments.add(new ClassMainFragment());
            viewPager.setOffscreenPageLimit(3);
        } else {//无班级，不显示班级tab
            viewPager.setOffscreenPageLimit(2);
            titles = new String[]{"社团", "聊天"};
        }
        fragments.add(new ClubMainFragment());
        conversationFragment = new ConversationFragment();
        // Chooses what the chat screen shows from the conversation's last message: for a received
        // message the sender's nickname and avatar attributes, for a sent one the receiver's.
        conversationFragment.setConversationListItemClickListener(new ConversationFragment.EaseConversationListItemClickListener() {
            @Override
            public void onListItemClicked(final EMConversation conversation) {
                String nickName = null;
                String avatar = null;

                EMMessage message = conversation.getLastMessage();
                if (message.direct() == EMMessage.Direct.RECEIVE) {
                    nickName = message.getStringAttribute("nickname", "");
                    avatar = message.getStringAttribute("avatar", "");
                } else if (message.direct() == EMMessage.Direct.SEND) {
                    nickName = message.getStringAttribute("receiveNickname", "");
                    avatar = message.getStringAttribute("receiveAvatar", "");
                }

                // A group conversation switches chatType to 2 and takes its name from
                // receiveNickname whatever the message direction; avatar keeps the value chosen
                // above.
                int chatType = 1;//默认为单聊
                if (conversation.isGroup()) {
                    nickName = message.getStringAttribute("receiveNickname", "");
                    chatType = 2;
                }

                // When the chat client is connected the chat opens at once; otherwise it logs in
                // first and opens the same screen from the success callback.
                if(EMClient.getInstance().isConnected()){
                    Intent intent_chat = new Intent(getActivity(), ChatActivity.class);
                    intent_chat.putExtra("userHead", teacher.getAvatar());
                    intent_chat.putExtra("nickName", nickName);
                    intent_chat.putExtra("avatar", avatar);
                    intent_chat.putExtra("senderNickName", teacher.getNickname());
                    intent_chat.putExtra("phoneNumber", teacher.getContact());
                    intent_chat.putExtra("userId", conversation.conversationId());
                    intent_chat.putExtra("chatType", chatType);
                    getActivity().startActivity(intent_chat);
                }else{
                    // Final copies are needed because the anonymous callback below can only
                    // capture final locals, and nickName, avatar and chatType are reassigned
                    // above.
                    final String finalNickName = nickName;
                    final String finalAvatar = avatar;
                    final int finalChatType = chatType;
                    EMClient.getInstance().login(teacher.getAccount(), "HX_PASSWORD_PLACEHOLDER", new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            // The login result can arrive after the user has left; a null activity
                            // means the fragment is detached, so the result is dropped.
                            if (getActivity() == null) return;// 已离开该界面
                            getActivity().runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    // Checked again because the fragment may detach between
                                    // posting the runnable and running it.
                                    if (getActivity() == null) return;
                                    // Loads groups and conversations from the chat client's local
                                    // store before the chat screen opens.
                                    EMClient.getInstance().groupManager().loadAllGroups();
                                    EMClient.getInstance().chatManager().loadAllConversations();

                                    Intent intent_chat = new Intent(getActivity(), ChatActivity.class);
                                    intent_chat.putExtra("userHead", teacher.getAvatar());
                                    intent_chat.putExtra("nickName", finalNickName);
                                    intent_chat.putExtra("avatar", finalAvatar);
                                    intent_chat.putExtra("senderNickName", teacher.getNickname());
                                    intent_chat.putExtra("phoneNumber", teacher.getContact());
                                    intent_chat.putExtra("userId", conversation.conversationId());
                                    intent_chat.putExtra("chatType", finalChatType);
                                    getActivity().startActivity(intent_chat);
                                }
                            });

                        }

                        @Override
                        public void onProgress(int progress, String status) {

                        }

                        @Override
                        public void onError(int code, String message) {
                            // A failed login only shows a toast; the chat screen is not opened.
                            if (getActivity() == null) return;// 已离开该界面
                            getActivity().runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    if (getActivity() == null) return;
                                    CommonUtils.showToast(getActivity(), "聊天初始化失败，请稍后重试");
                                }
                            });
                        }
                    });
                }


            }
        });

        fragments.add(conversationFragment);


        // Uses the child fragment manager because these pages are nested inside this fragment;
        // titles and fragments must have the same length.
        viewPager.setAdapter(new PagerAdapter(getChildFragmentManager(), fragments, titles));
        tabLayout.setViewPager(viewPager);
        // Tapping a tab switches the page without animation; onPageSelected makes the reverse
        // link, so swipes move the tab indicator.
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position, false);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        viewPager.setCanScroll(true);
        viewPager.setOnPageChangeListener(this);
        // Opens on the first page, which is the class tab when there is one.
        viewPager.setCurrentItem(0, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        tabLayout.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // llMine opens MainActivity's left sliding menu when that menu exists.
        switch (v.getId()) {
            case R.id.llMine:
                if (MainActivity.leftRightSlidingMenu != null) {
                    MainActivity.leftRightSlidingMenu.showMenu();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fetches announcements of type SCHOOL for the teacher's school, with grade and class ids 0,
     * and merges those newer than the cached list.
     */
    private void queryAnnounceList() {
        final String url = "https://server.example:21410/v1/teach/announcement?type=%s&schoolId=%s&gradeId=%s&classId=%s";
        String requestUrl = String.format(url, "SCHOOL", teacher.getSchoolId(), 0, 0);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query query announce list result:" + jsonObj.toString());
                try {
                    // getBoolean and getString throw JSONException when a key is missing, which
                    // lands in the catch and shows the server-error toast; errorMessage is read
                    // even on success, so it must be present too.
                    boolean resultStatus = jsonObj.getBoolean("resultStatus");
                    String result = jsonObj.getString("resultData");
                    String errorMessage = jsonObj.getString("errorMessage");
                    if (!resultStatus) {
                        CommonUtils.showToast(getActivity(), errorMessage);
                    } else {
                        List<Announce> newAnnounce = null;
                        // The server groups announcements by month; they are flattened into one
                        // list before comparing.
                        if (!StringUtils.isEmpty(result)) {
                            List<MonthAnnounce> monthAnnounceList = JsonUtils.json2list(result, MonthAnnounce.class);
                            newAnnounce = new ArrayList<Announce>();
                            if (!CollectionUtils.isEmpty(monthAnnounceList)) {
                                for (MonthAnnounce monthAnnounce : monthAnnounceList) {
                                    newAnnounce.addAll(monthAnnounce.getAnnounceList());
                                }
                            }
                            if (!CollectionUtils.isEmpty(newAnnounce)) {
                                // 取出未读公告
                                List<Announce> unreadAnnounceList = new ArrayList<Announce>();
                                if (!CollectionUtils.isEmpty(listAnnounce)) {
                                    // Index 0 of the cache holds its highest id because of the
                                    // sort below. Example: cache ids [12, 9] and server ids [14,
                                    // 12, 10] give one unread item, 14, and unReadAnnounceCount
                                    // grows by 1.
                                    int lastAnnounceId = listAnnounce.get(0).getAnnounceId();
                                    Log.e(TAG, "lastAnnounceId:" + lastAnnounceId);
                                    for (Announce announce : newAnnounce) {
                                        Log.e(TAG, "getAnnounceId" + announce.getAnnounceId());
                                        if (announce.getAnnounceId() > lastAnnounceId) {
                                            unreadAnnounceList.add(announce);
                                            isUnReaded = true;
                                            unReadAnnounceCount++;
                                        }
                                    }
                                } else {
                                    // With no cache, every fetched announcement counts as unread
                                    // and is marked with read state false.
                                    for (Announce announce : newAnnounce) {
                                        announce.setReadState(false);
                                        unreadAnnounceList.add(announce);
                                        unReadAnnounceCount++;
                                        isUnReaded = true;
                                    }
                                }
                                // Builds the merged list as a new object, with the cached entries
                                // first and then the unread ones, before sorting.
                                List<Announce> allAnncounce = new ArrayList<Announce>();
                                allAnncounce.addAll(listAnnounce);
                                allAnncounce.addAll(unreadAnnounceList);
                                listAnnounce.clear();
                                listAnnounce = allAnncounce;
                                // The comparator orders by id from highest to lowest. Example: ids
                                // [12, 9, 14] become [14, 12, 9], so the next run compares against
                                // 14.
                                Collections.sort(listAnnounce, new Comparator<Announce>() {
                                    @Override
                                    public int compare(Announce lhs, Announce rhs) {
                                        return lhs.getAnnounceId() < rhs.getAnnounceId() ? 1 : -1;
                                    }
                                });
                            }

                        }
                        // Uses the class-wide count, which includes earlier runs. When it is
                        // positive, the badge is shown, the merged list is stored under
                        // announceList for the next onResume, and message 2 goes to
                        // LeftSlidingMenuFragment's handler. An empty resultData skips the merge,
                        // but this check still runs.
                        if (unReadAnnounceCount > 0) {
                            tvReadedState.setVisibility(View.VISIBLE);
                            PreferenceManager.getInstance().putString("announceList", JsonUtils.obj2json(listAnnounce));
                            Message msg = LeftSlidingMenuFragment.handler.obtainMessage();
                            msg.what = 2;
                            LeftSlidingMenuFragment.handler.sendMessage(msg);
                        } else {
                            tvReadedState.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Query student behavior falied.", e);
                    CommonUtils.showToast(getActivity(), "服务器异常");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(getActivity(), "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        // Queued on BaseFragment's queue, so a response arriving after onDestroy is not delivered.
        requestQueue.add(request);
    }

    /**
     * 查询班级列表
     */
    private void queryClassList() {
        Log.e(TAG, "queryClassList--------------");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://server.example:21410/v1/teach/index", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query class list result:" + jsonObj.toString());
                try {
                    boolean resultStatus = jsonObj.getBoolean("resultStatus");
                    String result = jsonObj.getString("resultData");
                    String errorMessage = jsonObj.getString("errorMessage");
                    // An empty resultData leaves listClazz unchanged, and an empty parse result
                    // becomes an immutable empty list. initData runs on both paths, while a
                    // network error or JSONException leaves the pager without an adapter.
                    if (!StringUtils.isEmpty(result)) {
                        listClazz = JsonUtils.json2list(result, Clazz.class);
                    }

                    if (CollectionUtils.isEmpty(listClazz)) {
                        listClazz = Collections.emptyList();
                    }
                    initData();
                } catch (JSONException e) {
                    CommonUtils.showToast(getActivity(), "服务器异常");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(getActivity(), "网络异常");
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
     * Serves the shared fragment list by position; FragmentPagerAdapter keeps each created page in
     * the fragment manager and reuses it.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        private String[] titles;
        private List<Fragment> fragmentList = new ArrayList<>();

        public PagerAdapter(FragmentManager fm, List<Fragment> fragmentList, String []titles) {
            super(fm);
            this.fragmentList = fragmentList;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Log.e("Test:", "select position:"+position);
            // Indexes titles by position, so titles must be at least as long as fragmentList.
            return titles[position];
        }
    }
}
