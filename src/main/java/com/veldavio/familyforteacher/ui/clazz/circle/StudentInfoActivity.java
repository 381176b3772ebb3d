/*
 * Shows one student's profile to a teacher. From it the teacher can call the parent, open a chat,
 * browse the growth album or class circle and, as a head teacher, delete the student from the
 * class. onCreate reads the stored access token and teacher profile plus the studentId,
 * phoneNumber and class extras, then builds the views and the photo grid adapter before sending
 * the profile GET. That response fills studentInfo, which refreshUI and most click branches depend
 * on; until it arrives those branches do nothing or pass no album data. Deletion goes through a
 * confirmation dialog, then a DELETE request that closes the screen on success.
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.StudentInfo;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生详细信息
 */
public class StudentInfoActivity extends BaseActivity {
	private static final String TAG = StudentInfoActivity.class.getSimpleName();
	/**
	 * Backs the photo grid, showing one image URL per cell through ImageLoader; refreshUI replaces
	 * its data once the profile arrives.
	 */
	private CommonAdapter<String> adapter; // 宝宝相册
	private LinearLayout lyClassCircle;//班级圈
	private LinearLayout lyPicture;//成长纪录
	private LinearLayout lyDelete;//删除按钮
	private ImageView ivAvatar;//学生头像
	private TextView tvName;//学生姓名
	private TextView tvTelephone;//家长电话
	private TextView tvPictureNum;//宝宝相册数
	private GridView gvPicture;//宝宝相册
	private ImageView ivChat;// 聊天,单聊
	private ImageView ivTelephone;// 拨打电话

