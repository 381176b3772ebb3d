/*
 * Shows one club's details (name, grades, schedule, member count, place, description, icon and a
 * blurred background) plus a list of contact teachers that can be dialed. The club comes either
 * from the "organization" intent extra, which onResume renders, or, when "isFromClubMain" is set,
 * from a GET to the club detail endpoint keyed by the "clubId" extra and the signed-in teacher's
 * account id. The static procHandler runs the background work. loadBgImage fetches the icon bitmap
 * on a worker thread and posts message 2, which starts blurring on another thread. Message 5 puts
 * a Drawable from msg.obj on the background view, message 3 re-queries the held club and message 4
 * closes the screen.
 */
package com.veldavio.familyforteacher.ui.club;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import com.veldavio.common.helper.BitmapHelper;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Contact;
import com.veldavio.familyforteacher.bean.Organization;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgDetailsActivity extends BaseActivity {

    private static final String TAG = OrgDetailsActivity.class.getSimpleName();
    /**
     * Public and static, so messages can be sent by class name. Each onCreate that passes the
     * login check replaces it, so it always targets the most recently created instance.
     */
    public static Handler procHandler;

    private TextView tvOrgName;
    private TextView tvGrade;
    private TextView tvTime;
    private TextView tvNum;
    private TextView tvAddress;
    private TextView tvOrgDes;

    private ImageView ivOrgIcon;
    private ImageView ivBg;

    private ListView lvContact;

    private CommonAdapter<Contact> teacherCommonAdapter;

    private String accessToken;

    private Teacher teacher;
    private Organization organization;

    private ProgressDialog progressDialog;

    /**
     * When true, details are fetched by clubId in onCreate and onResume skips refreshUI, so the
     * screen is filled only after the request returns.
     */
    private boolean isFromClubMain;
    /**
     * The club to fetch when isFromClubMain is set; it is 0 if the extra is absent.
     */
    private int clubId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_org_details);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在查询社团详情");

        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
        // May be null if the launch carried no organization; refreshUI and message 3 both check
        // for that.
        organization = (Organization) getIntent().getSerializableExtra("organization");
        isFromClubMain = getIntent().getBooleanExtra("isFromClubMain", false);
        clubId = getIntent().getIntExtra("clubId", 0);

        // queryOrgDetail needs both the token and the teacher, so without them the activity ends
        // before the handler, the views or any request are created.
        if (StringUtils.isEmpty(accessToken) || teacher == null) {
            CommonUtils.showToast(OrgDetailsActivity.this, "请重新登录");
            finish();
            return;
        }

        procHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Message 2 carries the background Bitmap from loadBgImage. Blurring runs on a
                    // new thread, and it receives the target view and this handler.
                    case 2:
                        final Bitmap bitmap = (Bitmap)msg.obj;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 模糊化背景
                                BitmapHelper.blurBitmap(bitmap, ivBg, procHandler);
                            }
                        }).start();
                        break;
                    // Message 3 re-fetches details using the held organization's own clubId rather
                    // than the launch extra.
                    case 3:
                        if (organization != null) {
                            queryOrgDetail(organization.getClubId());
                        }
                        break;
                    case 4:
                        finish();
                    // Message 5 expects a Drawable in msg.obj and shows it as the background.
                    case 5:
                        Drawable blurDrawable = (Drawable)msg.obj;
                        ivBg.setImageDrawable(blurDrawable);
                    default:
                        break;
                }
            }
        };

        initViews();
        initAdapter();

        // Here the club data is not in the intent, so it is requested now; onResume will not
        // render anything until the response arrives.
        if (isFromClubMain) {
            queryOrgDetail(clubId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, but only for data
        // passed in the intent.
        if (!isFromClubMain) {
            refreshUI();
        }
    }

    private void initViews() {
        showBack(true);
        showClassText(false);
        setBackImageResouce(R.drawable.icon_back);
        setHeadTitle("社团详情");
        setHeadTitleColor(R.color.white);

        tvOrgName = (TextView) findViewById(R.id.tvOrgName);
        tvGrade = (TextView) findViewById(R.id.tvGrade);
        tvTime = (TextView) findViewById(R.id.tvOrgTime);
        tvNum = (TextView) findViewById(R.id.tvOrgNum);
        tvAddress = (TextView) findViewById(R.id.tvOrgAddress);
        tvOrgDes = (TextView) findViewById(R.id.tvOrgDes);

        lvContact = (ListView) findViewById(R.id.lvContact);

        ivOrgIcon = (ImageView) findViewById(R.id.ivOrgIcon);
        ivBg = (ImageView) findViewById(R.id.ivBg);
    }

    private void initAdapter() {
        // Starts with an empty list; refreshUI fills it from the organization's contacts. Tapping
        // a row opens the dialer only when the phone number is non-empty and made only of digits.
        teacherCommonAdapter = new CommonAdapter<Contact>(OrgDetailsActivity.this, new ArrayList<Contact>(), R.layout.listview_item_org_contacts) {
            @Override
            public void convert(ViewHolder holder, final Contact teacher) {
                holder.setText(R.id.tvContactsName, teacher.getTeacher());
                holder.setText(R.id.tvTelephone, teacher.getPhoneNumber());
                holder.getView(R.id.llOrgContact).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (StringUtils.isEmpty(teacher.getPhoneNumber())) {
                            CommonUtils.showToast(OrgDetailsActivity.this, "该老师没有对应的电话号码");
                        } else {
                            Pattern p = Pattern.compile("\\d+?");
                            Matcher match = p.matcher(teacher.getPhoneNumber());
                            // matches() must consume the whole string, so even with the lazy
                            // quantifier every character must be a digit: "0123456789" dials,
                            // while "012-3456" or "+12 345" shows the invalid-number toast.
                            if (match.matches()){
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+teacher.getPhoneNumber()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                CommonUtils.showToast(OrgDetailsActivity.this, "号码不正确");
                            }
                        }
                    }
                });
            }
        };

        lvContact.setAdapter(teacherCommonAdapter);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // The operator button is wired to this listener only in refreshUI, when the club
            // allows editing; it opens EditClubActivity with the current organization.
            case R.id.tvOperator:
                Intent intent = new Intent(OrgDetailsActivity.this, EditClubActivity.class);
                intent.putExtra("organization", organization);
                startActivity(intent);
            default:
                break;
        }
    }

    /**
     * Shows the progress dialog and requests details for the given club and teacher. On success it
     * replaces organization with the parsed resultData, rebuilds the adapter and redraws. Both the
     * success path and the error path dismiss the dialog.
     */
    private void queryOrgDetail(int clubId) {

        progressDialog.show();

        // teacher is non-null here, because onCreate returns before any path that can reach this
        // call when the profile is missing.
        String requestUrl = String.format("https://school-server.example:21410/v1/teach/club/detail?clubId=%s&teacherId=%s", clubId, teacher.getAccountId());

        JsonObjectRequest queryClubsRequest = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.e(TAG, "queryOrgDetail+"+jsonObj.toString());
                        progressDialog.dismiss();
                        try {
                            // All three fields are read before the status check, so a response
                            // missing any of them lands in the JSONException branch with a
                            // server-error toast.
                            boolean resultStatus = jsonObj.getBoolean("resultStatus");
                            String result = jsonObj.getString("resultData");
                            String errorMessage = jsonObj.getString("errorMessage");
                            if (!resultStatus) {
                                CommonUtils.showToast(OrgDetailsActivity.this, errorMessage);
                                return;
                            }
                            // An empty resultData keeps the previous organization, possibly the
                            // one from the intent, and that one is still rendered below.
                            if (!StringUtils.isEmpty(result)) {
                                organization = JsonUtils.json2obj(result, Organization.class);
                            }
                        } catch (JSONException e) {
                            CommonUtils.showToast(OrgDetailsActivity.this, "服务器异常");
                            return;
                        }
                        if (organization != null) {
                            // initAdapter creates a new adapter and attaches it to lvContact,
                            // replacing the earlier one before refreshUI fills it.
                            initAdapter();
                            refreshUI();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                CommonUtils.showToast(OrgDetailsActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        requestQueue.add(queryClubsRequest);
    }

    /**
     * Does nothing while organization is null. The background image is loaded on a worker thread
     * because loadBgImage blocks on the download.
     */
    private void refreshUI() {
        if (organization != null) {

            if (organization.isAllowStatus()) {
                showOperatorText(true);
                setOperatorText("编辑");
                setTvOperatorTextColor(R.color.white);
                setOperatorOnClickListener(OrgDetailsActivity.this);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadBgImage(organization.getClubIcon());
                }
            }).start();

            // Concatenating with "" turns a null field into the text "null" instead of throwing.
            tvOrgName.setText(""+organization.getClubName());
            tvGrade.setText(""+organization.getGrades());
            // For example, weekdays "Mon", begin "15:00" and end "16:00" give "Mon 15:00~16:00".
            tvTime.setText(organization.getWeekdays()+" "+organization.getBeginTime()+"~"+organization.getEndTime());
            tvNum.setText(organization.getMemberCount()+"人");
            tvAddress.setText(""+organization.getPlace());
            tvOrgDes.setText(organization.getDesc());

            if (!StringUtils.isEmpty(organization.getClubIcon())) {
                // The small icon uses the URL with "@300w_300h" appended, while the background
                // loads the plain URL.
                ImageLoader.getInstance().displayImage(organization.getClubIcon() + "@300w_300h", ivOrgIcon);
            }

            // A null or empty contact list leaves the adapter's earlier rows in place.
            if (!CollectionUtils.isEmpty(organization.getContact())) {
                teacherCommonAdapter.setData(organization.getContact());
                teacherCommonAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called off the main thread: loadImageSync blocks until the image is fetched, then the bitmap
     * goes to procHandler as message 2 so blurring is started from the main thread. With an empty
     * URL no message is sent and the background stays as laid out.
     */
    private void loadBgImage(String bgUrl) {
        if (!StringUtils.isEmpty(bgUrl)) {
            Bitmap bg_bitmap = ImageLoader.getInstance().loadImageSync(bgUrl);

            Message msg = procHandler.obtainMessage();
            msg.what = 2;
            msg.obj = bg_bitmap;
            msg.sendToTarget();
        }
    }

}
