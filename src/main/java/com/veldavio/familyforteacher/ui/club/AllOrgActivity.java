/*
 * Lists the clubs of the teacher's school in pages of 20, fetched by GET with the access token in
 * a header and shown through a CommonAdapter. listOrg is the shared state: each page is merged
 * into it, refreshUI hands it to the adapter, and item clicks read from it to open
 * OrgDetailsActivity. onResume reloads page 1 after a 300 ms delay. A top swipe resets to page 1,
 * while a bottom swipe advances startIndex and appends the next page. Leaving by the back button
 * or the back key sends message 1 to ClubMainFragment's handler before finishing.
 */
package com.veldavio.familyforteacher.ui.club;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Organization;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AllOrgActivity extends BaseActivity implements
		SwipyRefreshLayout.OnRefreshListener {
	private static final String TAG = AllOrgActivity.class.getSimpleName();
	private ListView lvOrg;
	private CommonAdapter<Organization> adapterOrg;
	/**
	 * Rows shown on screen. Item clicks index into this list, so it must keep the same order as
	 * the adapter's data.
	 */
	private List<Organization> listOrg = new ArrayList<Organization>();
	/**
	 * Holds only the latest page parsed from a response before it is merged into listOrg.
	 */
	private List<Organization> temp_allList = new ArrayList<Organization>();
	/**
	 * Page number sent as pageNo, starting at 1. It is reset to 1 on resume and on a top swipe,
	 * and incremented on a bottom swipe.
	 */
	private int startIndex = 1;
	private String accessToken;
	private Teacher teacher;

	/** 上拉刷新或下拉加载 */
	private SwipyRefreshLayout mSwipyRefreshLayout;
	/**下拉刷新*/
	private final int TOP_REFRESH = 1;
	/**上拉加载*/ 
	private final int BOTTOM_REFRESH = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org);
		accessToken = PreferenceManager.getInstance().getString("accessToken", "");
		teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
		// Returns right after finish so that the views and adapter are never set up without a
		// token and profile.
		if(StringUtils.isEmpty(accessToken) || teacher==null) {
			CommonUtils.showToast(this, "请重新登录");
			finish();
			return;
		}
		initViews();
		initAdapter();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	
	private void initViews() {
		showBack(true);
		showClassText(false);
		setBackListener(this);
		setBackImageResouce(R.drawable.icon_back);
		setHeadTitle("全校社团");
		setHeadTitleColor(R.color.white);
		lvOrg = (ListView) findViewById(R.id.lvOrg);
		mSwipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.main_SwipyRefreshLayout);
		mSwipyRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.deepblue));
		mSwipyRefreshLayout.setOnRefreshListener(this);
	}
	
	private void initAdapter() {
		adapterOrg = new CommonAdapter<Organization>(this, new ArrayList<Organization>(), R.layout.listview_item_org) {
			@Override
			public void convert(ViewHolder holder, Organization organization) {
				ImageLoader.getInstance().displayImage(organization.getClubIcon()+"@450w_450h",
						(ImageView) holder.getView(R.id.ivAvatar));
				holder.setText(R.id.tvOrgName, organization.getClubName() + "");
				holder.setText(R.id.tvGrade, organization.getGrades() + "");
				holder.setText(R.id.tvOrgDate, organization.getWeekdays() + "");
				// Joins the two times with "~"; for example, 14:00 and 15:30 show as 14:00~15:30.
				holder.setText(R.id.tvOrgTime, organization.getBeginTime() + "~" + organization.getEndTime());
				holder.setText(R.id.tvOrgNum, organization.getMemberCount() + "人");
			}
		};
		lvOrg.setAdapter(adapterOrg);
		lvOrg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(AllOrgActivity.this,
						OrgDetailsActivity.class);
				// position indexes listOrg rather than the adapter.
				intent.putExtra("organization",listOrg.get(position));
				startActivity(intent);
			}
		});
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lyBack:
			ClubMainFragment.handler.sendEmptyMessage(1);
			finish();
			break;
		default:
			break;
		}
	}
	
	private void initData() {
		startIndex = 1;
		createListData();
	}

	/**
	 * 清空列表后延迟查询社团列表
	 */
	private void createListData() {
		// Clears the rows first. The query then runs 300 ms later on a main-thread Handler and
		// uses the startIndex field as it stands when the runnable runs.
		if (listOrg != null) {
			listOrg.clear();
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				queryOrgList(startIndex);
			}
		}, 300);
	}

	/**
	 * 新增数据
	 */
	private void addListData(List<Organization> list, int newIndex) {
		queryOrgList(newIndex);
	}
	
	/**
	 * Only TOP_REFRESH clears listOrg; BOTTOM_REFRESH keeps the existing rows so the next page is
	 * appended. The spinner is stopped at once, before the request answers.
	 */
	private void dataOption(int opstatus, int newIndex){
		switch(opstatus){
		case TOP_REFRESH:
			//清空list
			listOrg.clear();
			break;
		}
		addListData(listOrg,newIndex);
		mSwipyRefreshLayout.setRefreshing(false);
	}
	
	/**
	 * 查询社团列表
	 */
	private void queryOrgList(int startIndex) {
		// The parameter startIndex shadows the field, so the checks below compare the page that
		// was requested. For example, page 3 is sent as pageNo=3&pageSize=20.
		int pageNo = startIndex;
		int pageSize = 20;
		String requestUrl = String.format("https://family.example:21410/v1/teach/club/list?schoolId=%s&pageNo=%s&pageSize=%s", teacher.getSchoolId(), pageNo, pageSize);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObj) {
				boolean resultStatus;
				String result;
				String errorMessage;
				try {
					// 获取请求结果
					resultStatus = jsonObj.getBoolean("resultStatus");
					result = jsonObj.getString("resultData");
					errorMessage = jsonObj.getString("errorMessage");
				} catch (JSONException e) {
					CommonUtils.showToast(AllOrgActivity.this, "服务器异常");
					return;
				}

				// 处理结果
				if (!resultStatus) {
					CommonUtils.showToast(AllOrgActivity.this, errorMessage);
				} else {
					// The previous page is cleared. If resultData is empty, temp_allList stays an
					// empty list and falls into the empty-page branch.
					if(temp_allList!=null) {
						temp_allList.clear();
					}
					if(!StringUtils.isEmpty(result)) {
						temp_allList = JsonUtils.json2list(result, Organization.class);
					}
					// On page 1 a non-empty page replaces listOrg; on any later page it is
					// appended. An empty later page only shows a toast and returns, while an empty
					// page 1 clears listOrg.
					if (!CollectionUtils.isEmpty(temp_allList)) {
						if(startIndex == 1) {
							if(listOrg != null)
								listOrg.clear();
							else
								listOrg = new ArrayList<Organization>();
							listOrg.addAll(temp_allList);
						} else {
							if(listOrg==null) {
								listOrg = new ArrayList<Organization>();
							}
							listOrg.addAll(temp_allList);
						}
					} else {
						if(startIndex != 1) {
							CommonUtils.showToast(AllOrgActivity.this, "没有更多社团了");
							return;
						} else {
							if(listOrg!=null)
								listOrg.clear();
						}
					}
					// The adapter is updated only when listOrg has rows to show.
					if (!CollectionUtils.isEmpty(listOrg)) {
						refreshUI();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				CommonUtils.showToast(AllOrgActivity.this, "网络异常");
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("accessToken", accessToken);
				return map;
			}
		};
		requestQueue.add(request);
	}
	
	/**
	 * 刷新UI
	 */
	private void refreshUI() {
		// Hands listOrg to the adapter, then notifies it so the ListView redraws.
		adapterOrg.setData(listOrg);
		adapterOrg.notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same notify-then-finish path as the back button.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			ClubMainFragment.handler.sendEmptyMessage(1);
			finish();
		}
		return false;
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// 下拉刷新
		if (direction.equals(SwipyRefreshLayoutDirection.TOP)) {
			// A top swipe restarts from page 1, and dataOption clears the list before querying.
			// Any other direction asks for the next page.
			this.startIndex = 1;
			this.dataOption(TOP_REFRESH, startIndex);
		} else { // 上拉加载
			startIndex++;
			this.dataOption(BOTTOM_REFRESH, startIndex);
		}
	}
	
}
