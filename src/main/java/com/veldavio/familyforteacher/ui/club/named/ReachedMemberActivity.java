/*
 * Lists the members already marked present in one club roll call. onCreate reads the club id and
 * roll-call record id from the launching intent and the access token from preferences. It then
 * builds the list adapter over listMember and sends one authenticated GET. The success callback
 * parses resultData into ClubMember objects and hands them to the adapter. Rows show name and
 * avatar only, with both mark buttons hidden. A second method can post a check-in for a member
 * and, on success, drop that member from the list.
 */
package com.veldavio.familyforteacher.ui.club.named;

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
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReachedMemberActivity extends BaseActivity{

	private static final String TAG = ReachedMemberActivity.class.getSimpleName();
	/**
	 * Backing list for the adapter. The query callback replaces it with a newly parsed list, so
	 * the adapter only sees those rows after refreshUI passes the new list in with setData.
	 */
	private List<ClubMember> listMember = new ArrayList<ClubMember>();
	private CommonAdapter<ClubMember> adapterMember;
	/**
	 * Both ids default to 0 when the launching intent lacks the extra, and are sent that way in
	 * the query.
	 */
	private int clubId;
	private int callRecId;
	private String accessToken;
	private ListView lvRearched;

	/**
	 * Order matters here. Views must exist before initAdapter attaches to lvRearched, and the
	 * adapter must exist before the query callback can refresh it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is shared with the not-reached screen; lvNoRearchMember in initViews is
		// looked up in it.
		setContentView(R.layout.activity_not_reached_students);
		clubId = getIntent().getIntExtra("ClubId", 0);
		callRecId = getIntent().getIntExtra("callRecId", 0);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
		initViews();
		initAdapter();
		queryClubNamedList();
	}
	
    private void initViews(){
    	showBack(true);
    	showClassText(false);
    	setBackImageResouce(R.drawable.icon_back);
		setHeadTitle("已到学生");
		setHeadTitleColor(R.color.white);
		lvRearched = (ListView) findViewById(R.id.lvNoRearchMember);
    }
    
    private void initAdapter() {
		adapterMember = new CommonAdapter<ClubMember>(this, listMember, R.layout.listview_item_named_member) {
			@Override
			public void convert(ViewHolder holder, ClubMember clubMember) {
				holder.setText(R.id.tvContactsName, clubMember.getNickname());

				ImageLoader.getInstance().displayImage(clubMember.getAvatar(), (ImageView) holder.getView(R.id.ivAvatar));
				// Both mark buttons are hidden because every row here is already marked; the
				// listener set on ivRearched has an empty body.
				holder.getView(R.id.ivNoRearched).setVisibility(View.GONE);
				holder.getView(R.id.ivRearched).setVisibility(View.GONE);
				holder.getView(R.id.ivRearched).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
			}
		};
		lvRearched.setAdapter(adapterMember);
	}
	
	/**
	 * 获取该社团下成员列表集合
	 */
	private void queryClubNamedList(){
		// %s writes the int ids as decimal text, so clubId 12 and callRecId 5 give
		// clubId=12&callRecId=5.
		String url = String.format("https://api.example:21410/v1/teach/club/present?clubId=%s&callRecId=%s", clubId, callRecId);
		Log.e(TAG,"url" + url);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject jsonObj) {
				Log.e(TAG,"Query club member list result:" + jsonObj.toString());
				boolean resultStatus=false;
				String result = "",errorMessage = "";

				// org.json throws when resultStatus, resultData or errorMessage is absent. All
				// three keys are therefore required even on success; otherwise the server-error
				// toast appears and nothing is parsed.
				try {
					resultStatus = jsonObj.getBoolean("resultStatus");
	                result = jsonObj.getString("resultData");
	                errorMessage = jsonObj.getString("errorMessage");
				} catch (JSONException e) {
					CommonUtils.showToast(ReachedMemberActivity.this, "服务器异常");
					return;
				}

				if (!resultStatus) {
					CommonUtils.showToast(ReachedMemberActivity.this, errorMessage);
					return;
				} else {
					// 解析

					if( ! StringUtils.isEmpty(result)) {
						listMember = JsonUtils.json2list(result, ClubMember.class);
					}
					// A null or empty parsed list becomes an immutable empty list, and refreshUI
					// is not called in that case.
					if (CollectionUtils.isEmpty(listMember)) {
						listMember = Collections.emptyList();
					} else {
						refreshUI();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				CommonUtils.showToast(ReachedMemberActivity.this,"网络异常");
			}
		}){
			// Each request sends the token read in onCreate under an accessToken header.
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
	 * 上传点名结果
	 * @param clubMember	对应社团成员对象
	 * @param _clubId		社团Id
	 * @param studentId		学生Id
	 * @param callRecId		点名提交记录Id
	 * @param remark		备注
	 */
	private void postNamed(final ClubMember clubMember,int _clubId,int studentId,int callRecId,final String remark){
		
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("clubId", _clubId);
		paramsMap.put("studentId", studentId);
		paramsMap.put("callRecId", callRecId);
		paramsMap.put("remark", remark);
		JSONObject jsonObj = new JSONObject(paramsMap);
        // The body is a JSON object of the four arguments, for example clubId 12, studentId 34,
        // callRecId 5, remark PRESENT.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/teach/club/checkin", jsonObj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                boolean resultStatus = false;
                String errorMessage;

                // The errorCode and resultData values are discarded. Reading them only makes a
                // reply that lacks either key fall into the server-error branch.
                try {
                    response.getString("errorCode");
                    resultStatus = response.getBoolean("resultStatus");
                    response.getString("resultData");
                    errorMessage = response.getString("errorMessage");
                } catch (JSONException e) {
                	Log.e(TAG, "publish announce failed.", e);
                    CommonUtils.showToast(ReachedMemberActivity.this,"服务器异常");
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(ReachedMemberActivity.this, errorMessage);
                } else {
                	CommonUtils.showToast(ReachedMemberActivity.this,"点名成功");
                	// Drops the member given by the caller and repaints. This screen keeps no
                	// counts to update.
                	listMember.remove(clubMember);
                	adapterMember.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                CommonUtils.showToast(ReachedMemberActivity.this, "网络异常");
            	
            }
        }){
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
	 * The adapter keeps the list given at construction until setData replaces it, which is why
	 * this is needed after listMember is reassigned.
	 */
	private void refreshUI() {
		adapterMember.setData(listMember);
        adapterMember.notifyDataSetChanged();
 	}

}
