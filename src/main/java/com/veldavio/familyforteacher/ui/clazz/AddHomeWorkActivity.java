/*
 * Lets a teacher write or edit one homework entry for a class, with text and up to three pictures,
 * and submit it to the server. onCreate reads the stored teacher profile and the intent extras,
 * then initViews and initAdapter build the screen; when an existing question is passed in, they
 * preload its text and picture URLs. Pictures from the camera or the gallery are compressed and
 * kept twice: as bitmaps in bitmapList and as paths in uploadImagePaths, and the two lists share
 * positions. Submitting uploads any local paths one at a time on a background thread and replaces
 * each with its URL. A handler message then runs postHomeWork, which posts JSON and finishes the
 * activity on success.
 */
package com.veldavio.familyforteacher.ui.clazz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.veldavio.common.helper.BitmapHelper;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.FileUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.Question;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The add icon, the header's submit text and the close icon on each grid cell all send their
 * clicks to this activity's onClick. Each close icon carries its grid position as its tag.
 */
public class AddHomeWorkActivity extends BaseActivity {
    private static final String TAG = AddHomeWorkActivity.class.getSimpleName();
    private LinearLayout lyContent;
    private EditText etHomework;
    private GridView gvPicture;
    private ImageView ivAdd;
    /**
     * Shows bitmapList in the grid. Its own list reference is refreshed through setData whenever
     * the activity's list may have been replaced.
     */
    private ImageGridAdapter imageGridAdapter;

    private LinearLayout.LayoutParams lp;
    private DisplayMetrics metrics;

    private View decorView;
    private int contentViewHeight = 0;
    private int headerHeight = 0;
    /**
     * Preview bitmaps, one per picture. Entry i belongs to entry i of uploadImagePaths, and a null
     * entry marks a remote picture that is still loading.
     */
    private List<Bitmap> bitmapList = null;
    private List<String> uploadImages = null;
    /**
     * One entry per picture, either a local file path not yet uploaded or an http URL. The upload
     * step swaps URLs in place, and postHomeWork sends only the http entries.
     */
    private List<String> uploadImagePaths = null;
    private List<String> uploadImageNames = null;
    private TextView operatorText;
    /**
     * Cache file path chosen before the camera or gallery is started. onActivityResult reads it
     * back to know where the picture is stored.
     */
    private String picturePath;
    /**
     * Shown while uploading or submitting. It is dismissed when the server answers or when an
     * upload fails.
     */
    private ProgressDialog progressDialog = null;
    private Teacher teacher = null;
    /**
     * Taken from the stored teacher profile and sent as a request header by postHomeWork.
     */
    private String accessToken;

    /**
     * Date range from the intent. When a value is empty, postHomeWork falls back to nowTime.
     */
    private String hwBeginDate;
    private String hwEndDate;

    /**
     * Class from the "class" extra. postHomeWork reads its first course and its grade and class
     * ids.
     */
    private Clazz clazz;
    /**
     * The homework being edited, or null when a new one is added. It decides the homeworkId sent
     * and whether initAdapter preloads content.
     */
    private Question question;

    /**
     * nowTime is today as yyyy-MM-dd, nowDay is the result of DateTimeUtils.stringData, and
     * timeName is the intent's date alias. postHomeWork uses each as a fallback or an override.
     */
    private String nowDay,nowTime,timeName="";

