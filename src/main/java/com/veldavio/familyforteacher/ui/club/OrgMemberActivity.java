/*
 * Lists a club's approved members, grouped and sorted by the first letter of each nickname's
 * pinyin, with a side letter bar for jumping and a search box that opens SearchOrgMemberActivity.
 * Each onResume fetches members with checkStatus PASS. A successful response replaces
 * orgMemberList, and refreshUI then classifies and sorts it into sortParentContactList, rebinds
 * the OrgMemberAdapter and overwrites the locally stored ClubMember records. A pending count
 * stored under "waitOrgMember" plus the club id decides whether a "+n" operator button and a tip
 * are shown; both lead to OrgMemberCheckActivity. Leaving by the header back button or the back
 * key posts message 1 to ClubMainFragment.handler before finishing.
 */
package com.veldavio.familyforteacher.ui.club;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CharacterParser;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.adapter.OrgMemberAdapter;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.ClubMember;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.bean.UserProfile;
import com.veldavio.familyforteacher.ui.BaseActivity;
import com.veldavio.familyforteacher.widgets.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgMemberActivity extends BaseActivity {

    private static final String TAG = OrgMemberActivity.class.getSimpleName();

    private SystemBarTintManager tintManager;
    /**
     * Taken from the launch intent, and 0 if absent. It is used in the member request, in the
     * pending-count preference key and as an extra for the check and search screens.
     */
    private int clubId;

    /**
     * 联系人列表
     */
    private ListView lvParents;

    private RelativeLayout rlContact;
    /**
     * 右侧边栏导航区域
     */
    private SideBar sideBar;
    /**
     * 显示首字母对话框
     */
    private TextView dialog;
    /**
     * 从服务器查询到的社团成员
     */
    private List<ClubMember> orgMemberList = new ArrayList<ClubMember>();

    private TextView tvTip;

    private OrgMemberAdapter parentContactAdapter;

    /**
     * 用来显示没有数据时的提示
     */
    private TextView tvEmptyData;

    /**
     * 经过排序处理的数据
     */
    private List<ClubMember> sortParentContactList = new ArrayList<ClubMember>();
    /**
     *  汉字转换成拼音
     */
    private CharacterParser characterParser;
    private  PinyinComparator pinyinComparator;

    private View headerView;

    private EditText etkeyWord;

    /**
     * How far the list container slides up before search opens. It is set on focus and reused in
     * onActivityResult to slide the container back down.
     */
    private float y;

    private String accessToken;
    private Teacher teacher;

    private Clazz clazz;

    private UserProfile userProfile;

    private LinearLayout llSearch;
    private int height;


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_contacts);

        clubId = getIntent().getIntExtra("clubId", 0);

        // On KitKat and later the status and navigation bars become translucent; the status bar
        // tint is then applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setStatusBarTintColor(R.color.status_bar_white_color);

        pinyinComparator = new PinyinComparator();

        characterParser = CharacterParser.getInstance();

        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        // Without a stored teacher profile the screen closes before its views are set up.
        if (teacher == null) {
            CommonUtils.showToast(this, "请重新登录");
            finish();
        } else {
            initView();
            initAdapter();

            // Runs before any data arrives. With the initial empty list, the adapter gets an empty
            // list and the stored ClubMember records are cleared.
            refreshUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every resume, so returning from the check or search screens reloads the
        // members.
        queryOrgMember();

        int waitOrgMember = PreferenceManager.getInstance().getInt("waitOrgMember" +clubId, 0);
        // A count of zero or less hides both the operator button and the tip. A count of 3 shows
        // "+3" and makes both clickable.
        if (waitOrgMember <= 0 ) {
            showOperatorText(false);
            tvTip.setVisibility(View.GONE);
        } else {
            showOperatorText(true);
            setOperatorOnClickListener(this);
            tvTip.setOnClickListener(this);
            tvTip.setVisibility(View.VISIBLE);
            setOperatorText("+"+PreferenceManager.getInstance().getInt("waitOrgMember"+clubId, 0));
        }
    }

    private void initView() {
        showClassText(false);
        setHeadTitle("社团成员");
        setBackListener(this);

        tvTip = (TextView) findViewById(R.id.tvTips);
        lvParents = (ListView) findViewById(R.id.lvParent);
        lvParents.requestFocus();

        tvEmptyData = (TextView) findViewById(R.id.tvEmptyData);

        rlContact = (RelativeLayout) findViewById(R.id.rlContact);

        sideBar = (SideBar) findViewById(R.id.sidebar);
        dialog = (TextView) findViewById(R.id.dialog);

        llSearch = (LinearLayout) findViewById(R.id.search);
        etkeyWord = (EditText) findViewById(R.id.etSearchKey);
        etkeyWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus is dropped at once. The container then slides up by y over 300 ms, and
                // when that ends the search screen is started for a result with request code 100.
                // The offset subtracts 11dp on Android M and later and 22dp before that.
                if (hasFocus) {
                    etkeyWord.clearFocus();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        y = llSearch.getY() - UnitConvertUtils.dip2px(OrgMemberActivity.this, 11);
                    } else {
                        y = llSearch.getY() - UnitConvertUtils.dip2px(OrgMemberActivity.this, 22);
                    }

                    height = llSearch.getHeight();

                    // For example, if llSearch.getY() is 200 and the converted offset is 33, then
                    // y is 167 and the container moves 167px up.
                    TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -y);
                    animation.setDuration(300);
                    // fillAfter keeps the container raised until onActivityResult animates it
                    // back.
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Intent intent = new Intent(OrgMemberActivity.this, SearchOrgMemberActivity.class);
                            intent.putExtra("clubId", clubId);
                            etkeyWord.clearFocus();
                            startActivityForResult(intent, 100);
                            overridePendingTransition(R.anim.animation_2, R.anim.animation_1);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    rlContact.startAnimation(animation);
                }
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = parentContactAdapter.getPositionForSection(s.charAt(0));
                // A value of -1 means no row has that letter, and the touch is ignored. Otherwise
                // the list is checked, positioned and scrolled to one row past the returned index.
                if (position != -1) {
                    Log.e(TAG, "position+s"+position+s);
                    lvParents.setItemChecked(position + 1, true);
                    lvParents.setSelection(position + 1);
                    lvParents.smoothScrollToPosition(position + 1);
                    parentContactAdapter.notifyDataSetChanged();
                }

            }
        });

        // The SideBar shows the touched letter in this TextView.
        sideBar.setTextView(dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code and including a cancel, slides the container
        // from -y back to 0, reversing the search-open animation.
        TranslateAnimation animation = new TranslateAnimation(0, 0, -y, 0);
        animation.setDuration(300);
        animation.setFillAfter(true);
        rlContact.startAnimation(animation);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initAdapter() {
        parentContactAdapter = new OrgMemberAdapter(this, sortParentContactList, clubId);
        lvParents.setAdapter(parentContactAdapter);
    }

    /**
     * 将传递进来的联系人进行分类
     *
     * @param sourceParentContact
     */
    private void classifyParentContact(List<ClubMember> sourceParentContact) {
        // Each member's title is the uppercased first character of its nickname's pinyin if that
        // is A–Z, else "#". A pinyin starting with "z" gives "Z"; one starting with "3" gives "#".
        // Members are added as the same objects, so their titles are set in the source list too. A
        // null or empty source only clears the sorted list.
        if (!CollectionUtils.isEmpty(sourceParentContact)) {
            if (sortParentContactList != null) {
                sortParentContactList.clear();
            } else {
                sortParentContactList = new ArrayList<>();
            }

            for (ClubMember student : sourceParentContact) {
                //汉字转换成拼音
                String pinyin = characterParser.getSelling(student.getNickname());
                String sortString = pinyin.substring(0, 1).toUpperCase();

                //正则表达式判断首字母是否是字母
                if (sortString.matches("[A-Z]")) {
                    student.setTitle(sortString.toUpperCase());
                } else {
                    student.setTitle("#");
                }
                sortParentContactList.add(student);
            }
        } else if (sortParentContactList != null) {
            sortParentContactList.clear();
        }

        // 根据拼音进行排序
        Collections.sort(sortParentContactList, pinyinComparator);
    }

    /**
     * 根据拼音排序
     */
    private class PinyinComparator implements Comparator<ClubMember> {
        /**
         * Equal titles compare as 0, "#" sorts after everything, "@" sorts before everything, and
         * other titles sort by String order; for example ["#","B","A"] becomes ["A","B","#"].
         * Collections.sort is stable, so members keep their server order within a letter.
         */
        public int compare(ClubMember o1, ClubMember o2) {
            //这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
            if (o1.getTitle().equals(o2.getTitle())) {
                return 0;
            }
            if (o1.getTitle().equals("@") || o2.getTitle().equals("#")) {
                return -1;
            } else if (o1.getTitle().equals("#") || o2.getTitle().equals("@")) {
                return 1;
            } else {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        }
    }


    /**
     * 查询联系人
     */
    private void queryOrgMember() {

        // Only members whose check status is PASS are requested.
        String requestUrl = String.format("https://school-server.example:21410/v1/teach/club/member?clubId=%s&checkStatus=%s", clubId, "PASS");

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "Query queryContacts result:" + jsonObj.toString());
                        try {
                            boolean resultStatus = jsonObj.getBoolean("resultStatus");
                            String result = jsonObj.getString("resultData");
                            String errorMessage = jsonObj.getString("errorMessage");
                            if (!resultStatus) {
                                CommonUtils.showToast(OrgMemberActivity.this, errorMessage);
                                return;
                            }
                            // If resultData is empty the previous list is kept. If that list is
                            // empty, the empty-data view is shown and refreshUI is skipped, so the
                            // adapter and the stored records keep their earlier contents.
                            if (!StringUtils.isEmpty(result)) {
                                orgMemberList = JsonUtils.json2list(result, ClubMember.class);
                            }

                            if (CollectionUtils.isEmpty(orgMemberList)) {
                                tvEmptyData.setVisibility(View.VISIBLE);
                                lvParents.setVisibility(View.GONE);
                                return;
                            } else {
                                tvEmptyData.setVisibility(View.GONE);
                                lvParents.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            Log.e(TAG, "Query student behavior falied.", e);
                            CommonUtils.showToast(OrgMemberActivity.this, "查询失败");
                            return;
                        }
                        refreshUI();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(OrgMemberActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyBack:
                // ClubMainFragment.handler is static and must be non-null here; message 1 is
                // posted before this screen finishes.
                ClubMainFragment.handler.sendEmptyMessage(1);
                finish();
                break;
            case R.id.tvTips:
            case R.id.tvOperator:
                Intent intent2 = new Intent(OrgMemberActivity.this, OrgMemberCheckActivity.class);
                intent2.putExtra("clubId", clubId);
                startActivity(intent2);
                break;
            default:
                break;
        }
    }

    private void refreshUI() {
        classifyParentContact(orgMemberList);

        parentContactAdapter.setData(sortParentContactList);
        parentContactAdapter.notifyDataSetChanged();
        // All stored ClubMember rows are deleted and replaced by orgMemberList, so the local copy
        // matches the last data shown.
        FamilyApplication.liteOrm.deleteAll(ClubMember.class);
        FamilyApplication.liteOrm.save(orgMemberList);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key behaves like the header back button: it posts message 1, then finishes.
            case KeyEvent.KEYCODE_BACK:
                ClubMainFragment.handler.sendEmptyMessage(1);
                finish();
                break;
            default:
                break;
        }
        return false;
    }
}
