/*
 * Shows a class's parent contacts as an alphabetically grouped list with a letter side bar,
 * reloaded from a phonebook request on every resume. onCreate clears stored ParentContact rows,
 * reads the class from the intent and the teacher from preferences, then builds the views and the
 * adapter. The response to queryContacts replaces parentContactList and calls refreshUI, which
 * tags each contact with a pinyin initial, sorts the shared sortParentContactList, hands it to the
 * adapter and saves the contacts. Tapping the search box slides the content up and opens a search
 * screen, and any returning result slides it back down. Back, by button or key, returns the parent
 * count to the caller.
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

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
import com.veldavio.familyforteacher.adapter.ContactParentAdapter;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.ParentContact;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.bean.UserProfile;
import com.veldavio.familyforteacher.constant.RequestCode;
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

/**
 * 班级联系方式  主界面
 **/
public class ClassContactsActivity extends BaseActivity {

    private static final String TAG = ClassContactsActivity.class.getSimpleName();

    private View headerView;
    private ListView lvParents, lvTeachers;

    private String accessToken;
    private TextView tvEmptyData, tvTip;
    private LinearLayout llSearch;
    private RelativeLayout rlContact;
    /**
     * Raw contacts from the last successful response; it is also the source of the parentNum count
     * returned on back.
     */
    private List<ParentContact> parentContactList = new ArrayList<>();
    private Teacher teacher;
    private Clazz clazz;
    private ContactParentAdapter parentContactAdapter;
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    private SideBar sideBar;
    private EditText etkeyWord;
    /**
     * Upward slide distance computed when the search box gains focus; kept so onActivityResult can
     * play the reverse slide over the same distance.
     */
    private float y;
    private int height;
    private TextView dialog;
    /**
     * Sorted contacts shown by the adapter; classifyParentContact clears and refills this same
     * list object in place.
     */
    private List<ParentContact> sortParentContactList = new ArrayList<ParentContact>();
    private SystemBarTintManager tintManager;
    private UserProfile userProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_contacts);
        //清空数据库中的家长联系人信息
        FamilyApplication.liteOrm.deleteAll(ParentContact.class);

        // On KitKat and later the status and navigation bars are made translucent before the tint
        // color is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setStatusBarTintColor(R.color.status_bar_white_color);

        pinyinComparator = new PinyinComparator();
        characterParser = CharacterParser.getInstance();
        accessToken = PreferenceManager.getInstance().getString(
            "accessToken", "");
        clazz = (Clazz)getIntent().getSerializableExtra("class");
        teacher = PreferenceManager.getInstance().get("teacherProfile",
                Teacher.class);
        // Both the teacher profile and the class are needed for the request and the title; without
        // either the screen shows a re-login toast and closes without building views.
        if (teacher != null && clazz != null) {
            initView();
            initAdapter();
            // This first refresh renders whatever parentContactList holds, initially an empty
            // list, before any network result arrives.
            refreshUI();
        } else {
            CommonUtils.showToast(this, "请重新登录");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Contacts are fetched on each resume, so the list reloads after returning from the parent
        // check screen.
        queryContacts();
        // The pending count is read per class, under a key suffixed with the class id; zero or
        // less hides the tip and the operator text, otherwise both are shown and open
        // ParentCheckActivity through onClick, and a count of 3 shows "+3".
        int unverifiedNum = PreferenceManager.getInstance().getInt("unverifiedNum"+clazz.getClassId(),0);
        if (unverifiedNum <= 0){
            showOperatorText(false);
            tvTip.setVisibility(View.GONE);
        }else {
            showOperatorText(true);
            setOperatorOnClickListener(this);
            tvTip.setOnClickListener(this);
            tvTip.setVisibility(View.VISIBLE);
            setOperatorText("+"+PreferenceManager.getInstance().getInt("unverifiedNum" + clazz.getClassId(),0));
        }
    }

    private void initView() {
        setClassName("" + clazz.getClassName());
        setBackListener(this);

        tvTip = (TextView)findViewById(R.id.tvTips);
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
            public void onFocusChange(View view, boolean hasFocus) {
                // Focus is cleared at once, so the box is never used for typing here; it only
                // starts the slide-and-open sequence.
                if (hasFocus) {
                    etkeyWord.clearFocus();
                    // The slide distance is the search bar's top minus 11dp on Marshmallow and
                    // later, or minus 22dp on earlier versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        y = (llSearch.getY() - UnitConvertUtils.dip2px(ClassContactsActivity.this, 11.0F));
                    } else {
                        y = (llSearch.getY() - UnitConvertUtils.dip2px(ClassContactsActivity.this, 22.0F));
                    }
                    height = llSearch.getHeight();
                    TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -y);
                    animation.setDuration(300);
                    // fillAfter keeps the content at the raised position after the animation ends,
                    // until onActivityResult plays the reverse slide.
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Intent intent = new Intent(ClassContactsActivity.this, SearchContactActivity.class);
                            intent.putExtra("class", clazz);
                            etkeyWord.clearFocus();
                            // Request code 100 only serves to get onActivityResult called back;
                            // the result data is not inspected.
                            startActivityForResult(intent, 100);
                            ClassContactsActivity.this.overridePendingTransition(R.anim.animation_2, R.anim.animation_1);
                        }
                    });
                    rlContact.startAnimation(animation);
                }
            }
        });
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                int position = parentContactAdapter.getPositionForSection(s.charAt(0));
                // A position of -1 is treated as no matching row for the touched letter, and
                // nothing scrolls.
                if (position != -1) {
                    Log.e(TAG, "position+s" + position + s);
                    lvParents.setItemChecked(position,true);
                    lvParents.setSelection(position);
                    lvParents.smoothScrollToPosition(position);
                    parentContactAdapter.notifyDataSetChanged();
                }
            }
        });
        sideBar.setTextView(dialog);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every returning result whatever its request code, sliding the content from -y
        // back to 0 to undo the search slide.
        TranslateAnimation animation = new TranslateAnimation(0, 0, -y, 0);
        animation.setDuration(300);
        animation.setFillAfter(true);
        rlContact.startAnimation(animation);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initAdapter() {
        // The adapter is bound to sortParentContactList, which later refreshes refill in place.
        parentContactAdapter = new ContactParentAdapter(ClassContactsActivity.this, sortParentContactList, clazz);
        lvParents.setAdapter(parentContactAdapter);
    }

    /**
     * Converts each nickname to pinyin and upper-cases its first letter to make the section title:
     * pinyin starting with "z" gives "Z", while a digit or other non-letter gives "#". The pinyin
     * must have at least one character, since substring(0, 1) throws on an empty string. A null or
     * empty input leaves sortParentContactList unchanged, though it is still sorted.
     */
    private void classifyParentContact(List<ParentContact> parentContactList) {
        if (!CollectionUtils.isEmpty(parentContactList)) {
            if (sortParentContactList != null) {
                sortParentContactList.clear();
            } else
                sortParentContactList = new ArrayList<ParentContact>();
            for (ParentContact parentContact : parentContactList) {
                String pinyin = characterParser.getSelling(parentContact.getNickname());
                String sortString = pinyin.substring(0, 1).toUpperCase();
                if (sortString.matches("[A-Z]")) {
                    parentContact.setTitle(sortString.toUpperCase());
                } else {
                    parentContact.setTitle("#");
                }
                sortParentContactList.add(parentContact);
            }
        }
        // Sorting compares titles only, and Collections.sort is stable, so contacts under the same
        // letter keep their incoming order.
        Collections.sort(sortParentContactList, pinyinComparator);
    }

    /**
     * Requests the class phonebook for the teacher's school and the class's grade and class ids;
     * Volley delivers the response and error callbacks on the main thread.
     */
    private void queryContacts() {
        String requestUrl = String.format("https://api.example:21410/v1/class/phonebook?schoolId=%s&gradeId=%s&classId=%s",
                teacher.getSchoolId(), clazz.getGradeId(), clazz.getClassId());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query queryContacts result:" + jsonObj.toString());
                try {
                    // The envelope must carry resultStatus, resultData and errorMessage; if any is
                    // absent, getString or getBoolean throws JSONException, which ends in the
                    // query-failed toast.
                    boolean resultStatus = jsonObj.getBoolean("resultStatus");
                    String result = jsonObj.getString("resultData");
                    String errorMessage = jsonObj.getString("errorMessage");
                    if (!resultStatus) {
                        CommonUtils.showToast(ClassContactsActivity.this, errorMessage);
                        return;
                    }
                    // An empty resultData skips parsing but still reaches refreshUI, which
                    // re-renders the previous list.
                    if (!StringUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        // 获取老师列表
                        jsonObject.getString("teachers");
                        // 获取家长列表
                        String classmates = jsonObject.getString("classmates");
                        // Only a non-empty classmates string replaces parentContactList; otherwise
                        // the earlier list is kept and checked below.
                        if (!StringUtils.isEmpty(classmates)) {
                            parentContactList = JsonUtils.json2list(classmates, ParentContact.class);
                        }

                        // With no contacts, the empty-state text replaces the list and the method
                        // returns before refreshUI, so the adapter keeps its previous rows.
                        if (CollectionUtils.isEmpty(parentContactList)) {
                            tvEmptyData.setText("暂无家长");
                            tvEmptyData.setVisibility(View.VISIBLE);
                            lvParents.setVisibility(View.GONE);
                            return;
                        } else {
                            tvEmptyData.setVisibility(View.GONE);
                            lvParents.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e1) {
                    Log.e(TAG, "Query student behavior falied.", e1);
                    CommonUtils.showToast(ClassContactsActivity.this, "查询失败");
                    return;
                }
                refreshUI();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Network and HTTP failures only show a toast; the current list stays as it is.
                CommonUtils.showToast(ClassContactsActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request sends the stored access token as a header.
                HashMap<String, String> headers = new HashMap<String, String>();
                // 添加accessToken
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lyBack:
                Intent mIntent = new Intent();
                // parentNum reports the raw contact count to the caller, or 0 when the list is
                // null.
                mIntent.putExtra("parentNum", parentContactList==null ? 0 : parentContactList.size());
                setResult(RequestCode.CLASS_CONTACT_FORRESULT, mIntent);
                finish();
                break;
            // The tip and the operator text both open the parent check screen for this class.
            case R.id.tvTips:
            case R.id.tvOperator:
                Intent intent = new Intent(this,ParentCheckActivity.class);
                intent.putExtra("class",clazz);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void refreshUI() {
        // Guards the classification step, which iterates the list; after the adapter is updated
        // the contacts are saved to local storage.
        if (parentContactList != null) {
            classifyParentContact(parentContactList);
            parentContactAdapter.setData(sortParentContactList);
            parentContactAdapter.notifyDataSetChanged();
            FamilyApplication.liteOrm.save(parentContactList);
        }
    }

    /**
     * Orders contacts by section title: "@" sorts first, "#" last, and letters alphabetically. For
     * example, "B" against "#" returns -1, "#" against "A" returns 1, "C" against "A" returns a
     * positive compareTo value, and equal titles return 0.
     */
    private class PinyinComparator implements Comparator<ParentContact> {

        @Override
        public int compare(ParentContact parentContact, ParentContact parentContact2) {
            // 这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
            if (parentContact.getTitle().equals(parentContact2.getTitle())) {
                return 0;
            } else if (parentContact.getTitle().equals("@")
                    || parentContact2.getTitle().equals("#")) {
                return -1;
            } else if (parentContact.getTitle().equals("#")
                    || parentContact2.getTitle().equals("@")) {
                return 1;
            } else {
                return parentContact.getTitle().compareTo(parentContact2.getTitle());
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key (repeat count 0) finishes with the parentNum
        // result, as the back button does. The method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent mIntent = new Intent();
            mIntent.putExtra("parentNum", parentContactList==null ? 0 : parentContactList.size());
            setResult(RequestCode.CLASS_CONTACT_FORRESULT, mIntent);
            finish();
        }
        return false;
    }
}
