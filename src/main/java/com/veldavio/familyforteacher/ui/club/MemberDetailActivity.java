/*
 * Shows one club member's details and lets the teacher dial that member's phone or remove the
 * member from the club. onCreate reads the club id and the serialized ClubMember from the intent.
 * queryMemberDetail then fetches the details, stores them in memberDetail and fills the views
 * through refreshUI. The telephone row works only once memberDetail has loaded. Deleting goes from
 * tvDelete to the confirmation dialog to deleteDetail. A successful delete also removes the member
 * from the local database and closes the screen.
 */
package com.veldavio.familyforteacher.ui.club;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClubMember;
import com.veldavio.familyforteacher.bean.MemberDetail;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberDetailActivity extends BaseActivity {
    /**
     * log标识
     */
    private static final String TAG = MemberDetailActivity.class.getSimpleName();
    private TextView tvName;
    private TextView tvClass;
    private TextView tvRearched;
    private TextView tvNoRearched;
    private TextView tvTelephone;
    private ImageView ivAvatar;
    private LinearLayout llTelephone;
    private TextView tvDelete;
    private Dialog quitDialog;
    private String accessToken;
    /**
     * Passed in under the extra member. Its member id goes into both request URLs, so it must be
     * non-null before queryMemberDetail runs in onCreate.
     */
    private ClubMember clubMember;
    /**
     * Null until a detail response parses successfully. onClick checks it before dialing, while
     * refreshUI is called only after it has been set.
     */
    private MemberDetail memberDetail;
    /**
     * Defaults to 0 when the intent has no clubId extra, and that 0 is still sent in both
     * requests.
     */
    private int clubId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        clubId = getIntent().getIntExtra("clubId", 0);
        clubMember = (ClubMember) getIntent().getSerializableExtra("member");
        initViews();
        queryMemberDetail();
    }

    private void initViews() {
        showBack(true);
        showClassText(false);
        setBackImageResouce(R.drawable.icon_back);
        setHeadTitle("详细信息");
        setHeadTitleColor(R.color.white);
        tvName = (TextView) findViewById(R.id.tvName);
        tvClass = (TextView) findViewById(R.id.tvGradeClass);
        tvRearched = (TextView) findViewById(R.id.tvRearched);
        tvNoRearched = (TextView) findViewById(R.id.tvNoRearched);
        tvTelephone = (TextView) findViewById(R.id.tvTelephone);
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        llTelephone = (LinearLayout) findViewById(R.id.llTelephone);
        llTelephone.setOnClickListener(this);
        tvDelete = (TextView) findViewById(R.id.tvDelete);
        tvDelete.setOnClickListener(this);
        // A single dialog serves as the delete confirmation, with its text set here. Its cancel
        // and confirm buttons both route to this activity's onClick.
        quitDialog = new Dialog(this, R.style.customDialog);
        quitDialog.setContentView(R.layout.dialog_delete);
        TextView tvTips = (TextView) quitDialog.findViewById(R.id.tvTips);
        tvTips.setText("您确定要删除该成员吗？");
        LinearLayout llSave = (LinearLayout) quitDialog.findViewById(R.id.llSave);
        LinearLayout llCancle = (LinearLayout) quitDialog.findViewById(R.id.llCancle);
        llCancle.setOnClickListener(this);
        llSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDelete:
                quitDialog.show();
                break;
            case R.id.llTelephone:
                // Dialing needs a loaded detail whose number is non-empty and made only of digits.
                // The reluctant \d+? still has to cover the whole string under matches(), so 12345
                // dials but 123-45 shows the wrong-number toast.
                if (memberDetail != null && !StringUtils.isEmpty(memberDetail.getPhoneNumber())) {
                    Pattern p = Pattern.compile("\\d+?");
                    Matcher match = p.matcher(memberDetail.getPhoneNumber());
                    if (match.matches()) {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself.
                        Intent intent_tel = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + memberDetail.getPhoneNumber()));
                        intent_tel.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent_tel);
                    } else {
                        CommonUtils.showToast(MemberDetailActivity.this, "号码不正确");
                    }
                } else {
                    CommonUtils.showToast(MemberDetailActivity.this, "该家长没有对应的电话号码");
                }

                break;
            case R.id.llCancle:
                quitDialog.dismiss();
                break;
            case R.id.llSave:
                deleteDetail();
                break;
            default:
                break;
        }
    }

    /**
     * 请求获取详细信息
     */
    private void queryMemberDetail() {
        // %s formats the int club id and the member id into the query string. For example, club 7
        // and member 42 give clubId=7&memberId=42.
        String requestUrl = String.format("https://api.service.example:21410/v1/teach/club/member/info?clubId=%s&memberId=%s",
                clubId, clubMember.getMemberId());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query org list result:" + jsonObj.toString());
                boolean resultStatus;
                String result;
                String errorMessage;
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(MemberDetailActivity.this, "服务器异常");
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(MemberDetailActivity.this, errorMessage);
                } else {
                    // The detail is parsed only when resultData is non-empty. If memberDetail is
                    // still null afterwards, the views are left untouched.
                    if (!StringUtils.isEmpty(result)) {
                        memberDetail = JsonUtils.json2obj(result, MemberDetail.class);
                    }
                    if (memberDetail == null) {
                        return;
                    }
                    refreshUI();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Query org list falied.", error);
                CommonUtils.showToast(MemberDetailActivity.this, "网络异常");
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
     * 请求删除社团成员
     */
    private void deleteDetail() {
        // Sends a DELETE with the same clubId and memberId query parameters as the detail request,
        // using the same access token header.
        String requestUrl = String.format("https://api.service.example:21410/v1/teach/club/member/delete?clubId=%s&memberId=%s",
                clubId, clubMember.getMemberId());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query org list result:" + jsonObj.toString());
                boolean resultStatus;
                String errorMessage;
                try {
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    // The value is read but not used. Because the read throws when the key is
                    // absent, a response without resultData still ends in the server-error toast,
                    // as with the other requests.
                    jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(MemberDetailActivity.this, "服务器异常");
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(MemberDetailActivity.this, errorMessage);
                } else {
                    CommonUtils.showToast(MemberDetailActivity.this, "删除社团成员成功");
                    // After the success toast, the locally stored ClubMember is deleted through
                    // FamilyApplication.liteOrm, and finish then returns to the previous screen.
                    FamilyApplication.liteOrm.delete(clubMember);
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Query org list falied.", error);
                CommonUtils.showToast(MemberDetailActivity.this, "网络异常");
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
     * Grade and class names are joined with no separator. The attendance lines show present and
     * absent totals, so 8 and 2 produce two labels ending in 8 and 2 followed by the times
     * character.
     */
    private void refreshUI() {
        tvName.setText(memberDetail.getNickname());
        Log.e(TAG, memberDetail.getGradeName() + memberDetail.getClassName());
        tvClass.setText(memberDetail.getGradeName() + memberDetail.getClassName());
        tvRearched.setText("社团活动参与 " + memberDetail.getPresentTimes() + "次");
        tvNoRearched.setText("社团活动未到 " + memberDetail.getAbsentTimes() + "次");
        tvTelephone.setText(memberDetail.getPhoneNumber());
        ImageLoader.getInstance().displayImage(memberDetail.getAvatar(), ivAvatar);
    }
}
