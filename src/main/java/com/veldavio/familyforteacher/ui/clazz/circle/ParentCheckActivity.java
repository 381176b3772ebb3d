/*
 * Shows a class's parent link requests that are still awaiting review and lets the teacher approve
 * or reject each one. onCreate reads the class from the launching intent and the teacher profile
 * and access token from PreferenceManager, then builds the list adapter and fetches the pending
 * entries with a Volley GET. Each row's approve button posts a PASS verdict at once, while its
 * reject button stores the row in select_parentCheck and opens a dialog whose checked radio button
 * label becomes the rejection opinion. Both requests carry the token in an accessToken header, and
 * a successful verdict removes the row from the list and lowers a per-class pending counter kept
 * in preferences.
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.ParentCheck;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentCheckActivity extends BaseActivity {

    private static final String TAG = ParentCheckActivity.class.getSimpleName();

    private ListView lvParentCheck;
    /**
     * Reject dialog built once in initViews and reused for every row; its save and cancel views
     * send their clicks to onClick.
     */
    private Dialog dialogNoPass;

    private CommonAdapter<ParentCheck> adapterParentCheck;
    private List<ParentCheck> listParentCheck = new ArrayList<>();
    /**
     * Radio button currently checked in the reject dialog; strNoPass holds its label, which is
     * sent as the rejection opinion.
     */
    private RadioButton checkRadioButton;
    private String strNoPass;
    /**
     * Row whose reject button was pressed last; onClick reads it when the dialog's save view is
     * tapped, so it has to be set before the dialog is shown.
     */
    private ParentCheck select_parentCheck;

    private String accessToken;
    private Teacher teacher;
    private Clazz clazz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_check);
        initViews();
        clazz = (Clazz) getIntent().getSerializableExtra("class");
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // All three values are needed to build and authorise the requests; if any is missing, only
        // a toast is shown and neither the adapter nor the query is set up.
        if (teacher == null || clazz == null || StringUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(this, "请重新登录");
        } else {
            // The adapter must exist before the query runs, because the response handler hands the
            // parsed list to it.
            initAdapter();
            queryParentCheckList();
        }
    }

    private void initViews() {
        showBack(true);
        setBackImageResouce(R.drawable.icon_back);
        setHeadTitle("家长审核");
        lvParentCheck = (ListView) findViewById(R.id.lvParentCheck);
        dialogNoPass = new Dialog(this, R.style.customDialog);
        dialogNoPass.setContentView(R.layout.dialog_parentcheck_nopass);
        dialogNoPass.setCanceledOnTouchOutside(false);
        View viewSave = dialogNoPass.findViewById(R.id.tvSave);
        viewSave.setOnClickListener(this);
        View viewCancle = dialogNoPass.findViewById(R.id.ivCancle);
        viewCancle.setOnClickListener(this);
        final RadioGroup radioGroup = (RadioGroup) dialogNoPass.findViewById(R.id.radioGroup);
        // Captures the button checked by default so strNoPass has a value even if the user saves
        // without touching the group; the dialog layout needs one button checked, since
        // getCheckedRadioButtonId returns -1 otherwise and no button is found.
        checkRadioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
        strNoPass = checkRadioButton.getText().toString();
        //为RadioGroup设置监听事件
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Keeps checkRadioButton and strNoPass in step with the user's choice, so the
                // latest label is the one posted on save.
                checkRadioButton = (RadioButton)radioGroup.findViewById(checkedId);
                strNoPass = checkRadioButton.getText().toString();
            }
        });
    }

    private void initAdapter() {
        // Starts empty; rows appear once refreshUI hands it the fetched list.
        adapterParentCheck = new CommonAdapter<ParentCheck>(this, new ArrayList<ParentCheck>(), R.layout.listview_item_parent_check) {
            @Override
            public void convert(ViewHolder holder, final ParentCheck parentCheck) {
                holder.setText(R.id.tvContactsName, parentCheck.getGuardian());
                ImageLoader.getInstance().displayImage(parentCheck.getAvatar(),
                        (ImageView) holder.getView(R.id.ivAvatar));
                // Listeners are set again on every bind because list rows are recycled, so each
                // click must target the ParentCheck now bound to this row.
                holder.getView(R.id.ivUnPass).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select_parentCheck = parentCheck;
                        dialogNoPass.show();
                    }
                });
                holder.getView(R.id.tvPass).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Approval skips the dialog and posts straight away with a fixed opinion
                        // text.
                        postParentCheckList(parentCheck, "PASS", "同意");
                    }
                });
            }
        };
        lvParentCheck.setAdapter(adapterParentCheck);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSave:
                // Posts the remembered row with the label of the checked radio button, then closes
                // the dialog without waiting for the response.
                postParentCheckList(select_parentCheck, "REJECT", strNoPass);
                dialogNoPass.dismiss();
                break;
            case R.id.ivCancle:
                dialogNoPass.dismiss();
                break;
        }
    }

    private void queryParentCheckList() {
        // The school, grade and class ids pick which pending requests the server returns.
        String url = String.format("https://api.familyschool.example:21410/v1/teach/kinship/unverified?schoolId=%s&gradeId=%s&classId=%s",
                teacher.getSchoolId(), clazz.getGradeId(), clazz.getClassId());
        Log.e(TAG, "url" + url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "Query duty list result:" + jsonObj.toString());
                        boolean resultStatus;
                        String result;
                        String errorMessage;
                        // All three keys must be present; if any is missing or has the wrong type,
                        // JSONException ends handling with a server-error toast.
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            CommonUtils.showToast(ParentCheckActivity.this, "服务器异常");
                            return;
                        }
                        if (!resultStatus) {
                            CommonUtils.showToast(ParentCheckActivity.this, errorMessage);
                            return;
                        } else {
                            // An empty resultData keeps the previous listParentCheck instead of
                            // parsing.
                            if (!StringUtils.isEmpty(result)) {
                                listParentCheck = JsonUtils.json2list(result, ParentCheck.class);
                            }
                            // Only a non-empty list is pushed to the adapter through refreshUI.
                            if (CollectionUtils.isEmpty(listParentCheck)) {
                                listParentCheck = Collections.emptyList();
                            } else {
                                refreshUI();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        CommonUtils.showToast(ParentCheckActivity.this, "网络异常");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                //设置token
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    /**
     * @param checkState PASS , REJECT
     */
    private void postParentCheckList(final ParentCheck parentCheck, String checkState, String checkOpinion) {
        // The request body holds kinshipId, checkState (PASS or REJECT) and checkOpinion, turned
        // into a JSON object.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("kinshipId", parentCheck.getKinshipId());
        paramsMap.put("checkState", checkState);
        paramsMap.put("checkOpinion", checkOpinion);
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://api.familyschool.example:21410/v1/teach/kinship/verify", jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "Query duty list result:" + jsonObj.toString());
                        boolean resultStatus;
                        String errorMessage;
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            // The value is thrown away, but reading it sends a response that lacks
                            // resultData into the server-error branch.
                            jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            CommonUtils.showToast(ParentCheckActivity.this, "服务器异常");
                            return;
                        }
                        if (!resultStatus) {
                            CommonUtils.showToast(ParentCheckActivity.this, errorMessage);
                        } else {
                            CommonUtils.showToast(ParentCheckActivity.this, "审核成功");
                            // Lowers the per-class pending counter stored under "unverifiedNum"
                            // plus the class id, read with a default of 0; for class id 5 holding
                            // 3, the key unverifiedNum5 becomes 2.
                            PreferenceManager.getInstance().putInt("unverifiedNum" + clazz.getClassId(),
                                    PreferenceManager.getInstance().getInt("unverifiedNum" + clazz.getClassId(), 0) - 1);
                            // The reviewed entry leaves the list and the adapter redraws without a
                            // new query.
                            listParentCheck.remove(parentCheck);
                            adapterParentCheck.setData(listParentCheck);
                            adapterParentCheck.notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        CommonUtils.showToast(ParentCheckActivity.this, "网络异常");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                //设置token
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Hands the current listParentCheck to the adapter and asks the ListView to redraw.
     */
    private void refreshUI() {
        adapterParentCheck.setData(listParentCheck);
        adapterParentCheck.notifyDataSetChanged();
    }

}
