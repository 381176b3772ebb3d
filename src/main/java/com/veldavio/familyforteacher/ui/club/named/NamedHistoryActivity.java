/*
 * Shows a club's roll-call sessions: the first session returned by the server goes into a header
 * panel (tvDate, tvTime, tvState, llState), and the remaining sessions fill a ListView. onCreate
 * reads the club id, the member count and the stored access token, then binds the views and the
 * adapter. onResume fetches the session list again each time the screen is shown, so results
 * recorded in StartNamedActivity appear on return. The fetched list is shared state:
 * queryClubNamedList replaces listClubNamed, refreshUI moves element 0 out of it into clubNamed,
 * and both the header click and the row clicks read these fields to open StartNamedActivity.
 */
package com.veldavio.familyforteacher.ui.club.named;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClubNamed;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社团点名记录
 **/
public class NamedHistoryActivity extends BaseActivity {

    private static final String TAG = NamedHistoryActivity.class.getSimpleName();

    /**
     * Header panel for the first session; its click is handled in onClick, and refreshUI sets its
     * enabled state and background.
     */
    private LinearLayout llState;
    private TextView tvDate;
    private TextView tvTime;
    private TextView tvState;
    private TextView tvNoRearch;
    private TextView tvRearch;

    /**
     * Sessions shown in the list. After refreshUI it no longer holds the header session, so list
     * position 0 is the second session returned by the server.
     */
    private List<ClubNamed> listClubNamed = new ArrayList<>();
    private CommonAdapter<ClubNamed> adapterClubNamed;
    private ListView lvClubNamed;
    /**
     * Header session taken from the front of the fetched list. It stays null until the first
     * successful non-empty response, so header clicks do nothing before then.
     */
    private ClubNamed clubNamed;
    private int clubId;
    private int clubMemberNum; //社团需要点名的成员数

