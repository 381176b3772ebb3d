/*
 * Runs a roll call for one club, listing members not yet marked in the current roll-call record
 * and letting the teacher mark each present or absent. onCreate reads ids, both counts and the
 * isNamed and hasCall flags from the intent, then fetches the uncalled members. Each successful
 * mark removes the member, raises one count, and shows the finished panel once the list empties.
 * The counts are static and shared with a static Handler that moves one member from not-reached to
 * reached per message. The top and lower panels open the reached or not-reached lists only once
 * hasCall is true.
 */
package com.veldavio.familyforteacher.ui.club.named;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartNamedActivity extends BaseActivity {

    private static final String TAG = StartNamedActivity.class.getSimpleName();
    private TextView tvRearch, tvNoRearch;
    private LinearLayout llNoRearchedTop, llRearchedTop, llRearched, llNoRearched;
    /**
     * Static fields, reassigned by each initViews call and written by onResume, the query callback
     * and the check-in callback.
     */
    private static TextView tvNoRearchFinish, tvRearchFinish;
    private LinearLayout llFinishedNamed;
    /**
     * isNamed hides both mark buttons on every row. hasCall gates onClick, chooses what an empty
     * query result shows, and becomes true after the first successful check-in.
     */
    private boolean isNamed, hasCall;
    private LinearLayout llState;
    private ListView lvNamedMember;
    private CommonAdapter<ClubMember> adapterClubMember;
    /**
     * Replaced by the query callback; refreshUI gives the new list to the adapter.
     */
    private List<ClubMember> listClubMember = new ArrayList<ClubMember>();
    private int clubId, callRecId;
    private String accessToken;

    /**
     * Shared by every instance and by the static handler. onCreate overwrites both from the
     * intent, defaulting to 0.
     */
    private static int unRearchedNum = 0;
    private static int rearchedNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_named);
        isNamed = getIntent().getBooleanExtra("isNamed", false);
        clubId = getIntent().getIntExtra("ClubId", 0);
        callRecId = getIntent().getIntExtra("callRecId", 0);
        unRearchedNum = getIntent().getIntExtra("unRearchedNum", 0);
        rearchedNum = getIntent().getIntExtra("rearchedNum", 0);
        hasCall = getIntent().getBooleanExtra("hasCall", false);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        initViews();
        initAdaper();
        queryClubNamedList();
    }

    /**
     * Repaints only the finished-panel labels from the static counts, so changes made by handler
     * messages appear there when the screen returns. The top tvRearch and tvNoRearch labels are
     * not updated here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tvNoRearchFinish.setText("  未到 " + unRearchedNum);
        tvRearchFinish.setText("  已到 " + rearchedNum);
    }

    private void initViews() {
        showBack(true);
        showClassText(false);
        setBackImageResouce(R.drawable.icon_back);
        setHeadTitle("点名");
        setHeadTitleColor(R.color.white);
        llState = (LinearLayout) findViewById(R.id.llState);
        lvNamedMember = (ListView) findViewById(R.id.lvNamedMember);
        llFinishedNamed = (LinearLayout) findViewById(R.id.llFinishedNamed);
        tvNoRearch = (TextView) findViewById(R.id.tvNoRearched);
        tvRearch = (TextView) findViewById(R.id.tvRearched);
        // Only the reached label is filled at this point. The not-reached label is first set by
        // refreshUI after members arrive, or by a check-in.
        tvRearch.setText("  已到 " + rearchedNum);
        llNoRearchedTop = (LinearLayout) findViewById(R.id.llNoRearchedTop);
        // The activity is the click listener for all four panels; onClick routes them.
        llNoRearchedTop.setOnClickListener(this);
        llRearchedTop = (LinearLayout) findViewById(R.id.llRearchedTop);
        llRearchedTop.setOnClickListener(this);
        llNoRearched = (LinearLayout) findViewById(R.id.llNoRearched);
        llNoRearched.setOnClickListener(this);
        llRearched = (LinearLayout) findViewById(R.id.llRearched);
        llRearched.setOnClickListener(this);
        tvNoRearchFinish = (TextView) findViewById(R.id.tvNoRearchedFinish);
        tvRearchFinish = (TextView) findViewById(R.id.tvRearchedFinish);

    }

    /**
     * Rows are bound from listClubMember, and each row's buttons post a check-in for that row's
     * member.
     */
    private void initAdaper() {
        adapterClubMember = new CommonAdapter<ClubMember>(this, listClubMember, R.layout.listview_item_named_member) {
            @Override
            public void convert(ViewHolder holder, final ClubMember clubMember) {
                holder.setText(R.id.tvContactsName, clubMember.getNickname());
                ImageLoader.getInstance().displayImage(clubMember.getAvatar(), (ImageView) holder.getView(R.id.ivAvatar));
                ImageView ivNoRearched = holder.getView(R.id.ivNoRearched);
                ImageView ivRearched = holder.getView(R.id.ivRearched);
                // 已点过名时隐藏点名按钮
                if (isNamed) {
                    ivNoRearched.setVisibility(View.GONE);
                    ivRearched.setVisibility(View.GONE);
                } else {
                    ivNoRearched.setVisibility(View.VISIBLE);
                    ivRearched.setVisibility(View.VISIBLE);
                }
                // Each listener captures its row's member and posts its memberId as studentId with
                // remark ABSENT or PRESENT. The remark string later decides which count goes up.
                ivNoRearched.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postNamed(clubMember, clubId, clubMember.getMemberId(), callRecId, "ABSENT");
                    }
                });
                ivRearched.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        postNamed(clubMember, clubId, clubMember.getMemberId(), callRecId, "PRESENT");
                    }
                });
            }
        };
        lvNamedMember.setAdapter(adapterClubMember);
    }

    /**
     * The top and lower reached panels share one case, and so do the two not-reached panels.
     * Without hasCall only a toast is shown; otherwise the target screen receives this screen's
     * ClubId and callRecId extras.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llRearchedTop:
            case R.id.llRearched:
                if (!hasCall) {
                    CommonUtils.showToast(StartNamedActivity.this, "还没点过名");
                    break;
                }
                Intent intent = new Intent(StartNamedActivity.this,ReachedMemberActivity.class);
                intent.putExtra("ClubId", clubId);
                intent.putExtra("callRecId", callRecId);
                startActivity(intent);
                break;

            case R.id.llNoRearchedTop:
            case R.id.llNoRearched:
            	if (!hasCall) {
            		CommonUtils.showToast(StartNamedActivity.this, "还没点过名");
            		break;
            	}
                Intent intent2 = new Intent(StartNamedActivity.this,NoReachedActivity.class);
                intent2.putExtra("ClubId", clubId);
                intent2.putExtra("callRecId", callRecId);
                startActivity(intent2);
                break;
            default:
                break;
        }
    }

    /**
     * 获取该社团下成员未到列表集合
     */
    private void queryClubNamedList() {
        // %s writes the int ids as decimal text; with missing extras both are 0.
        String url = String.format("https://api.example:21410/v1/teach/club/uncall?clubId=%s&callRecId=%s", clubId, callRecId);
        Log.e(TAG, "url" + url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "Query club member list result:" + jsonObj.toString());
                        boolean resultStatus = false;
                        String result = "", errorMessage = "";

                        // Any of the three keys missing throws JSONException, which ends with the
                        // server-error toast and no list change.
                        try {
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                            errorMessage = jsonObj.getString("errorMessage");
                        } catch (JSONException e) {
                            CommonUtils.showToast(StartNamedActivity.this, "服务器异常");
                            return;
                        }

                        if (!resultStatus) {
                            CommonUtils.showToast(StartNamedActivity.this, errorMessage);
                            return;
                        } else {
                            // 解析
                            if (!StringUtils.isEmpty(result)) {
                                listClubMember = JsonUtils.json2list(result, ClubMember.class);
                            }
                            // With no uncalled members, an existing call shows the finished panel
                            // with the totals passed in. Otherwise a toast says no member had
                            // joined before this call began. In both cases llState is hidden.
                            if (CollectionUtils.isEmpty(listClubMember)) {
                                listClubMember = Collections.emptyList();
                                if (hasCall) {
                                    llFinishedNamed.setVisibility(View.VISIBLE);
                                    tvNoRearchFinish.setText("  未到 " + unRearchedNum);
                                    tvRearchFinish.setText("  已到 " + rearchedNum);
                                } else {
                                    CommonUtils.showToast(StartNamedActivity.this, "该次点名开始之前还没成员加入");
                                }
                                llState.setVisibility(View.GONE);
                            } else {
                                // Members remain, so llState is shown, the finished panel is
                                // hidden and the list is loaded.
                                llState.setVisibility(View.VISIBLE);
                                llFinishedNamed.setVisibility(View.GONE);
                                refreshUI();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(StartNamedActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        // requestQueue comes from BaseActivity. Volley delivers responses on the main thread by
        // default, which lets the callbacks touch views directly.
        requestQueue.add(request);
    }

    /**
     * 上传点名结果
     *
     * @param clubMember 对应社团成员对象
     * @param _clubId    社团Id
     * @param studentId  学生Id
     * @param callRecId  点名提交记录Id
     * @param remark     备注
     */
    private void postNamed(final ClubMember clubMember,int _clubId, int studentId, int callRecId, final String remark) {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("clubId", _clubId);
        paramsMap.put("studentId", studentId);
        paramsMap.put("callRecId", callRecId);
        paramsMap.put("remark", remark);
        JSONObject jsonObj = new JSONObject(paramsMap);
        // The body is a JSON object of the four arguments, for example clubId 12, studentId 34,
        // callRecId 5, remark ABSENT.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/teach/club/checkin", jsonObj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        boolean resultStatus = false;
                        String errorMessage;

                        // The errorCode and resultData values go unused; reading them sends a
                        // reply lacking either key into the JSONException branch.
                        try {
                            response.getString("errorCode");
                            resultStatus = response.getBoolean("resultStatus");
                            response.getString("resultData");
                            errorMessage = response.getString("errorMessage");
                        } catch (JSONException e) {
                            Log.e(TAG, "publish announce failed.", e);
                            CommonUtils.showToast(StartNamedActivity.this, "服务器异常");
                            return;
                        }
                        if (!resultStatus) {
                            CommonUtils.showToast(StartNamedActivity.this, errorMessage);
                        } else {
                        	// A successful check-in means this call now has entries, which unlocks
                        	// the reached and not-reached screens in onClick.
                        	hasCall = true;
                            CommonUtils.showToast(StartNamedActivity.this, "点名成功");
                            listClubMember.remove(clubMember);
                            adapterClubMember.notifyDataSetChanged();
                            // The remark picks the counter. For example, rearchedNum 3 and a
                            // PRESENT tap give 4 and the label "  已到 4"; any other remark changes
                            // neither count.
                            if (remark.equals("PRESENT")) {
                                rearchedNum++;
                                tvRearch.setText("  已到 " + rearchedNum);
                            } else if (remark.equals("ABSENT")) {
                                unRearchedNum++;
                                tvNoRearch.setText("  未到 " + unRearchedNum);
                            }
                            // When the last member is marked, the list and llState are hidden and
                            // the finished panel shows both totals.
                            if (CollectionUtils.isEmpty(listClubMember)) {
                                llState.setVisibility(View.GONE);
                                lvNamedMember.setVisibility(View.GONE);
                                llFinishedNamed.setVisibility(View.VISIBLE);
                                tvNoRearchFinish.setText("  未到 " + unRearchedNum);
                                tvRearchFinish.setText("  已到 " + rearchedNum);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(StartNamedActivity.this, "网络异常");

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

    private void refreshUI() {
        // The compound assignment both stores the new static count and supplies it to the label.
        // With unRearchedNum 10 from the intent and 4 members returned, the field becomes 6 and
        // the label reads "  未到 6". Each call subtracts the current list size again.
        tvNoRearch.setText("  未到 " + (unRearchedNum -= listClubMember.size()));
        adapterClubMember.setData(listClubMember);
        adapterClubMember.notifyDataSetChanged();
    }

    /**
     * 收到消息时把一名未到成员计为已到
     */
    public static Handler handler = new Handler() {
        // The message contents are ignored and no view is updated here; the labels pick up the
        // changed counts at the next onResume or check-in.
        @Override
        public void handleMessage(Message msg) {
            unRearchedNum--;
            rearchedNum++;

        }
    };

}