    /**
     * The lists are created here so they exist before onCreate, the image-load callbacks or the
     * handler touch them.
     */
    public AddHomeWorkActivity() {
        metrics = new DisplayMetrics();
        bitmapList = new ArrayList<>();
        uploadImages = new ArrayList<>();
        uploadImagePaths = new ArrayList<>();
        uploadImageNames = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_homework);
        progressDialog = new ProgressDialog(this);
        // Views are set up only when a teacher profile with a non-empty token is stored. Otherwise
        // a toast asks the user to log in again, and no listeners or adapter are attached.
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        if (teacher != null) {
            accessToken = teacher.getAccessToken();
        }
        if (teacher == null || StringUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(this, "请重新登录");
        } else {
            nowTime=DateTimeUtils.getInstance().DateToString(new Date(), "yyyy-MM-dd");
            nowDay=DateTimeUtils.stringData();
            hwBeginDate=getIntent().getStringExtra("hwBeginDate");
            hwEndDate=getIntent().getStringExtra("hwEndDate");
            timeName = getIntent().getStringExtra("dateAlias");
            clazz=(Clazz)getIntent().getSerializableExtra("class");
            initViews();
            initAdapter();
        }
    }

    /**
     * Turns the shared header into a cancel text and a submit text, and both are handled by
     * onClick. It also reads the question extra, which initAdapter needs, so this method must run
     * first.
     */
    private void initViews() {
        showBack(true);
        showTvBackText(true);
        setTvBackText("取消");
        showClassText(false);
        showOperatorText(true);
        setHeadTitle("提交并编辑下一条");
        setOperatorText("提交");
        setOperatorOnClickListener(this);

        etHomework = (EditText) findViewById(R.id.etHomeWork);
        gvPicture = (GridView) findViewById(R.id.gvPicture);
        ivAdd = (ImageView) findViewById(R.id.ivAdd);
        operatorText = (TextView) findViewById(R.id.tvOperator);
        ivAdd.setOnClickListener(this);

        // Registering the add icon for a context menu is what lets onClick open the camera or
        // gallery menu with showContextMenu.
        registerForContextMenu(ivAdd);
        question = (Question) getIntent().getSerializableExtra("question");
    }

    /**
     * Binds the grid to bitmapList. For an edited question it then fills in the text and starts
     * loading each stored picture.
     */
    private void initAdapter() {
        imageGridAdapter = new ImageGridAdapter(this, bitmapList, 3);
        gvPicture.setAdapter(imageGridAdapter);
        if(question != null) {
            String[] picture = null;
            if(!StringUtils.isEmpty(question.getQuestion())) {
                etHomework.setText(question.getQuestion() + "");
            }
            if(!StringUtils.isEmpty(question.getPicture())) {
                // Stored pictures come as one string with ';' between URLs; for example,
                // "a.jpg;b.jpg" gives two entries.
                picture = question.getPicture().split(";");
            }
            if (picture != null) {
                if(bitmapList != null) {
                    bitmapList.clear();
                }else {
                    bitmapList = new ArrayList<>();
                }
                for(int i = 0; i < picture.length;i++) {
                    Log.e(TAG, "picture:" + picture[i]);
                    String path = picture[i];
                    // The URL goes into uploadImagePaths at once. The submit step therefore treats
                    // it as already uploaded and sends it again as is.
                    uploadImagePaths.add(path);
                    bitmapList.add(null);// 按图片顺序占位，加载好后换上
                    ImageLoader.getInstance().loadImage(path, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            handler.sendEmptyMessage(3);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // The slot is looked up by path because loads may finish out of order;
                            // with two URLs, slot 1 can be filled before slot 0. If the path was
                            // removed in the meantime, indexOf returns -1 and the bitmap is
                            // dropped.
                            int index = uploadImagePaths.indexOf(path);
                            if(bitmap != null && index >= 0) {
                                bitmapList.set(index, bitmap);
                            }
                            // Message 3 rebinds the grid on the main thread, on success and on
                            // failure alike. A failed load leaves its null placeholder in the
                            // list.
                            handler.sendEmptyMessage(3);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
                }
            }
        }
        Selection.setSelection(etHomework.getText(), etHomework.getText().length());//输入焦点移动到文字后面
    }

    /**
     * Routes the add icon to the picture menu, the submit text to upload or submit, and a cell's
     * close icon to removing that picture.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAdd: {
                // The limit counts bitmapList entries, including placeholders that are still
                // loading. Three pictures already present block any further additions.
                if (bitmapList != null && bitmapList.size() >= 3) {
                    CommonUtils.showToast(this, "最多只能选择三张图片");
                } else {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The keyboard is hidden first so it does not cover the menu.
                    inputMethodManager.hideSoftInputFromWindow(etHomework.getWindowToken(), 0);
                    ivAdd.showContextMenu();
                }
                }
                break;
            case R.id.tvOperator:{
                // Submit is disabled so a second tap cannot send twice. It is enabled again by the
                // request callbacks, by the upload-failure message, or when the text is empty.
                operatorText.setEnabled(false);
                if (!CollectionUtils.isEmpty(uploadImagePaths)) {
                    boolean isNeedUpload = false;
                    // Any entry that does not start with "http" is a local file, and one such file
                    // is enough to start the upload pass.
                    for(String s: uploadImagePaths) {
                        if(!s.startsWith("http")) {
                            isNeedUpload = true;
                        }
                    }
                    if(isNeedUpload) {
                        progressDialog.setMessage("正在上传图片");
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        new Thread(new Runnable() {// 逐张上传要等每张传完，放在子线程里，不阻塞界面
                            @Override
                            public void run() {
                                // The same list object is passed along. URLs written back during
                                // the upload are therefore what postHomeWork later reads from
                                // uploadImagePaths.
                                asyncPutObjectFromLocalFile(uploadImagePaths);
                            }
                        }).start();
                    }else {
                        progressDialog.setMessage("正在提交");
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        postHomeWork(uploadImagePaths);
                    }
                }else {
                    // With no pictures, text is required. With pictures, the text may be empty and
                    // is then left out of the request.
                    if(StringUtils.isEmpty(etHomework.getText().toString())) {
                        CommonUtils.showToast(this, "作业内容不能为空");
                        operatorText.setEnabled(true);
                    }else {
                        progressDialog.setMessage("正在提交");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        postHomeWork(uploadImagePaths);
                    }
                }

            }
                break;
            case R.id.ivClose: {
                // getView set this tag to the cell position. The same position is removed from
                // both lists so they stay aligned.
                int position = (Integer) v.getTag();
                if (!CollectionUtils.isEmpty(bitmapList)) {
                    bitmapList.remove(position);
                }
                if (!CollectionUtils.isEmpty(uploadImagePaths)) {
                    uploadImagePaths.remove(position);
                }
                imageGridAdapter.setData(bitmapList);
                imageGridAdapter.notifyDataSetChanged();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 1 and 2 are matched in onContextItemSelected: 1 opens the camera and 2 opens
        // the gallery.
        menu.setHeaderTitle("上传图片");
        menu.add(0, 1, 0, "拍照上传");
        menu.add(0, 2, 0, "本地上传");
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1://拍照上传
            {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // A random UUID with its dashes removed, plus ".jpg", gives a unique cache file
                // name. Each picture therefore gets its own file and its own upload object name.
                String fileName = UUID.randomUUID().toString().replace("-", "") + ".jpg";
                picturePath = FamilyApplication.CACHE_DIR + fileName;
                // The camera writes the full image to this file, and onActivityResult then opens
                // it through picturePath.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picturePath)));
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(intent, RequestCode.PHOTO_UPLOAD);
            }
            break;
            case 2:{
                // For a gallery pick, this path is only where the compressed copy will be saved.
                // The picked file itself is left where it is.
                String fileName = UUID.randomUUID().toString().replace("-", "") + ".jpg";
                picturePath = FamilyApplication.CACHE_DIR + fileName;
                Intent intent = new Intent();
                /* 开启Pictures画面Type设定为image */
                intent.setType("image/*");
                /* 使用Intent.ACTION_GET_CONTENT这个Action */
                intent.setAction(Intent.ACTION_GET_CONTENT);
                /* 取得相片后返回本画面 */
                startActivityForResult(intent, RequestCode.LOCAL_UPLOAD);
            }
            break;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Turns a camera or gallery result into a compressed bitmap and a cache file path, and appends
     * them to the two lists together.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RequestCode.PHOTO_UPLOAD: {
                Log.e(TAG, "onActivityResult:PHOTO_UPLOAD" + resultCode);
                if (resultCode == RESULT_OK) {
                    Log.e(TAG, "uploadFilePath:" + picturePath);
                    Bitmap bitmap;
                    File file = new File(picturePath);
                    // The picture's rotation is read before decoding, so a picture taken sideways
                    // is turned upright after compression.
                    int degree = BitmapHelper.readPictureDegree(picturePath);
                    try {
                        bitmap = BitmapHelper.compressBitmap(new FileInputStream(new File(picturePath)), 480, 800);
                        if (degree > 0) {
                            bitmap = BitmapHelper.rotate(bitmap, degree);
                        }
                        // The path and the bitmap are added in the same step, so index i points to
                        // the same picture in both lists.
                        uploadImagePaths.add(file.getAbsolutePath());
                        bitmapList.add(bitmap);
                        // The compressed, rotated bitmap is saved to picturePath, which is the
                        // path just recorded and later uploaded.
                        FileUtils.saveBitmap(bitmap, picturePath, handler);
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Can not find file:" + file.getAbsolutePath(), e);
                    }
                }
            }
            break;
            case RequestCode.LOCAL_UPLOAD://选择本地文件上传
            {
                if (resultCode == RESULT_OK) {
                    // Some pickers return no URI but a bitmap in the "data" extra. That bitmap is
                    // inserted into the media store to get a URI.
                    Uri uri = data.getData();
                    if (uri == null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            Bitmap bitmap = extras.getParcelable("data");
                            if (bitmap != null) {
                                uri = Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, null, null));
                            }
                        }
                    }
                    // getFilePath maps the URI to a file path. When it yields none, the branch
                    // below decodes the image through the content resolver instead.
                    String filePath = FileUtils.getFilePath(this, uri);
                    if (!StringUtils.isEmpty(filePath)) {
                        // Only these endings are accepted, and the match is case-sensitive, so
                        // "photo.JPG" goes to showError.
                        if (!(filePath.endsWith(".jpg")
                                || filePath.endsWith(".jpeg")
                                || filePath.endsWith(".png")
                                || filePath.endsWith(".bmp")
                                || filePath.endsWith(".gif"))) {
                            showError();
                        } else {
                            FileInputStream inputStream = null;
                            try {
                                inputStream = new FileInputStream(new File(filePath));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            int degree = BitmapHelper.readPictureDegree(filePath);
                            Bitmap bitmap = BitmapHelper.compressBitmap(inputStream, 480, 800);
                            if (degree > 0) {
                                bitmap = BitmapHelper.rotate(bitmap, degree);
                            }
                            if (bitmap != null) {
                                // The picture is recorded under the cache path, not the picked
                                // file's path, so the upload sends the saved compressed copy.
                                uploadImagePaths.add(picturePath);
                                bitmapList.add(bitmap);
                                FileUtils.saveBitmap(bitmap, picturePath, handler);
                                Log.e(TAG, "The selected file is not a valid image.");
                            } else {
                                CommonUtils.showToast(this, "请正确选择图片");
                            }
                        }
                    } else {
                        ContentResolver resolver = this.getContentResolver();
                        try {
                            // This fallback reads the bitmap straight from the URI. An IOException
                            // here is only logged, and nothing is added.
                            Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, uri);
                            if (null != bm) {
                                Bitmap bitmap = BitmapHelper.compressBitmap(bm, 480, 800);
                                if (bitmap != null) {
                                    uploadImagePaths.add(picturePath);
                                    bitmapList.add(bitmap);
                                    FileUtils.saveBitmap(bitmap, picturePath, handler);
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
            }
            break;
            default:
                break;
        }
    }

    /**
     * Shows a plain dialog whose single button only closes it.
     */
    private void showError() {
        Dialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("您选择的不是有效的图片")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        dialog.show();

    }

    /**
     * Shows one cell per bitmap, each with a close icon. The cell count is the list size, so null
     * placeholders still get a cell, shown without an image.
     */
    private class ImageGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int maxCount = 1;
        private List<Bitmap> bitmapList = null;

        public ImageGridAdapter(Context context, List<Bitmap> bitmapList, int maxCount) {
            this.bitmapList = bitmapList;
            this.maxCount = maxCount;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return bitmapList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Cells are inflated once and then reused; the ViewHolder kept in the tag avoids
            // repeated view lookups.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.gridview_item_upload_image, parent, false);
                holder = new ViewHolder();
                holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
                holder.ivClose = (ImageView) convertView.findViewById(R.id.ivClose);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.ivImage.setImageBitmap(bitmapList.get(position));
            holder.ivClose.setVisibility(View.VISIBLE);
            // onClick reads this tag in its ivClose case to know which picture to remove. It is
            // set on every bind because recycled cells move between positions.
            holder.ivClose.setTag(position);
            holder.ivClose.setOnClickListener(AddHomeWorkActivity.this);
            return convertView;
        }

        /**
         * Only the reference is replaced, so callers must still call notifyDataSetChanged.
         */
        public void setData(List<Bitmap> bitmapList) {
            this.bitmapList = bitmapList;
        }

        public class ViewHolder {
            public ImageView ivImage;
            public ImageView ivClose;
        }
    }


    /**
     * Runs on the worker thread started by onClick. Each local entry is uploaded in turn, blocking
     * on its task, then replaced by its URL in the given list. The method stops at the first
     * failure and posts message 1 to submit only when the loop completes.
     */
    public void asyncPutObjectFromLocalFile(List<String> images) {
        if (!CollectionUtils.isEmpty(images)) {
            for (int i = 0; i < images.size(); i++) {
                String picturePath = images.get(i);
                Log.e(TAG, "picturePath:" + picturePath);
                if(!picturePath.startsWith("http://")) {
                    // The object key is the file name after the last slash; for example,
                    // "/cache/ab12.jpg" gives "ab12.jpg".
                    final String pictureName = picturePath.substring(picturePath.lastIndexOf("/") + 1);
                    PutObjectRequest put = new PutObjectRequest("media-bucket", pictureName, picturePath);
                    put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                        @Override
                        public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                            Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                        }
                    });
                    // finalI holds the loop index so the callback can write the URL back into the
                    // right slot.
                    final int finalI = i;
                    OSSAsyncTask<PutObjectResult> task = FamilyApplication.oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                        @Override
                        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                            Log.e(TAG, "onSuccess");
                            String imageUrl = "http://media-bucket.img.example/" + pictureName;
                            images.set(finalI, imageUrl);// 传好的图片换成网址，再次提交时不再上传
                        }

                        @Override
                        public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                            // This runs off the main thread. The toast and the re-enabling of
                            // submit go through message 2 via showToast.
                            progressDialog.dismiss();
                            showToast("上传图片失败");
                        }
                    });
                    // Waiting here keeps the uploads in order and lets the check below see whether
                    // onSuccess replaced the entry.
                    task.waitUntilFinished();
                    // If the slot still holds the local path, that upload failed.
                    if (!images.get(i).startsWith("http")) {
                        return;// 这张上传失败，不提交
                    }
                }
            }
            // Message 1 runs postHomeWork on the main thread with uploadImagePaths, which now
            // holds only URLs.
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Main-thread handler: message 1 submits after the uploads, message 2 shows an upload error
     * and re-enables submit, and message 3 rebinds the grid after an image load.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:{
                    // The adapter and its list reference are both reset, which covers the case
                    // where initAdapter replaced bitmapList.
                    gvPicture.setAdapter(imageGridAdapter);
                    imageGridAdapter.setData(bitmapList);
                    imageGridAdapter.notifyDataSetChanged();
                }
                break;
                case 2:{
                    String message = (String) msg.obj;
                    CommonUtils.showToast(AddHomeWorkActivity.this, message);
                    operatorText.setEnabled(true);// 上传图片失败后可再次提交
                }
                break;
                case 1:{
                    postHomeWork(uploadImagePaths);
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the JSON body from the question, class, teacher and dates, then posts it with the
     * access token header. The flags in the response decide between an error toast and closing the
     * screen.
     */
    private void postHomeWork(List<String> images) {
        String requestUrl = "https://family.app.example:21410/v1/teach/homework/edit";
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        if(question != null) {
            // Sends the edited question's id, or 0 when a new homework is being added.
            paramsMap.put("homeworkId", question.getHomeworkId());
        }else {
            paramsMap.put("homeworkId", 0);
        }
        // Only the class's first course is sent, as a string.
        paramsMap.put("course", ""+clazz.getCourse().get(0));
        paramsMap.put("schoolId", teacher.getSchoolId());
        paramsMap.put("gradeId", clazz.getGradeId());
        paramsMap.put("classId", clazz.getClassId());

        // A non-empty intent value wins; otherwise today's value is used. If no hwBeginDate or
        // hwEndDate extra was given, both dates become nowTime.
        if(StringUtils.isEmpty(timeName)) {
            paramsMap.put("dateAlias",nowDay);
        }else {
            paramsMap.put("dateAlias",timeName);
        }

        if(StringUtils.isEmpty(hwBeginDate)) {
            paramsMap.put("hwBeginDate",nowTime);
        }else {
            paramsMap.put("hwBeginDate",hwBeginDate);
        }
        if(StringUtils.isEmpty(hwEndDate)) {
            paramsMap.put("hwEndDate",nowTime);
        }else {
            paramsMap.put("hwEndDate", hwEndDate);
        }

        if (!StringUtils.isEmpty(etHomework.getText().toString())) {
            paramsMap.put("question", etHomework.getText().toString());
        }
        StringBuilder uploadUrl = new StringBuilder();
        // Only http entries are joined, each followed by ';', and the last ';' is then cut off.
        // Two URLs therefore become "u1;u2", the same format initAdapter splits.
        for(String imageUrl : images) {
            if(imageUrl.startsWith("http")) {
                uploadUrl.append(imageUrl).append(";");
            }
        }
        if (!StringUtils.isEmpty(uploadUrl.toString())) {
            paramsMap.put("picture", uploadUrl.toString().substring(0, uploadUrl.toString().length() - 1));
        }

        JSONObject jsonObject = new JSONObject(paramsMap);
        Log.d(TAG, "Commit gossip request params:" + jsonObject.toString());

        // Volley delivers both listeners on the main thread, and each one re-enables submit and
        // dismisses the progress dialog.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, requestUrl, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "post homework" + jsonObj.toString());
                operatorText.setEnabled(true);
                progressDialog.dismiss();
                boolean resultStatus;
                String errorMessage;
                try {
                    // A reply missing either field counts as a server error. When resultStatus is
                    // false the server's errorMessage is shown; otherwise the activity closes.
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(AddHomeWorkActivity.this, "服务器异常");
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(AddHomeWorkActivity.this, errorMessage);
                } else {
                    CommonUtils.showToast(AddHomeWorkActivity.this, "提交成功");
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, "VolleyError" + e.toString());
                operatorText.setEnabled(true);
                progressDialog.dismiss();
                CommonUtils.showToast(AddHomeWorkActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Every request carries the token from the stored profile in an "accessToken"
                // header.
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }
    /**
     * Lets the upload callback show a message from a background thread by posting message 2 to the
     * handler, which also re-enables submit.
     */
    private void showToast(String message) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
    }
}