    //用户登陆的accessToken
    private String accessToken;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_named_history);
        // Both extras default to 0 when missing, so a missing member count is treated as a club
        // without members.
        clubId = getIntent().getIntExtra("ClubId", 0);
        clubMemberNum = getIntent().getIntExtra("clubMemberNum", 0);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        initViews();
        initAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Querying here rather than in onCreate refreshes the header and the list every time the
        // activity returns to the foreground.
        queryClubNamedList();
    }

    private void initViews() {
        showBack(true);
        setBackImageResouce(R.drawable.icon_back);
        lvClubNamed = (ListView) findViewById(R.id.lvClubNamed);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvState = (TextView) findViewById(R.id.tvState);
        tvNoRearch = (TextView) findViewById(R.id.tvNoRearched);
        tvRearch = (TextView) findViewById(R.id.tvRearched);
        llState = (LinearLayout) findViewById(R.id.llState);
        // The activity itself is the listener, so clicks arrive in onClick below.
        llState.setOnClickListener(this);
    }

    private void initAdapter() {
        adapterClubNamed = new CommonAdapter<ClubNamed>(this, listClubNamed, R.layout.listview_item_club_named_history) {
            @Override
            public void convert(ViewHolder holder, final ClubNamed clubNamed) {
                // Server dates use the pattern yyyy-MM-dd HH:mm:ss. The row shows the date as
                // yy/MM/dd, and on a second line the weekday followed by the HH:mm part of the
                // same value.
                holder.setText(R.id.tvDate, DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd HH:mm:ss", "yy/MM/dd", clubNamed.getDate()));
                holder.setText(R.id.tvTime, clubNamed.getWeekday() + " " + DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd HH:mm:ss", "HH:mm", clubNamed.getDate()));

                TextView tvState = holder.getView(R.id.tvState);
                TextView tvNoRearched = holder.getView(R.id.tvNoRearched);
                TextView tvRearched = holder.getView(R.id.tvRearched);
                // Present and absent counts appear only for sessions already called; otherwise
                // both count views are hidden and only the not-called label remains. Visibility is
                // set in both branches because row views are recycled.
                if (clubNamed.isHasCall()) {
                    tvState.setText("已点名");
                    tvNoRearched.setVisibility(View.VISIBLE);
                    tvRearched.setVisibility(View.VISIBLE);
                    holder.setText(R.id.tvNoRearched, "未到 " + clubNamed.getAbsent());
                    holder.setText(R.id.tvRearched, "已到 " + clubNamed.getPresent());

                } else {
                    tvNoRearched.setVisibility(View.GONE);
                    tvRearched.setVisibility(View.GONE);
                    tvState.setText("未点名");
                }

                TextView tvTop = holder.getView(R.id.tvTop);
                // tvTop is shown only for the first row, so it marks the top of the list.
                if (holder.getPosition() == 0) {
                    tvTop.setVisibility(View.VISIBLE);
                } else {
                    tvTop.setVisibility(View.GONE);
                }

            }
        };
        lvClubNamed.setAdapter(adapterClubNamed);
        lvClubNamed.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A session with zero absent and zero present (0 + 0 = 0) had no members, so a
                // toast is shown instead of opening the roll-call screen.
                int unRearchedNum = listClubNamed.get(position).getAbsent();
                int rearchedNum = listClubNamed.get(position).getPresent();
                if ((unRearchedNum + rearchedNum) <= 0) {
                    CommonUtils.showToast(NamedHistoryActivity.this, "当时还没有社团成员");
                } else {
                    Intent intent = new Intent(NamedHistoryActivity.this, StartNamedActivity.class);
                    intent.putExtra("ClubId", clubId);
                    // isNamed is true for history rows and false for the header session opened
                    // from onClick; the other extras are the same in both places.
                    intent.putExtra("isNamed", true);
                    intent.putExtra("hasCall", listClubNamed.get(position).isHasCall());
                    intent.putExtra("callRecId", listClubNamed.get(position).getCallRecId());
                    intent.putExtra("unRearchedNum", listClubNamed.get(position).getAbsent());
                    intent.putExtra("rearchedNum", listClubNamed.get(position).getPresent());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llState:
                // Before the first successful query clubNamed is null and the click does nothing.
                // refreshUI also disables llState for sessions that cannot be opened.
                if (clubNamed != null) {
                    Intent intent = new Intent(this, StartNamedActivity.class);
                    intent.putExtra("ClubId", clubId);
                    intent.putExtra("isNamed", false);
                    intent.putExtra("hasCall", clubNamed.isHasCall());
                    intent.putExtra("callRecId", clubNamed.getCallRecId());
                    intent.putExtra("unRearchedNum", clubNamed.getAbsent());
                    intent.putExtra("rearchedNum", clubNamed.getPresent());
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 查询社团点名列表
     */
    private void  queryClubNamedList() {

        // Fetches all roll-call sessions of the club; the access token is sent as a header in
        // getHeaders below.
        String url = String.format("https://api.example:21410/v1/teach/club/rollcall?clubId=%s", clubId);
        Log.e(TAG, "url" + url);
        final JsonObjectRequest request = new JsonObjectRequest(Request
                .Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.e(TAG, "Query club named list result:" + jsonObj.toString());
                boolean resultStatus;
                String result;
                String errorMessage;
                try {
                    // All three keys must be present. A missing key or a wrong type throws, and
                    // the failure is shown as a server error without touching the current list.
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                    errorMessage = jsonObj.getString("errorMessage");
                } catch (JSONException e) {
                    CommonUtils.showToast(NamedHistoryActivity.this, "服务器异常");
                    return;
                }

                if (!resultStatus) {
                    CommonUtils.showToast(NamedHistoryActivity.this, errorMessage);
                } else {
                    // An empty resultData keeps the previous listClubNamed, which is then checked
                    // as if freshly parsed. An empty list skips refreshUI, so the header and the
                    // list keep what they showed before.
                    if (!StringUtils.isEmpty(result)) {
                        listClubNamed = JsonUtils.json2list(result, ClubNamed.class);
                    }
                    if (CollectionUtils.isEmpty(listClubNamed)) {
                        listClubNamed = Collections.emptyList();
                    } else {
                        refreshUI();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonUtils.showToast(NamedHistoryActivity.this, "网络异常");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    private void refreshUI() {
        // Splits the response: element 0 becomes the header session and is removed. With three
        // sessions, the header shows the first and the list shows the other two. The list adapter
        // gets new data only when at least one session remains.
        clubNamed = listClubNamed.get(0);
        listClubNamed.remove(0);
        if (!CollectionUtils.isEmpty(listClubNamed)) {
            adapterClubNamed.setData(listClubNamed);
            adapterClubNamed.notifyDataSetChanged();
        }
        if (clubNamed != null) {
            tvDate.setText(DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd HH:mm:ss", "yy/MM/dd", clubNamed.getDate()));
            tvTime.setText(clubNamed.getWeekday() + " " + DateTimeUtils.getInstance().stringDateToStringData("yyyy-MM-dd HH:mm:ss", "HH:mm", clubNamed.getDate()));
            // Header states: called sessions show both counts in deep blue on white. Uncalled past
            // sessions show a yellow start button, or a grey disabled panel when the club has no
            // members. Uncalled future sessions show a grey disabled panel.
            if (clubNamed.isHasCall()) {
                tvState.setText("已点名");
                llState.setBackgroundResource(R.drawable.bg_round_corner_white);
                tvNoRearch.setVisibility(View.VISIBLE);
                tvRearch.setVisibility(View.VISIBLE);
                tvNoRearch.setGravity(Gravity.RIGHT);
                tvRearch.setTextColor(getResources().getColor(R.color.deepblue));
                tvNoRearch.setTextColor(getResources().getColor(R.color.deepblue));
                tvNoRearch.setText("未到 " + clubNamed.getAbsent());
                tvRearch.setText("已到 " + clubNamed.getPresent());
                Date date = DateTimeUtils.toDate(clubNamed.getDate());
                // Compares the session time with the current device time; a session time later
                // than now disables the panel.
                if (date.before(new Date())) {
                    //已经过点名的时间，还可以查看点名情况
                    llState.setEnabled(true);
                } else {
                    //还没到点名的时间，不可点击
                    llState.setEnabled(false);
                }
            } else {
                tvState.setText("未点名");
                Date date = DateTimeUtils.toDate(clubNamed.getDate());
                if (date.before(new Date())) {
                    //已经过社团活动时间，允许点名
                    llState.setBackgroundResource(R.drawable.bg_round_corner_yellow);
                    llState.setEnabled(true);
                    // This check runs after enabling, so a club with zero members overrides the
                    // enabled yellow state with a disabled grey one.
                    if (clubMemberNum <= 0) {
                        tvNoRearch.setText("社团还没有成员");
                        llState.setEnabled(false);
                        llState.setBackgroundResource(R.drawable.bg_round_corner_middlegrey);
                    } else {
                        tvNoRearch.setText("开始点名");
                    }
                    tvNoRearch.setGravity(Gravity.CENTER);
                    tvRearch.setVisibility(View.GONE);
                    tvNoRearch.setTextColor(getResources().getColor(R.color.white));
                } else {
                    //不允许点名
                    llState.setBackgroundResource(R.drawable.bg_round_corner_middlegrey);
                    llState.setEnabled(false);
                    tvNoRearch.setText("未到活动时间");
                    tvRearch.setVisibility(View.GONE);
                    tvNoRearch.setGravity(Gravity.CENTER);
                    tvNoRearch.setTextColor(getResources().getColor(R.color.white));
                }
            }

        }
    }
}
