/*
 * Shows the teacher's own clubs in a list. The list is loaded from the club index service the
 * first time the fragment becomes visible, and again whenever another screen posts a message to
 * the static handler. onCreateView reads the stored access token, builds the progress and tip
 * dialogs, and binds the adapter to listClub. showData then runs queryClubList after a short
 * delay. A successful response replaces listClub and calls refreshUI, which pushes the rows into
 * the adapter and updates the count label. The row and header buttons mostly open other screens,
 * passing the club id as an intent extra.
 */
package com.veldavio.familyforteacher.ui.club;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.veldavio.familyforteacher.bean.Club;
import com.veldavio.familyforteacher.ui.BaseFragment;
import com.veldavio.familyforteacher.ui.club.album.ClubAlbumMainActivity;
import com.veldavio.familyforteacher.ui.club.named.NamedHistoryActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubMainFragment extends BaseFragment {
    /**
     * log标识
     */
    private static final String TAG = ClubMainFragment.class.getSimpleName();
    private LinearLayout llAddClub;
    private LinearLayout llAllClub;
    private ListView lvClub;
    private TextView tvClubNum;
    /**
     * Backing list for the list view. queryClubList replaces this reference outright, so refreshUI
     * must hand the new list to the adapter through setData rather than rely on the adapter still
     * holding this object. The row click listener also reads from it by position.
     */
    private List<Club> listClub = new ArrayList<>();
    private CommonAdapter<Club> adapterClub;
    private ProgressDialog progressDialog;
    private Dialog tipDialog;
    private Club selectClub;
    private String accessToken;
    /**
     * Total club count taken from totalNum in the response. It keeps its previous value when a
     * response has an empty resultData, and refreshUI hides the label when it is zero or negative.
     */
    private int clubNum;
    /**
     * Static so that other screens can make this fragment act. A message whose what is 666 shows
     * the tip dialog, and any other message re-runs queryClubList. It is reassigned in every
     * onCreateView, so it points at the most recently created view's fragment.
     */
    public static Handler handler;
    /**
     * Limits the first load to once per created view: onCreateView sets it to true and showData
     * clears it.
     */
    private boolean isInit;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_club, null);
        // An empty token only produces a toast. Creation continues, and later requests still send
        // the empty token in their header.
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        isInit = true;
        if (StringUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(getActivity(), "请重新登录");
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在加载数据");
        initViews(view);
        initAdapter();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 666) {
                    tipDialog.show();
                } else {
                    queryClubList();
                }
            }
        };
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onResume and setUserVisibleHint call showData. Whichever signals visibility first
        // triggers the load, and isInit stops the second call from repeating it.
        if (getUserVisibleHint()) {
            showData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showData();
        }
    }

    /**
     * Posts queryClubList to run 100 ms later on a new Handler bound to the calling thread's
     * looper, but only on the first call after onCreateView. Later calls do nothing until the view
     * is created again.
     */
    private void showData() {
        if (isInit) {
            isInit = false;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    queryClubList();
                }
            }, 100);
        }
    }

    private void initViews(View view) {
        // The tip dialog is built here but shown only through the static handler. Its llSave
        // button is wired to the fragment's onClick, which dismisses it.
        tipDialog = new Dialog(getActivity(), R.style.customDialog);
        tipDialog.setContentView(R.layout.dialog_tips);
        LinearLayout llSave = (LinearLayout) tipDialog.findViewById(R.id.llSave);
        llSave.setOnClickListener(this);
        lvClub = (ListView) view.findViewById(R.id.lvTeacherClub);
        tvClubNum = (TextView) view.findViewById(R.id.tvClubNum);
        llAddClub = (LinearLayout) view.findViewById(R.id.llAddClub);
        llAllClub = (LinearLayout) view.findViewById(R.id.llAllClub);
        llAllClub.setOnClickListener(this);
        llAddClub.setOnClickListener(this);
    }

    private void initAdapter() {
        // Each row binds the icon, name and weekdays, plus a time range joined with a tilde: begin
        // 14:00 and end 15:30 show as 14:00~15:30.
        adapterClub = new CommonAdapter<Club>(getActivity(), listClub, R.layout.listview_item_teacher_club) {
            @Override
            public void convert(final ViewHolder holder, final Club club) {
                ImageLoader.getInstance().displayImage(club.getClubIcon(), (ImageView) holder.getView(R.id.cv_icon));
                holder.setText(R.id.tvClubName, club.getClubName());
                holder.setText(R.id.tvClubWeek, club.getWeekdays());
                holder.setText(R.id.tvClubTime, club.getBeginTime() + "~" + club.getEndTime());
                TextView tvPictureNum = holder.getView(R.id.tvPictureNum);
                // Counts of zero or less are set INVISIBLE rather than GONE, so the badge keeps
                // its space in the row. A positive count is shown as plain text.
                if (club.getImageCount() <= 0) {
                    tvPictureNum.setVisibility(View.INVISIBLE);
                } else {
                    tvPictureNum.setVisibility(View.VISIBLE);
                    holder.setText(R.id.tvPictureNum, club.getImageCount() + "");
                }
                TextView tvMemberNum = holder.getView(R.id.tvMemberNum);
                if (club.getMemberCount() <= 0) {
                    tvMemberNum.setVisibility(View.INVISIBLE);
                } else {
                    tvMemberNum.setVisibility(View.VISIBLE);
                    holder.setText(R.id.tvMemberNum, club.getMemberCount() + "");
                }
                TextView tvNewMember = holder.getView(R.id.tvNewMember);
                // The new-member badge is prefixed with a plus sign, so 3 new members show as +3.
                // Zero or a negative value hides it.
                if (club.getNewMember() <= 0) {
                    tvNewMember.setVisibility(View.INVISIBLE);
                } else {
                    tvNewMember.setVisibility(View.VISIBLE);
                    tvNewMember.setText("+" + club.getNewMember());
                }
                holder.getView(R.id.llNamed).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), NamedHistoryActivity.class);
                        // This screen receives the id under the key ClubId, together with the
                        // member count under clubMemberNum.
                        intent.putExtra("ClubId", club.getClubId());
                        intent.putExtra("clubMemberNum", club.getMemberCount());
                        startActivity(intent);
                    }
                });

                holder.getView(R.id.llUploadPicture).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //进入活动相册
                        Intent intent = new Intent(getActivity(), ClubAlbumMainActivity.class);
                        intent.putExtra("clubId", club.getClubId());
                        startActivity(intent);
                    }
                });

                holder.getView(R.id.llMember).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //将新成员数量存入偏好
                        PreferenceManager.getInstance().putInt("waitOrgMember" + club.getClubId(), club.getNewMember());
                        Intent intent = new Intent(getActivity(), OrgMemberActivity.class);
                        intent.putExtra("clubId", club.getClubId());
                        startActivity(intent);
                    }
                });
            }
        };
        lvClub.setAdapter(adapterClub);
        // The row click looks up listClub by the clicked position, so listClub has to match the
        // rows the adapter is showing.
        lvClub.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), OrgDetailsActivity.class);
                intent.putExtra("clubId", listClub.get(position).getClubId());
                intent.putExtra("isFromClubMain", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llSave:
                tipDialog.dismiss();
                break;
            case R.id.llAddClub:
                Intent intent = new Intent(getActivity(), AddClubFirstActivity.class);
                startActivity(intent);
                break;
            case R.id.llAllClub:
                Intent intent2 = new Intent(getActivity(), AllOrgActivity.class);
                startActivity(intent2);
                break;
            default:
                break;
        }
    }

    /**
     * 请求获取社团列表
     */
    private void queryClubList() {
        // The progress dialog is dismissed at the start of the success listener, before any
        // parsing, and again in the error listener. A parse failure therefore still closes it.
        progressDialog.show();

        String requestUrl = "https://api.service.example:21410/v1/teach/club/index";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query club list result:" + jsonObj.toString());
                progressDialog.dismiss();
                boolean resultStatus;
                String result = "";
                String ownClub = "";
                String errorMessage;
                try {
                    // The top-level fields resultStatus, resultData and errorMessage must all be
                    // present. If any is missing, or if resultData is not valid JSON, the
                    // server-error toast appears and the list and count stay as they were.
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                    // resultData is itself a JSON string holding ownClub (the club array as text)
                    // and totalNum. When resultData is empty, ownClub stays empty and clubNum
                    // keeps its earlier value.
                    if (!StringUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject != null) {
                            ownClub = jsonObject.getString("ownClub");
                            clubNum = jsonObject.getInt("totalNum");
                        }
                    }
                } catch (JSONException e) {
                    CommonUtils.showToast(getActivity(), "服务器异常");
                    return;
                }
                if (!resultStatus) {
                    CommonUtils.showToast(getActivity(), errorMessage);
                } else {
                    // An empty ownClub leaves the screen as it is and refreshUI is not called, so
                    // the add and all-clubs buttons keep their previous visibility.
                    if (!StringUtils.isEmpty(ownClub)) {
                        // The parsed list replaces listClub. An empty or null result becomes an
                        // immutable empty list and hides the list view.
                        listClub = JsonUtils.json2list(ownClub, Club.class);
                        if (CollectionUtils.isEmpty(listClub)) {
                            listClub = Collections.emptyList();
                            lvClub.setVisibility(View.GONE);
                        } else {
                            lvClub.setVisibility(View.VISIBLE);
                        }

                        refreshUI();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                CommonUtils.showToast(getActivity(), "网络异常");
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
     * 刷新页面数据
     */
    private void refreshUI() {
        // The add and all-clubs buttons are made visible here, after a successful load. The
        // adapter receives new data only when listClub is non-empty.
        llAddClub.setVisibility(View.VISIBLE);
        llAllClub.setVisibility(View.VISIBLE);
        if (!CollectionUtils.isEmpty(listClub)) {
            adapterClub.setData(listClub);
            adapterClub.notifyDataSetChanged();
        }
        // A clubNum of 5 shows the text 5 followed by the counter character; zero or below hides
        // the label.
        if (clubNum <= 0) {
            tvClubNum.setVisibility(View.GONE);
        } else {
            tvClubNum.setVisibility(View.VISIBLE);
            tvClubNum.setText(clubNum + "个");
        }
    }
}
