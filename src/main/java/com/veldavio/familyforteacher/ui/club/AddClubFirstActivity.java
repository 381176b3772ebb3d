/*
 * First step of a three-step club creation flow: the user types a club name and adds a picture by
 * camera or from local storage. The picture is decoded down to at most 480x800, turned upright by
 * its stored rotation, written to a cache file with a random name, and then uploaded
 * asynchronously through the OSS client. On success, the handler builds the display URL from the
 * same name, shows the image, and enables Next only when both the name and the URL are non-empty;
 * each text change asks the handler to re-check that rule. Next passes the name and URL to the
 * second step in a ClubRequestParam. pictureName and picturePath link picking, saving and
 * uploading, so they are kept across activity recreation.
 */
package com.veldavio.familyforteacher.ui.club;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.helper.BitmapHelper;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.FileUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.bean.ClubRequestParam;
import com.veldavio.familyforteacher.bean.UploadPicResponse;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AddClubFirstActivity extends BaseActivity {
	private final static String TAG = AddClubFirstActivity.class.getSimpleName();
	/** 上传的图片信息到阿里服务器的Bucket */
	private String pictureName;
	/**
	 * Always CACHE_DIR plus pictureName: the processed image is written here and the uploader
	 * reads it from here, so both fields must be set together before a result arrives.
	 */
	private String picturePath;//传递的图片路径
	private String accessToken;
	private EditText etClubName;
	private ImageView ivAddPicture;
	private TextView tvOperator;// 下一布
	/**
	 * Public and static, so it is reached through the class rather than an instance; each onCreate
	 * replaces it with a handler for the newest activity. Codes: 1 upload finished, 2 enable Next,
	 * 3 disable Next, 4 close.
	 */
	public static Handler handler;
	private ProgressDialog progressDialog;
	/**
	 * Stays null until an upload succeeds; its emptiness, together with the club name, decides
	 * whether Next is enabled.
	 */
	private String uploadImageUrls;// 上传图片的URLS

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_club_first);
		// Without restoring these, onActivityResult after the camera returns would build a File
		// from a null path and upload under a null key.
		if (savedInstanceState != null) {// 拍照或选图时本页面可能被系统回收
			pictureName = savedInstanceState.getString("pictureName");
			picturePath = savedInstanceState.getString("picturePath");
		}
		// An empty default stands for "not logged in" and is checked after the views are set up.
		accessToken = PreferenceManager.getInstance().getString("accessToken","");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在上传图片");
		progressDialog.setCancelable(false);
		initViews();
		if (StringUtils.isEmpty(accessToken)) {
			CommonUtils.showToast(AddClubFirstActivity.this, "请重新登录");
			finish();
		}
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The URL reuses pictureName, which is also the object key of the put request,
					// so the name must not change between the upload and this message.
					uploadImageUrls = "http://img.example/"+pictureName;
					ImageLoader.getInstance().displayImage(uploadImageUrls, ivAddPicture);
					// uploadImageUrls was just assigned, so only the club name decides here: an
					// empty name posts 3 and keeps Next disabled, any text posts 2.
					if (StringUtils.isEmpty(etClubName.getText().toString()) || StringUtils.isEmpty(uploadImageUrls)) {
						handler.sendEmptyMessage(3);// 必须同时有社团名称和图片才能进入下一布
					} else {
						handler.sendEmptyMessage(2);
					}
					break;
				case 2:// 符合条件
					tvOperator.setEnabled(true);
					tvOperator.setTextColor(getResources().getColor(R.color.white));
					break;
				case 3:// 不符合条件
					tvOperator.setEnabled(false);
					tvOperator.setTextColor(getResources().getColor(R.color.z4));
					break;
				case 4:// 退出
					finish();// 关闭本页面
					break;

				default:
					break;
				}
			}
		};

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pictureName", pictureName);
		outState.putString("picturePath", picturePath);
	}

	private void initViews() {
		showBack(true);
		setBackImageResouce(R.drawable.icon_back);
		showClassText(true);
		setClassName("(1/3)");//共3步
		setClassNameColor(R.color.z4);
		showOperatorText(true);
		setHeadTitle("新建社团");

		tvOperator = (TextView) findViewById(R.id.tvOperator);
		tvOperator.setText("下一步");
		tvOperator.setTextColor(getResources().getColor(R.color.z4));
		// Next starts disabled and is enabled only through handler message 2.
		tvOperator.setEnabled(false);
		setOperatorOnClickListener(this);

		ivAddPicture = (ImageView) findViewById(R.id.ivAddPicture);
		ivAddPicture.setOnClickListener(this);
		// Registering lets the showContextMenu call in onClick open the two upload choices built
		// in onCreateContextMenu.
		registerForContextMenu(ivAddPicture);

		etClubName = (EditText) findViewById(R.id.etClubName);
		etClubName.addTextChangedListener(textWatcher);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivAddPicture:// 添加图片按钮
			ivAddPicture.showContextMenu();
			break;

		case R.id.tvOperator:
			// Next can only be clicked once message 2 has enabled it, so the name and uploaded URL
			// are both present here.
			Intent intent = new Intent(AddClubFirstActivity.this, AddClubSecondActivity.class);
			ClubRequestParam clubRequestParam=new ClubRequestParam();
			clubRequestParam.setClubName(etClubName.getText().toString());
			clubRequestParam.setClubIcon(uploadImageUrls);
			intent.putExtra("clubRequestParam", clubRequestParam);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("上传图片");
		// Item ids 1 and 2 are the values matched in onContextItemSelected: 1 opens the camera, 2
		// opens the picker.
		menu.add(Menu.NONE, 1, Menu.NONE, "拍照上传");
		menu.add(Menu.NONE, 2, Menu.NONE, "本地上传");
		super.onCreateContextMenu(menu, view, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			Intent iPhoto = new Intent("android.media.action.IMAGE_CAPTURE");
			// A new UUID without dashes gives 32 hex characters plus ".jpg", so each pick is
			// uploaded under a fresh object key.
			pictureName = UUID.randomUUID().toString().replace("-", "") + ".jpg";// 拍照上传的临时文件名
			picturePath = FamilyApplication.CACHE_DIR + File.separator + pictureName;
			// The camera writes the full-size photo straight into picturePath, which the result
			// handler then reads, shrinks and overwrites.
			iPhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picturePath)));
			iPhoto.putExtra("android.intent.extra.videoQuality", 1);
			startActivityForResult(iPhoto, RequestCode.PHOTO_UPLOAD);
			break;
		case 2:
			// The name and path are chosen before picking; the chosen image is re-encoded into
			// this cache file and the copy is uploaded, not the original.
			pictureName = UUID.randomUUID().toString().replace("-", "") + ".jpg";// 本地地址
			picturePath = FamilyApplication.CACHE_DIR + File.separator + pictureName;
			Intent i = new Intent();
			i.setType("image/*");
			i.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(i, RequestCode.LOCAL_UPLOAD);
			break;

		default:
			break;
		}
		// The super result is returned for every item, including the two handled here.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RequestCode.PHOTO_UPLOAD:// 拍照完成
			Log.e(TAG, "onActivityResult:PHOTO_UPLOAD" + resultCode);
			if (resultCode == Activity.RESULT_OK) {
				Log.e(TAG, "uploadFilePath:" + picturePath);
				File image = new File(picturePath);
				// Rotation is read from the photo file before it is re-encoded; only a positive
				// angle triggers a rotate.
				int angle = BitmapHelper.readPictureDegree(picturePath);// 获取图片的旋转角度
				try {
					Bitmap bitmap = BitmapHelper
							.compressBitmap(new FileInputStream(new File(picturePath)), 480, 800);
					if (angle > 0) {
						bitmap = BitmapHelper.rotate(bitmap, angle);
					}
					//保存图片
					FileUtils.saveBitmap(bitmap, picturePath);
					
					asyncPutObjectFromLocalFile();// 调用阿里oss上传图片
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Can not find file:" + image.getAbsolutePath(), e);
				}

			}
			break;
		case RequestCode.LOCAL_UPLOAD:// 本地上传图片
			if (resultCode == Activity.RESULT_OK) {// 选择图片成功
				// Some pickers return no URI and only a small bitmap in the "data" extra; that
				// bitmap is inserted into MediaStore to obtain a URI.
				Uri uri = data.getData();
				if (uri == null) {
					// 用Bitmap加载可能得到大图导致OOM(这种方式得到的是缩略图，所以不会引起OOM)
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap bitmap = extras.getParcelable("data");
						if (bitmap != null) {
							uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null,
									null));
						}
					}
				}
				// An empty result means the URI could not be mapped to a file path; the else
				// branch then decodes through the ContentResolver.
				String uploadFilePath = FileUtils.getFilePath(this, uri);
				if (!StringUtils.isEmpty(uploadFilePath)) {
					// The suffix test is case-sensitive, so a path ending in ".JPG" fails it and
					// shows the invalid-picture dialog.
					if (!uploadFilePath.endsWith(".jpg") && !uploadFilePath.endsWith(".jpeg")
							&& !uploadFilePath.endsWith(".png") && !uploadFilePath.endsWith(".bmp")
							&& !uploadFilePath.endsWith(".gif")) {
						showError();
						return;
					}
					File image = new File(uploadFilePath);
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(new File(uploadFilePath));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					// The rotation is read from the original chosen file, because the saved copy
					// written below is what gets uploaded.
					int angle = BitmapHelper.readPictureDegree(uploadFilePath);// 获取图片的选择角度
					Bitmap bitmap = BitmapHelper.compressBitmap(fis, 480, 800);
					if (angle > 0) {
						bitmap = BitmapHelper.rotate(bitmap, angle);
					}
					// A null bitmap means decoding failed, so nothing is saved or uploaded and the
					// user is asked to pick again.
					if (bitmap != null) {
						//保存图片
						FileUtils.saveBitmap(bitmap, picturePath);
						asyncPutObjectFromLocalFile();// 调用阿里oss上传图片
					} else {
						CommonUtils.showToast(this, "请正确选择图片");
					}
				}else{
					// Fallback for URIs with no file path: the whole bitmap is loaded through the
					// resolver and then reduced to 480x800 before saving.
					ContentResolver cr = this.getContentResolver();
					try {
						Bitmap bmp = MediaStore.Images.Media.getBitmap(cr, uri);
						if(bmp != null){
							Bitmap compressedBitmap = BitmapHelper.compressBitmap(bmp, 480, 800);
							if (compressedBitmap != null) {
								// 保存图片
								FileUtils.saveBitmap(compressedBitmap, picturePath);
								asyncPutObjectFromLocalFile();// 调用阿里oss上传图片
							} else {
								CommonUtils.showToast(this, "请正确选择图片");
							}
						} else {
							CommonUtils.showToast(this, "请正确选择图片");
						}
					} catch (IOException e) {
                       e.printStackTrace();
					}
				}
				
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Modal notice with a single button whose listener does nothing beyond the default dismiss.
	 */
	private void showError() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("您选择的不是有效的图片")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		dialog.show();
	}

	/**
	 * 使用阿里oss上传之前选择的图片
	 */
	public void asyncPutObjectFromLocalFile() {
		// The dialog is not cancelable, so it blocks the screen until a callback dismisses it.
		progressDialog.show();
		// Object key is pictureName and the content comes from picturePath, the file saved just
		// before this call.
		PutObjectRequest put = new PutObjectRequest("example-bucket", pictureName, picturePath);
		put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
			@Override
			public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
				Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
			}
		});
		// Callbacks run on an SDK thread, so success posts message 1 for the UI work and failure
		// uses the thread-safe toast helper.
		OSSAsyncTask<PutObjectResult> task = FamilyApplication.oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
            	progressDialog.dismiss();
            	// Message 1 is what turns pictureName into the displayed URL and re-checks the
            	// Next rule.
            	handler.sendEmptyMessage(1);
            }
            @Override
            public void onFailure(final PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
            	progressDialog.dismiss();
            	CommonUtils.showToastInThread(AddClubFirstActivity.this, "上传图片失败");
            }
        });
	}
	
	

	/**
	 * 将上次的图片上传到服务器
	 */
	private void uploadImage(final String imagePath) {
		uploadImageUrls = null;
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpPost httppost = new HttpPost("https://family.example:21410/v1/common/upload");
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				builder.addBinaryBody("file", new File(imagePath));
				httppost.setHeader("accessToken", accessToken);
				httppost.setEntity(builder.build());
				HttpResponse response;
				try {
					response = httpclient.execute(httppost);
					HttpEntity resEntity = response.getEntity();
					if (resEntity != null) {
						String result = EntityUtils.toString(resEntity);
						Log.d(TAG, "Upload file result:" + result);
						if (response.getStatusLine().getStatusCode() == 200) {
							JSONObject jsonObj = new JSONObject(result);
							boolean isSuccess = jsonObj.getBoolean("resultStatus");
							String imageUrl = jsonObj.getString("resultData");
							if (isSuccess && !StringUtils.isEmpty(imageUrl)) {
								List<UploadPicResponse> images = JsonUtils.json2list(imageUrl,UploadPicResponse.class);
								if (!CollectionUtils.isEmpty(images)) {
									StringBuilder imageUrls = new StringBuilder();
									for (int i = 0; i < images.size(); i++) {
										imageUrls.append(images.get(i).getImage());
										if (i != images.size() - 1) {
											imageUrls.append(";");
										}
									}
									progressDialog.dismiss();
									
									uploadImageUrls = imageUrls.toString();
									handler.sendEmptyMessage(1);
								} else {
									progressDialog.dismiss();
									CommonUtils.showToast(AddClubFirstActivity.this, "上传图片失败");
									Log.e(TAG, "Upload file failed." + result);
									return;
								}
							} else {
								progressDialog.dismiss();
								CommonUtils.showToast(AddClubFirstActivity.this, "上传图片失败");
								Log.e(TAG, "Upload file failed." + result);
								return;
							}
						} else {
							progressDialog.dismiss();
							CommonUtils.showToastInThread(AddClubFirstActivity.this, "上传图片失败");
							Log.e(TAG, "Upload file failed." + result);
						}
						resEntity.consumeContent();
					} else {
						progressDialog.dismiss();
						CommonUtils.showToastInThread(AddClubFirstActivity.this, "上传图片失败");
						Log.e(TAG, "Upload response is null");
					}
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
					progressDialog.dismiss();
					CommonUtils.showToastInThread(AddClubFirstActivity.this, "上传图片失败");
					Log.e(TAG, "Upload image failed.", e);
				}
			}
		}).start();
	}

	/**
	 * Called on every edit of the club name; it only posts messages, so enabling and disabling
	 * Next stay in one place in the handler.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Same rule as message 1: Next needs both a non-empty name and an uploaded image URL,
			// e.g. typing a name before any upload still posts 3.
			if (StringUtils.isEmpty(etClubName.getText().toString()) || StringUtils.isEmpty(uploadImageUrls)) {
				handler.sendEmptyMessage(3);// 必须同时有社团名称和图片才能进入下一布
			} else {
				handler.sendEmptyMessage(2);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

}
