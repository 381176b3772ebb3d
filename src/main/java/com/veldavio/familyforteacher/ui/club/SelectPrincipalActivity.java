/*
 * Lists the club principals stored through liteOrm and lets the user tick several of them,
 * returning the ticked ones to the caller. onCreate loads the teacher profile, access token and a
 * preselection map from the intent, then builds the views and an adapter that shares that map.
 * refreshUI drops the signed-in teacher, gives each remaining principal an index letter, sorts
 * them and hands them to the adapter. A side bar jumps to a letter, and tapping the search field
 * slides the list up and opens SearchTeacherActivity, whose pick is merged back into the
 * selection. The confirm button returns every principal whose map entry is true.
 */
package com.veldavio.familyforteacher.ui.club;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CharacterParser;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.common.utils.UnitConvertUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.adapter.ClubTeacherSortAdapter;
import com.veldavio.familyforteacher.bean.ClubPrincipal;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;
import com.veldavio.familyforteacher.widgets.SideBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SelectPrincipalActivity extends BaseActivity {
    private final static String TAG = SelectPrincipalActivity.class.getSimpleName();
    private TextView tvHeadTitle;
    private ListView lvTeacher;
    private ClubTeacherSortAdapter clubTeacherSortAdapter;
    /**
     * Replaced in onCreate by every ClubPrincipal row from liteOrm; onClick builds the result from
     * this list in stored order, not from the sorted one.
     */
    private List<ClubPrincipal> clubTeacherList = new ArrayList<ClubPrincipal>();
    private SideBar sideBar;
    private TextView dialog;
    private EditText etkeyWord;
    private PinyinComparator pinyinComparator;
    /**
     * Filtered, titled and sorted copy that the adapter displays and that onActivityResult
     * searches to find a row to scroll to.
     */
    private List<ClubPrincipal> sortclubTeacherList = new ArrayList<ClubPrincipal>();
    private Teacher teacher;
    private CharacterParser characterParser;
    private RelativeLayout rlContact;
    private TextView tvTips;
    private TextView tvClassName;
    private TextView tvOperator;
    private LinearLayout llSearch;
    /**
     * Keyed by principal account id; true means ticked, while false or a missing key both mean not
     * ticked.
     */
    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();
    private String accessToken;
    /**
     * Distance the contact area is slid upward; set when the search field gains focus and reused
     * in onActivityResult to slide back by the same amount.
     */
    private float y;
    private int height;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_contacts);
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // The caller's preselection replaces the empty LinkedHashMap set at the field, and this
        // object is the one passed to the adapter.
        mSelectMap = (HashMap<Integer, Boolean>) getIntent().getSerializableExtra("mSelectMap");
        // Without a stored profile or token the activity shows a toast and finishes before any
        // view or adapter exists.
        if (teacher == null || StringUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(this, "请重新登录");
            finish();
            return;
        }
        pinyinComparator = new PinyinComparator();
        characterParser = CharacterParser.getInstance();
        setStatusBarTintColor(R.color.white);
        // initViews must run before initAdapter because the adapter is attached to lvTeacher; the
        // adapter is built around the still-empty list and only gets data in refreshUI.
        initViews();
        initAdapter();
        clubTeacherList = FamilyApplication.liteOrm.query(ClubPrincipal.class);
        refreshUI();
    }
    private void initViews() {
        // Uses the ids crossed over: the view with id tvOperator is hidden, and the one with id
        // tvTips becomes the confirm button, which is why onClick matches R.id.tvTips.
        tvTips = (TextView)findViewById(R.id.tvOperator);
        tvTips.setVisibility(View.GONE);
        tvClassName = (TextView)findViewById(R.id.tvClassName);
        tvClassName.setVisibility(View.GONE);
        tvOperator = (TextView)findViewById(R.id.tvTips);
        tvOperator.setText("确认");
        tvOperator.setOnClickListener(this);
        tvOperator.setTextColor(getResources().getColor(R.color.blue));
        setHeadBackgroudColor(R.color.white);
        setBackImageResouce(R.drawable.icon_back_grey);
        setHeadTitleColor(R.color.textmiddleGreyColor);
        tvHeadTitle = (TextView) findViewById(R.id.tvHeaderTitle);
        tvHeadTitle.setText("社团负责人");
        lvTeacher = (ListView) findViewById(R.id.lvParent);
        lvTeacher.requestFocus();
        rlContact = (RelativeLayout) findViewById(R.id.rlContact);
        sideBar = (SideBar) findViewById(R.id.sidebar);
        dialog = (TextView) findViewById(R.id.dialog);
        llSearch = (LinearLayout) findViewById(R.id.search);
        etkeyWord = (EditText) findViewById(R.id.etSearchKey);
        etkeyWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus is dropped at once so the field never takes typing here; searching happens
                // in SearchTeacherActivity once the slide animation ends.
                if (hasFocus) {
                    etkeyWord.clearFocus();
                    // The slide distance is the search bar's Y minus 11 dp from API 23 up, or 22
                    // dp below it; e.g. a bar at 300 px with 11 dp equal to 22 px gives y = 278.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        y =  llSearch.getY()-UnitConvertUtils.dip2px(SelectPrincipalActivity.this,11);
                    }else {
                        y =  llSearch.getY()-UnitConvertUtils.dip2px(SelectPrincipalActivity.this,22);
                    }
                    height = llSearch.getHeight();
                    TranslateAnimation animation =  new TranslateAnimation(0.0f, 0.0f, 0.0f, -y);
                    animation.setDuration(300);//设置动画持续时间
                    // Keeps the contact area at its moved position until onActivityResult animates
                    // it back down.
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
                            //动画结束时的操作
                            Intent intent = new Intent(SelectPrincipalActivity.this, SearchTeacherActivity.class);
                            intent.putExtra("selectNum",clubTeacherSortAdapter.getSelectNum());
                            etkeyWord.clearFocus();
                            startActivityForResult(intent, RequestCode.SEARCH_TEACHER_FORRESULT);
                            SelectPrincipalActivity.this.overridePendingTransition(R.anim.animation_2, R.anim.animation_1);
                        }
                    });
                    rlContact.startAnimation(animation);
                }
            }
        });
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The adapter is asked for the first row filed under the touched letter; -1 means
                // no principal has that letter, so nothing moves.
                int position = clubTeacherSortAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    Log.e(TAG,"position+s"+position+s);
                    // Checks and scrolls to the row one past the index the adapter returned, not
                    // the index itself.
                    lvTeacher.setItemChecked(position+1, true);//设置列表项被选中
                    lvTeacher.setSelection(position+1);
                    lvTeacher.smoothScrollToPosition(position+1);
                    clubTeacherSortAdapter.notifyDataSetChanged();
                }
            }
        });
        sideBar.setTextView(dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The reverse slide runs for every result, before requestCode is checked, so the list
        // always returns from the offset set by the focus listener.
        TranslateAnimation animation1 =  new TranslateAnimation(0.0f, 0.0f, -y, 0.0f);
        animation1.setDuration(300);//设置动画持续时间
        animation1.setFillAfter(true);
        rlContact.startAnimation(animation1);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RequestCode.SEARCH_TEACHER_FORRESULT:
                // data is null when the search screen closes without a pick; then only the slide
                // back happens.
                if (data != null) {
                    ClubPrincipal clubPrincipal = (ClubPrincipal) data.getSerializableExtra("ClubPrincipal");
                    mSelectMap.put(clubPrincipal.getAccountId(),true);
                    clubTeacherSortAdapter.notifyDataSetChanged();
                    int position = 0;
                    // Linear search of the displayed list for the picked account id; the first
                    // match is scrolled to, and no match leaves the list where it is.
                    if(!CollectionUtils.isEmpty(sortclubTeacherList)) {
                        for(int i = 0; i < sortclubTeacherList.size();i++){
                            if (clubPrincipal.getAccountId() == sortclubTeacherList.get(i).getAccountId()) {
                                position = i;
                                lvTeacher.smoothScrollToPosition(position);
                                break;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * 显示适配器
     */
    private void initAdapter() {
        clubTeacherSortAdapter = new ClubTeacherSortAdapter(this, clubTeacherList,mSelectMap);
        lvTeacher.setAdapter(clubTeacherSortAdapter);
    }

    /**
     * 班级联系人分类
     *
     * @param others
     */
    private void classifyParentContact(List<ClubPrincipal> others) {
        // Gives each principal a title from the first letter of its nickname's spelling from
        // CharacterParser, e.g. a spelling starting with "w" gives "W" and one starting with a
        // digit gives "#", then sorts. On null or empty input the list is not cleared, so its
        // previous contents are sorted again and kept.
        if (!CollectionUtils.isEmpty(others)) {
            if (sortclubTeacherList != null) {
                sortclubTeacherList.clear();
            } else {
                sortclubTeacherList = new ArrayList<ClubPrincipal>();
            }
            for (ClubPrincipal parentContact : others) {
                String sortString = characterParser.getSelling(parentContact.getNickname()).substring(0, 1).toUpperCase();
                if (sortString.matches("[A-Z]")) {
                    parentContact.setTitle(sortString.toUpperCase());
                } else {
                    parentContact.setTitle("#");
                }
                sortclubTeacherList.add(parentContact);
            }
        }
        Collections.sort(sortclubTeacherList, pinyinComparator);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvTips:
                Intent mIntent = new Intent();
                List<ClubPrincipal> select_clubTeacherList = new ArrayList<ClubPrincipal>();
                // The selection is read back from the adapter, which holds the taps made in the
                // list as well as the search pick.
                HashMap<Integer ,Boolean> mSelectMap = clubTeacherSortAdapter.getmSelectMap();
                // With no map the click does nothing and the activity stays open.
                if(mSelectMap != null){
                    if(clubTeacherList!=null){
                        for (ClubPrincipal participant:clubTeacherList) {
                            // Only entries mapped to true are returned; a missing key is skipped
                            // before unboxing.
                            if(mSelectMap.get(participant.getAccountId()) != null){
                                if(mSelectMap.get(participant.getAccountId()))
                                    select_clubTeacherList.add(participant);
                            }
                        }
                    }
                    mIntent.putExtra("selectClubTeacherList",(Serializable)select_clubTeacherList);
                    // The constant SELECT_TEACHER_FORRESULT is sent as the result code, so the
                    // caller must compare resultCode against it.
                    setResult(RequestCode.SELECT_TEACHER_FORRESULT,mIntent);
                    finish();
                }
                break;
        }
    }


    /**
     * 刷新联系人列表
     */
    private void refreshUI() {
        // Builds the displayed list from clubTeacherList without the signed-in teacher, then saves
        // that filtered list back through liteOrm.
        if (clubTeacherList != null) {
            List<ClubPrincipal> tempClubList = new ArrayList<ClubPrincipal>();
            for (ClubPrincipal clubPrincipal:clubTeacherList) {
                // teacher is non-null here because onCreate returns early otherwise; the match is
                // exact nickname equality, so every principal with the teacher's nickname is
                // dropped, and an empty teacher nickname drops none.
                if(!StringUtils.isEmpty(teacher.getNickname()) && teacher.getNickname().equals(clubPrincipal.getNickname())){
                    continue;
                }
                tempClubList.add(clubPrincipal);
            }
            classifyParentContact(tempClubList);
            clubTeacherSortAdapter.setData(sortclubTeacherList);
            clubTeacherSortAdapter.notifyDataSetChanged();
            FamilyApplication.liteOrm.save(tempClubList);
        }
    }

    /**
     * Orders by title: equal titles tie, "@" goes first, "#" goes last, and other titles compare
     * as strings. For example, "#" against "B" returns 1, so "#" sorts after, while "A" against
     * "C" is negative.
     */
    private class PinyinComparator implements Comparator<ClubPrincipal> {
        @Override
        // 用来排序的
        public int compare(ClubPrincipal o1, ClubPrincipal o2) {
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
}
