/*
 * Shows the students of one class, fetched from the school API, as a list grouped and sorted by
 * the first pinyin letter of each name, lets the user mark several, and returns the marked
 * students when the header's confirm text is tapped. onCreate reads the class and a selection map
 * from the intent and the teacher profile from preferences, builds the views, then starts the
 * request. The response fills listSortParticipant through refreshUI and classifyParentContact, and
 * the SortAdapter shows that list and keeps the selection map keyed by student id. onClick turns
 * that map back into Participant objects for the caller.
 */
package com.veldavio.familyforteacher.ui.clazz;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CharacterParser;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.adapter.SortAdapter;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.Participant;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;
import com.veldavio.familyforteacher.widgets.SideBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckParticipantActivity extends BaseActivity {
    private static final String TAG = CheckParticipantActivity.class.getSimpleName();
    /**
     * Resource ids of the theme's close animations, filled in onCreate and used by finish; each is
     * 0 when the theme does not define it.
     */
    protected int activityCloseEnterAnimation;
    protected int activityCloseExitAnimation;
    private String accessToken;
    private Teacher teacher;
    private Clazz clazz;

    private ProgressDialog progressBar;

    private SortAdapter sortAdapter;
    private ListView lvParticipant;
    private SideBar sideBar;
    private TextView dialog;
    /**
     * Raw server result, replaced by each successful response.
     */
    private List<Participant> listParticipant = new ArrayList<>();
    /**
     * Sorted list shown by the adapter and searched by onClick; classifyParentContact appends to
     * it.
     */
    private List<Participant> listSortParticipant = new ArrayList<>();
    private List<Participant> listParticipant_Select = new ArrayList<>();

    private PinyinComparator pinyinComparator;
    private CharacterParser characterParser;
    /**
     * Marks keyed by student id, true meaning chosen; replaced in onCreate by the caller's
     * "linkedHashMap" extra, or by null when that extra is absent, and then passed to the adapter.
     */
    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_participant);
        setStatusBarTintColor(R.color.status_bar_white_color);
        // Two-step theme lookup: first the windowAnimationStyle resource, then the close enter and
        // exit animations inside that style; each TypedArray is recycled once read.
        TypedArray activityStyle = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
        activityStyle.recycle();
        activityStyle = getTheme().obtainStyledAttributes(windowAnimationStyleResId, new int[]{
                android.R.attr.activityCloseEnterAnimation,
                android.R.attr.activityCloseExitAnimation
        });
        activityCloseEnterAnimation = activityStyle.getResourceId(0, 0);
        activityCloseExitAnimation = activityStyle.getResourceId(1, 0);
        activityStyle.recycle();

        mSelectMap = (HashMap) getIntent().getSerializableExtra("linkedHashMap");
        clazz = (Clazz) getIntent().getSerializableExtra("class");
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);

        // Without a stored teacher profile or a class, no views are set up and no request is sent;
        // only a toast asks the user to log in again.
        if (teacher != null && clazz != null) {
            initViews();

            pinyinComparator = new PinyinComparator();
            characterParser = CharacterParser.getInstance();

            queryParticipantList();
        } else {
            CommonUtils.showToast(this, "请重新登录");
        }
    }

    private void initViews() {
        Log.e(TAG, "initViews");
        showBack(true);
        showClassText(false);
        showOperatorText(true);
        setHeadBackgroudColor(R.color.white);
        setBackImageResouce(R.drawable.icon_unpass);
        setHeadTitle("参与人");
        setOperatorText("确定");
        setTvOperatorTextColor(R.color.blue);
        setHeadTitleColor(R.color.textmiddleGreyColor);
        // Taps on the header's confirm text come back to this activity's onClick.
        setOperatorOnClickListener(this);

        sideBar = (SideBar) findViewById(R.id.sidebar);
        dialog = (TextView) findViewById(R.id.dialog);
        lvParticipant = (ListView) findViewById(R.id.lvParticipant);

        sortAdapter = new SortAdapter(this, listSortParticipant, mSelectMap);
        lvParticipant.setAdapter(sortAdapter);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = sortAdapter.getPositionForSection(s.charAt(0));
                // -1 from the adapter means no participant has this letter, so the list stays
                // where it is; otherwise it jumps to one past the reported position.
                if (position != -1) {
                    lvParticipant.setSelection(position + 1);
                }
            }
        });
        sideBar.setTextView(dialog);
    }

    @Override
    public void onClick(View v) {
        // Only the header's confirm text is handled; every other view id is ignored.
        switch (v.getId()) {
            case R.id.tvOperator:
                Intent mIntent = new Intent();
                List<Participant> participantList = new ArrayList<>();
                // Reads the selection from the adapter, not from the field of the same name that
                // this local hides; if that map is null the tap does nothing and the screen stays
                // open.
                HashMap<Integer, Boolean> mSelectMap = sortAdapter.getmSelectMap();
                if (mSelectMap != null) {
                    if (listSortParticipant != null) {
                        Set<Map.Entry<Integer, Boolean>> set = mSelectMap.entrySet();
                        Iterator<Map.Entry<Integer, Boolean>> iter = set.iterator();
                        while (iter.hasNext()) {
                            Map.Entry<Integer, Boolean> entry = iter.next();
                            Integer key = entry.getKey();
                            Boolean val = entry.getValue();
                            // Only entries marked true count, and for each one every listed
                            // participant with that student id is added, so the result follows the
                            // map's iteration order rather than the list's. Example: a map
                            // {12=true, 7=false, 3=true} yields the participant with id 12, then
                            // the one with id 3.
                            if (val) {
                                for (Participant participant : listSortParticipant) {
                                    if (participant.getStudentId() == key) {
                                        participantList.add(participant);
                                        Log.e(TAG, "participant--" + participant.getName());
                                    }
                                }
                            }
                        }
                    }
                    // The list is an ArrayList, which is Serializable. Result code 0 is the value
                    // of Activity.RESULT_CANCELED, so the caller has to read "participantList"
                    // rather than test for RESULT_OK; an empty list goes back when nothing is
                    // marked.
                    mIntent.putExtra("participantList", (Serializable) participantList);
                    setResult(0, mIntent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void queryParticipantList() {
        // Asks for the students of the class identified by the teacher's school id and the class's
        // grade and class ids, as a GET with no body.
        String url = String.format("https://api.school.example:21410/v1/class/students?schoolId=%s&gradeId=%s&classId=%s",
                teacher.getSchoolId(), clazz.getGradeId(), clazz.getClassId());
        Log.e(TAG, "url" + url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.d(TAG, "Query event list result:" + jsonObj.toString());
                        boolean resultStatus;
                        String result;
                        String errorMessage;
                        // All three fields must be present, errorMessage even on success; if any
                        // is missing the response counts as a server error and the list is not
                        // touched.
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            CommonUtils.showToast(CheckParticipantActivity.this, "服务器异常");
                            return;
                        }

                        if (!resultStatus) {
                            CommonUtils.showToast(CheckParticipantActivity.this, errorMessage);
                        } else {
                            // A null or empty result from json2list becomes an immutable empty
                            // list, so refreshUI still runs and the list stays empty.
                            listParticipant = JsonUtils.json2list(result, Participant.class);
                            if (CollectionUtils.isEmpty(listParticipant)) {
                                listParticipant = Collections.emptyList();
                            } else {
                                Log.e(TAG, "listBadRecord not null");
                            }
                            refreshUI();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        CommonUtils.showToast(CheckParticipantActivity.this, "网络异常");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", PreferenceManager.getInstance().getString("accessToken", ""));
                return headers;
            }
        };

        // The listeners run later, after onCreate has returned, on the queue inherited from
        // BaseActivity.
        requestQueue.add(request);
    }

    private void refreshUI() {
        if (listParticipant != null) {
            // classifyParentContact appends to listSortParticipant rather than replacing it; the
            // adapter is then given that list and told to redraw.
            classifyParentContact(listParticipant);
            sortAdapter.setData(listSortParticipant);
            sortAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 按拼音首字母设置分组标题并排序
     */
    private void classifyParentContact(List<Participant> listParentContact) {
        // Example: a name whose pinyin starts with "l" gets the title "L"; one whose pinyin starts
        // with a digit or other non-letter gets "#". The title is written onto the participant
        // object itself.
        if (!CollectionUtils.isEmpty(listParentContact)) {
            for (Participant parentContact : listParentContact) {
                //汉字转换成拼音
                String pinyin = characterParser.getSelling(parentContact.getName());
                String sortString = pinyin.substring(0, 1).toUpperCase();

                // 正则表达式，判断首字母是否是英文字母
                if (sortString.matches("[A-Z]")) {
                    parentContact.setTitle(sortString.toUpperCase());
                } else {
                    parentContact.setTitle("#");
                }
                listSortParticipant.add(parentContact);
            }
        }
        // Runs even when nothing was added. Collections.sort is stable, so participants with the
        // same title keep their server order.
        Collections.sort(listSortParticipant, pinyinComparator);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the close animations read in onCreate; it has to follow super.finish to affect
        // this transition.
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }

    // "@" 排在最前，"#" 排在最后
    private class PinyinComparator implements Comparator<Participant> {

        /**
         * Titles must be non-null. Equal titles compare as 0, "@" sorts before and "#" after every
         * other title, and the rest compare as strings: "C" against "A" is positive, and "K"
         * against "#" returns -1.
         */
        public int compare(Participant o1, Participant o2) {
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
