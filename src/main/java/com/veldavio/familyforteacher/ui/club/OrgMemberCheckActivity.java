/*
 * Shows the club members still waiting for review and lets the teacher pass or reject each one.
 * onCreate reads the club id from the intent and the saved access token; only when a token exists
 * does it build the list adapter and send a GET for members whose status is WAIT. Each row's two
 * buttons call postParentCheckList, which POSTs the decision and, on success, removes that member
 * from listParentCheck, redraws the list and lowers a per-club waiting count kept in preferences.
 * Both requests send the token as an accessToken header and read a response with resultStatus,
 * resultData and errorMessage.
 */
package com.veldavio.familyforteacher.ui.club;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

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
import com.veldavio.familyforteacher.bean.ClubMember;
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

/**
 * 社团成员审核界面
 */
public class OrgMemberCheckActivity extends BaseActivity {

    private static final String TAG = OrgMemberCheckActivity.class.getSimpleName();
    private ListView lvParentCheck;

    /**
     * Backing list for the adapter; queryOrgMemberList replaces it with the parsed result and a
     * successful review removes the handled member from it.
     */
    private List<ClubMember> listParentCheck = new ArrayList<ClubMember>();
    private CommonAdapter<ClubMember> adapterParentCheck;

    private String accessToken;
    private ParentCheck select_parentCheck;
    private int clubId;
    private Teacher teacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_check);
        // Falls back to 0 when the caller did not pass a clubId extra; that 0 then goes into both
        // the query and the review body.
        clubId = getIntent().getIntExtra("clubId", 0);
        initViews();
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // Without a token no adapter is built and no request is sent, so the screen stays empty
        // behind the toast.
        if (StringUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(this, "请重新登录");
        } else {
            initAdapter();
            queryOrgMemberList();
        }
    }

    private void initViews() {
        showBack(true);
        setBackImageResouce(R.drawable.icon_back);
        setHeadTitle("社团成员审核");
        lvParentCheck = (ListView) findViewById(R.id.lvParentCheck);
    }

    private void initAdapter() {
        // The adapter starts from its own empty list; rows appear only after setData hands it
        // listParentCheck.
        adapterParentCheck = new CommonAdapter<ClubMember>(this, new ArrayList<ClubMember>(), R.layout.listview_item_parent_check) {
            @Override
            public void convert(final ViewHolder holder, final ClubMember clubMember) {
                holder.setText(R.id.tvContactsName, clubMember.getNickname());
                ImageLoader.getInstance().displayImage(clubMember.getAvatar(), (ImageView) holder.getView(R.id.ivAvatar));
                // Rows are recycled, so listeners are set again on every bind; the final
                // clubMember captured here makes each button act on the member shown in that row.
                holder.getView(R.id.ivUnPass).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postParentCheckList(clubMember, "REJECT");
                    }
                });
                holder.getView(R.id.tvPass).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postParentCheckList(clubMember, "PASS");
                    }
                });
            }
        };
        lvParentCheck.setAdapter(adapterParentCheck);
    }

    /**
     * No view id is handled here; the switch falls through to default.
     */
    @Override
   public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    private void queryOrgMemberList() {
        // checkStatus is fixed to WAIT, so only members awaiting review are fetched; with clubId
        // 12 the query reads clubId=12&checkStatus=WAIT.
        String url = String.format("https://api.campus.example:21410/v1/teach/club/member?clubId=%s&checkStatus=%s", clubId, "WAIT");
        Log.e(TAG, "url" + url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "Query duty list result:" + jsonObj.toString());
                        boolean resultStatus;
                        String result, errorMessage;
                        // All three envelope fields must be present; if any one is missing,
                        // getBoolean or getString throws and only the server-error toast is shown.
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e1) {
                            CommonUtils.showToast(OrgMemberCheckActivity.this, "服务器异常");
                            return;
                        }
                        if (!resultStatus) {
                            CommonUtils.showToast(OrgMemberCheckActivity.this, errorMessage);
                        } else {
                            // An empty resultData skips parsing and keeps the current list.
                            if (!StringUtils.isEmpty(result)) {
                                listParentCheck = JsonUtils.json2list(result, ClubMember.class);
                            }
                            // With no members the adapter is left untouched and no refresh
                            // happens.
                            if (CollectionUtils.isEmpty(listParentCheck)) {
                                listParentCheck = Collections.emptyList();
                            } else {
                                refreshUI();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(OrgMemberCheckActivity.this, "网络异常");

            }
        }) {
            // Adds the saved token to the request headers; the review POST below builds the same
            // header.
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);

    }

    /**
     * Sends one review decision, where checkState is PASS or REJECT depending on which row button
     * was tapped.
     */
    private void postParentCheckList(final ClubMember clubMember, final String checkState) {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("memberId", clubMember.getMemberId());
        paramsMap.put("clubId", clubId);
        paramsMap.put("checkStatus", checkState);

        // Body looks like {"memberId":…, "clubId":…, "checkStatus":"PASS"}.
        JSONObject jsonObj = new JSONObject(paramsMap);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.campus.example:21410/v1/teach/club/member/verify", jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "Query duty list result:" + jsonObj.toString());
                        boolean resultStatus;
                        String result, errorMessage;
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e1) {
                            CommonUtils.showToast(OrgMemberCheckActivity.this, "服务器异常");
                            return;
                        }
                        if (!resultStatus) {
                            CommonUtils.showToast(OrgMemberCheckActivity.this, errorMessage);
                        } else {
                            CommonUtils.showToast(OrgMemberCheckActivity.this, "审核成功");
                            // Lowers the stored waiting count for this club by one, for example
                            // from 3 to 2 under key waitOrgMember7 when clubId is 7; with no
                            // stored value it reads 0 and writes -1.
                            PreferenceManager.getInstance().putInt("waitOrgMember" + clubId, PreferenceManager.getInstance().getInt("waitOrgMember" + clubId, 0) - 1);
                            // List.remove(Object) matches by equals, so the row drops only if that
                            // member object is still in the list; on an error reply or network
                            // failure the list stays as it was.
                            listParentCheck.remove(clubMember);
                            adapterParentCheck.setData(listParentCheck);
                            adapterParentCheck.notifyDataSetChanged();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(OrgMemberCheckActivity.this, "网络异常");
            }
        }) {
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Hands the current list to the adapter and asks the ListView to redraw.
     */
    private void refreshUI() {
        adapterParentCheck.setData(listParentCheck);
        adapterParentCheck.notifyDataSetChanged();
    }
}