	/**
	 * Read from the launching intent; 0 means no student was passed, which onCreate treats as
	 * nothing to show and closes the screen.
	 */
	private int studentId;
	/**
	 * Number handed in by the caller and shown in the telephone row; the dial button instead uses
	 * the number from the loaded profile.
	 */
	private String phoneNumber;
	private Teacher teacher;
	private String accessToken;
	/**
	 * Stays null until the profile request succeeds and its resultData parses; onClick checks it
	 * before dialing, chatting or attaching album pictures.
	 */
	private StudentInfo studentInfo;
	/**
	 * Forwarded to ClassCircleActivity and supplies the classId for the delete request.
	 */
	private Clazz clazz;
	/**
	 * Starting, empty list the adapter is created with.
	 */
	private List<String> pictureUrlList = new ArrayList<String>();
	private ProgressDialog progressDialogr;
	/**
	 * Confirmation dialog whose llSave and llCancle rows route back to onClick.
	 */
	private Dialog quitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_info);


		// Both the token and the teacher profile must exist; without them only a re-login toast is
		// shown and no view, dialog or request is set up.
		accessToken = PreferenceManager.getInstance().getString("accessToken", "");
		teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
		studentId = getIntent().getIntExtra("studentId", 0);
		phoneNumber = getIntent().getStringExtra("phoneNumber");
		clazz = (Clazz) getIntent().getSerializableExtra("class");
		if (teacher == null || StringUtils.isEmpty(accessToken)) {
			CommonUtils.showToast(this, "请重新登录");
			return;
		}

		// Created here but shown only while the delete request is in flight.
		progressDialogr = new ProgressDialog(this);
		progressDialogr.setMessage("正在删除");

		initViews();
		initAdapter();

		// Views and adapter must exist before the query, because its callback writes to them
		// through refreshUI.
		if (studentId > 0) {
			queryStudentInfo();
		} else {
			CommonUtils.showToast(this, "没有关联学生信息");
			finish();
		}
	}

	private void initViews() {
		showBack(true);
		showClassText(false);
		setBackImageResouce(R.drawable.icon_back);
		setHeadTitle("详细信息");

		ivAvatar = (ImageView) findViewById(R.id.ivContactsAvator);
		tvName = (TextView) findViewById(R.id.tvContactsName);
		tvTelephone = (TextView) findViewById(R.id.tvTelephone);
		tvPictureNum = (TextView) findViewById(R.id.tvPictureNum);
		gvPicture = (GridView) findViewById(R.id.gvPicture);
		lyPicture = (LinearLayout) findViewById(R.id.lyPicture);
		lyPicture.setOnClickListener(this);
		lyClassCircle = (LinearLayout) findViewById(R.id.lyClassCircle);
		lyClassCircle.setOnClickListener(this);
		lyClassCircle.setOnClickListener(this);
		lyDelete = (LinearLayout) findViewById(R.id.lyDelete);
		lyDelete.setOnClickListener(this);

		ivChat = (ImageView) findViewById(R.id.ivChat);
		ivTelephone = (ImageView) findViewById(R.id.ivTelephone);
		ivChat.setOnClickListener(this);
		ivTelephone.setOnClickListener(this);

		// Built once and reused; its buttons use this activity as listener, so their ids are
		// handled in the same switch as the screen's own views.
		quitDialog = new Dialog(this, R.style.customDialog);
		quitDialog.setContentView(R.layout.dialog_delete);
		TextView tvTips = (TextView) quitDialog.findViewById(R.id.tvTips);
		tvTips.setText("您确定要删除该信息？");
		LinearLayout llSave = (LinearLayout) quitDialog.findViewById(R.id.llSave);
		LinearLayout llCancle = (LinearLayout) quitDialog.findViewById(R.id.llCancle);
		llCancle.setOnClickListener(this);
		llSave.setOnClickListener(this);
	}

	private void initAdapter(){
		adapter = new CommonAdapter<String>(this, pictureUrlList, R.layout.gridview_item_studentinfo_picture){
			@Override
			public void convert(ViewHolder holder, String s) {
				ImageLoader.getInstance().displayImage(s,(ImageView)holder.getView(R.id.ivPicture));
			}
		};
		gvPicture.setAdapter(adapter);
		// Returning true consumes every touch, so grid cells are not clicked individually; any
		// finger lift on the grid, for example after tapping the third photo, opens the class
		// circle for the current class.
		gvPicture.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					Intent intent = new Intent(StudentInfoActivity.this,ClassCircleActivity.class);
					intent.putExtra("class",clazz);
					startActivity(intent);
				}

				return true;
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivTelephone:
				if (studentInfo == null || StringUtils.isEmpty(studentInfo.getPhoneNumber())) {
					CommonUtils.showToast(this, "该家长没有对应的电话号码");
					return;
				}
				// With matches() the reluctant pattern must still cover the whole string, so only
				// all-digit numbers pass: "0123456" opens the dialer, while "012-3456" shows the
				// invalid-number toast.
				Pattern p = Pattern.compile("\\d+?");
				Matcher match = p.matcher(studentInfo.getPhoneNumber());
				if (!match.matches()) {
					CommonUtils.showToast(this, "号码不正确");
					return;
				}
				try {
					// ACTION_DIAL opens the dialer with the number filled in rather than placing
					// the call; the catch handles devices with no app for it.
					Intent intent_tel = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ studentInfo.getPhoneNumber()));
					intent_tel.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent_tel);
				} catch (Exception e) {
					CommonUtils.showToast(this, "手机不支持拨号功能");
				}
				break;
			case R.id.ivChat:
				// 学生信息尚未加载完成
				if (studentInfo == null) {
					break;
				}
				Intent intent_chat = new Intent(this, ChatActivity.class);
				// The chat partner id is the profile's hxChat value lowercased, and the teacher's
				// own avatar, nickname and contact are sent as the sender side; chatType is fixed
				// at 1.
				intent_chat.putExtra("userHead", teacher.getAvatar());
				intent_chat.putExtra("nickName", studentInfo.getNickname());
				intent_chat.putExtra("avatar", studentInfo.getAvatar());
				intent_chat.putExtra("senderNickName", teacher.getNickname());
				intent_chat.putExtra("phoneNumber", teacher.getContact());
				intent_chat.putExtra("userId", studentInfo.getHxChat().toLowerCase());
				intent_chat.putExtra("chatType", 1);
				startActivity(intent_chat);
				break;
			case R.id.lyPicture:
				// The album screen always opens; the picture list is attached only when a loaded
				// profile has a growth album, otherwise no picture extra is sent.
				Intent intent = new Intent(this,GrowAlbumActivity.class);
				if(studentInfo!=null&&studentInfo.getGrowthAlbum()!=null){
					Log.e(TAG,"studentInfo.getGrowthAlbum()!=null");
					Log.e(TAG,"studentInfo.getGrowthAlbum().getPhotoList()"+studentInfo.getGrowthAlbum().getPictures().size());
					intent.putExtra("picture",(Serializable) studentInfo.getGrowthAlbum().getPictures());
				}
				startActivity(intent);
				break;
			case R.id.lyClassCircle:
				Intent intent_circle = new Intent(this, ClassCircleActivity.class);
				intent_circle.putExtra("class",clazz);
				startActivity(intent_circle);
				break;
			case R.id.lyDelete:
				quitDialog.show();
				break;
			case R.id.llCancle:
				Log.e(TAG,"llCancle----------");
				quitDialog.dismiss();

				break;
			// Dismisses first so the confirmation dialog is gone before deleteStudent shows the
			// progress dialog.
			case R.id.llSave:
				Log.e(TAG,"llSave----------");
				quitDialog.dismiss();
				deleteStudent();


				break;
			default:
				break;
		}
	}

	/**
	 * Loads the profile for studentId with the access token header; on a true resultStatus with
	 * non-empty resultData it parses StudentInfo and redraws, on false it toasts the server's
	 * errorMessage.
	 */
	private void queryStudentInfo() {
		String url = "https://api.example:21410/v1/teach/student/profile?studentId=%s";
		url = String.format(url, studentId);
		Log.e(TAG, "url" + url);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObj) {
				Log.e(TAG, "Query studentlist list result:" + jsonObj.toString());

				boolean resultStatus = false;
				String result = "";
				String errorMessage = "";
				// All three keys must be present; a missing one, even errorMessage on a success
				// response, is treated as a server error and nothing is shown.
				try {
					resultStatus = jsonObj.getBoolean("resultStatus");
					result = jsonObj.getString("resultData");
					errorMessage = jsonObj.getString("errorMessage");
				} catch (JSONException e1) {
					CommonUtils.showToast(StudentInfoActivity.this, "服务器异常");
					return;
				}

				if (!resultStatus) {
					CommonUtils.showToast(StudentInfoActivity.this, errorMessage);
				} else {
					// When resultData is empty, studentInfo is left as it was, which is null on
					// this screen's first load, so the screen stays unfilled.
					if (!StringUtils.isEmpty(result)) {
						studentInfo = JsonUtils.json2obj(result, StudentInfo.class);
					}
					if (studentInfo != null) {
						refreshUI();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				CommonUtils.showToast(StudentInfoActivity.this, "网络异常");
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
 * Sends a DELETE for this student in the current class; the progress dialog covers the request and
 * is dismissed in both callbacks.
 */
private void deleteStudent(){
	Log.e(TAG,"deleteStudent----------");
	progressDialogr.show();
	String requestUrl = "https://api.example:21410/v1/teach/student/delete?classId=%s&studentId=%s";
	requestUrl = String.format(requestUrl,clazz.getClassId() , studentId);

	JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE,
			requestUrl, null, new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject jsonObj) {
			progressDialogr.dismiss();
			Log.e(TAG, "delete student result:" + jsonObj.toString());
			boolean isDelete = false;
			String errorMessage = null;
			try {
				isDelete = jsonObj.getBoolean("resultStatus");
				// resultData and errorCode are read only to require their presence; their values
				// are discarded, and a missing key gives the server-error toast.
				jsonObj.getString("resultData");
				errorMessage = jsonObj.getString("errorMessage");
				jsonObj.getString("errorCode");
			} catch (JSONException e1) {
				CommonUtils.showToast(StudentInfoActivity.this, "服务器异常");
				return;
			}

			if (!isDelete) {
				CommonUtils.showToast(StudentInfoActivity.this, errorMessage);
			} else {

					CommonUtils.showToast(StudentInfoActivity.this, "删除成功");
					// On success the screen closes, returning to whatever launched it.
					finish();

			}

		}
	}, new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError e) {
			progressDialogr.dismiss();
			CommonUtils.showToast(StudentInfoActivity.this, "网络异常");
		}
	}) {
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("accessToken",
					accessToken);
			return headers;
		}
	};
	requestQueue.add(request);
}
	/**
	 * Fills the header, photo count, delete row and grid from studentInfo and the stored teacher;
	 * callers must ensure both are non-null.
	 */
	private void refreshUI() {
		tvName.setText(studentInfo.getNickname());
		ImageLoader.getInstance().displayImage(studentInfo.getAvatar(),ivAvatar);
		tvTelephone.setText(phoneNumber);
		// The count label reads "5张" when the album reports 5 pictures and is hidden for a missing
		// album or a count of 0.
		if(studentInfo.getGrowthAlbum()!=null&&studentInfo.getGrowthAlbum().getPictureNum()>0){
			tvPictureNum.setVisibility(View.VISIBLE);
			tvPictureNum.setText(studentInfo.getGrowthAlbum().getPictureNum()+"张");
		}else{
			tvPictureNum.setVisibility(View.GONE);
		}
		// Only the HEADTEACHER role sees the delete row; any other role, including null, hides it.
		if("HEADTEACHER".equals(teacher.getRole())){
           lyDelete.setVisibility(View.VISIBLE);
		}else{
			lyDelete.setVisibility(View.GONE);
		}
//上传图片URL，用;分割
		String[] picture=null;
		// For example "a.jpg;b.jpg" yields two entries; String.split drops trailing empty pieces,
		// but an empty middle piece as in "a;;b" stays as an empty URL.
		if(!StringUtils.isEmpty(studentInfo.getSplendid())) {
			picture = studentInfo.getSplendid().split(";");
		}
		// A new list is built on each refresh and handed to the adapter, leaving the field list
		// untouched.
		List<String>pictureUrlList = new ArrayList<String>();
		if( picture!=null){
			if(pictureUrlList!=null){
				pictureUrlList.clear();
			}
			for(int i=0;i<picture.length;i++){
				Log.e(TAG,"picture:"+picture[i]);
				pictureUrlList.add(picture[i]);
			}

		}
		// The grid is made visible and refilled only when there is at least one URL; with none,
		// its visibility and contents are not changed here.
		if (!CollectionUtils.isEmpty(pictureUrlList)) {
			gvPicture.setVisibility(View.VISIBLE);
				adapter.setData(pictureUrlList);
				adapter.notifyDataSetChanged();

		}

	}
}
