/*
 * Displays a class ranking of red flower scores fetched from the server. onCreate reads the access
 * token from PreferenceManager and the class from the launching intent, sets up the header and
 * list, then issues one Volley GET for the class's ranking. The response's resultData is parsed
 * into Rank objects that replace rankList and are pushed into the adapter, which colours the top
 * three places and pads single-digit ranks with a zero. Failures are only logged, and the list
 * stays as it was.
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

import android.os.Bundle;
import android.util.Log;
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
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.Rank;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedFlowerRankActivity extends BaseActivity {

    private static final String TAG = RedFlowerRankActivity.class.getSimpleName();
    private ListView lvRank;
    /**
     * Initial backing list for the adapter; the parsed response replaces it as a whole.
     */
    private List<Rank> rankList = new ArrayList<>();
    private CommonAdapter<Rank> rankAdapter;
    private String accessToken;
    private Clazz clazz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_flower_rank);
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        clazz = (Clazz) getIntent().getSerializableExtra("class");
        setHeadTitle("小红花获得榜");
        showBack(true);
        this.setBackImageResouce(R.drawable.icon_toparrow);
        // initViews must run before initAdapter, which attaches the adapter to lvRank, and both
        // must run before the query whose response refreshes that adapter.
        initViews();
        initAdapter();
        queryRedFlowerRank();
    }

    private void initViews() {
        lvRank = (ListView) findViewById(R.id.lvRedFlower);
    }

    private void initAdapter() {
        rankAdapter = new CommonAdapter<Rank>(this, rankList, R.layout.listview_item_red_flower_rank) {
            @Override
            public void convert(ViewHolder holder, Rank rank) {
                // Skips image loading when the row has no avatar URL.
                if (!StringUtils.isEmpty(rank.getAvatar())) {
                    ImageLoader.getInstance().displayImage(rank.getAvatar(), (ImageView) holder.getView(R.id.ivAvatar));
                }
                TextView tvRank = holder.getView(R.id.tvRank);
                holder.setText(R.id.tvName, rank.getNickname());
                holder.setText(R.id.tvFlowerNum, "" + rank.getScore());
                // Places 1, 2 and 3 each get their own colour; every other rank shares one.
                if (rank.getRank() == 1) {
                    tvRank.setTextColor(getResources().getColor(R.color.rank_first));
                } else if (rank.getRank() == 2) {
                    tvRank.setTextColor(getResources().getColor(R.color.rank_second));
                } else if (rank.getRank() == 3) {
                    tvRank.setTextColor(getResources().getColor(R.color.rank_three));
                } else {
                    tvRank.setTextColor(getResources().getColor(R.color.rank_other));
                }
                // Pads to two digits: rank 7 shows as "07", rank 12 as "12".
                if(rank.getRank() < 10) {
                    tvRank.setText("0" + rank.getRank());
                } else {
                    tvRank.setText(rank.getRank() + "");
                }
            }
        };
        lvRank.setAdapter(rankAdapter);
    }

    private void queryRedFlowerRank() {
        String requestUrl = String.format("https://api.familyschool.example:21410/v1/teach/score/rank?classId=%s",
                clazz.getClassId());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.d(TAG, "Query event list result:" + jsonObj.toString());
                        // A false resultStatus returns quietly without touching the list; a
                        // missing key or wrong type is caught and logged below.
                        try {
                            boolean resultStatus = jsonObj.getBoolean("resultStatus");
                            String result = jsonObj.getString("resultData");
                            if (!resultStatus) {
                                return;
                            }
                            // With an empty resultData, the existing rankList is redrawn
                            // unchanged.
                            if (!StringUtils.isEmpty(result)) {
                                rankList = JsonUtils.json2list(result, Rank.class);
                            }
                            refreshUI();
                        } catch (JSONException e) {
                            Log.e(TAG, "Query event list failed.", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.e(TAG, "Query week task falied.", e);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                //设置token
                headers.put("accessToken", accessToken);
                return headers;
            }
        };

        requestQueue.add(request);
    }

    private void refreshUI() {
        // Skips the update when rankList is null, so setData only ever receives a list.
        if (rankList != null) {
            rankAdapter.setData(rankList);
            rankAdapter.notifyDataSetChanged();
        }
    }
}
