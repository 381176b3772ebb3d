/*
 * Searches club members saved in the local LiteOrm database by nickname as the user types, and
 * opens a member's detail screen when a row is tapped. Each text change cancels any pending search
 * and, for non-empty text, schedules one 500 ms later through queryHandler, so only the last pause
 * in typing runs a query. The query result replaces contactList, and refreshUI toggles between the
 * list and a no-result view. The screen needs a saved access token and closes at once without one;
 * its close animations are read from the theme and applied in finish.
 */
package com.veldavio.familyforteacher.ui.club;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClubMember;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索社团成员
 */
public class SearchOrgMemberActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SearchOrgMemberActivity.class.getSimpleName();
    private EditText tvKeyword;
    private ListView lvOrg;
    protected int activityCloseExitAnimation;
    protected int activityCloseEnterAnimation;
    private SystemBarTintManager tintManager;
    private ImageView ivBack;
    private String accessToken;
    private TextView tvCancle;
    private RelativeLayout ryNoResult;
    private int clubId;
    /**
     * Holds the latest search result; the row click reads from it, so it must stay the same list
     * the adapter last received.
     */
    private List<ClubMember> contactList = new ArrayList<ClubMember>();
    private CommonAdapter<ClubMember> contactAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contact);
        setStatusBarTintColor(R.color.status_bar_white_color);
        clubId = getIntent().getIntExtra("clubId", 0);
        // Reads the theme's window animation style, then the close enter and exit animations
        // inside that style; each TypedArray is recycled before the variable is reused, and a
        // missing attribute gives 0.
        TypedArray activityStyle = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
        activityStyle.recycle();
        activityStyle = getTheme().obtainStyledAttributes(windowAnimationStyleResId,
                new int[]{android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation});
        activityCloseEnterAnimation = activityStyle.getResourceId(0, 0);
        activityCloseExitAnimation = activityStyle.getResourceId(1, 0);
        activityStyle.recycle();
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // Without a token the activity closes before any views or listeners are set up.
        if (StringUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(this, "请先登录后再进行操作");
            finish();
        } else {
            initView();
            // The adapter first shares the empty contactList; later results arrive through setData
            // in refreshUI.
            contactAdapter = new CommonAdapter<ClubMember>(this, contactList, R.layout.listview_item_org_member) {

                @Override
                public void convert(ViewHolder holder, ClubMember clubMember) {
                    holder.setText(R.id.tvContactsName, clubMember.getNickname());
                    holder.setText(R.id.tvClassName, clubMember.getGradeName() + clubMember.getClassName());
                    ImageLoader.getInstance().displayImage(clubMember.getAvatar(), (ImageView) holder.getView(R.id.ivContactsAvator));
                }
            };
            lvOrg.setAdapter(contactAdapter);
            lvOrg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(SearchOrgMemberActivity.this, MemberDetailActivity.class);
                    // position indexes contactList, which matches the adapter data whenever the
                    // list is visible, because refreshUI hides the list for an empty result.
                    intent.putExtra("member", contactList.get(position));
                    intent.putExtra("clubId", clubId);
                    startActivity(intent);
                }
            });
        }
    }

    private void initView() {
        lvOrg = (ListView) findViewById(R.id.lvOrg);
        tvKeyword = (EditText) findViewById(R.id.tvKeyword);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ryNoResult = (RelativeLayout) findViewById(R.id.lyNoResult);
        tvKeyword.addTextChangedListener(textWatcher);
        tvCancle = (TextView) findViewById(R.id.tvCancle);
        tvCancle.setOnClickListener(this);
    }

    @Override
   public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancle:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Message 1 runs the delayed search; it reads the text at run time, not at scheduling time, so
     * it always searches for what is in the box now.
     */
    private Handler queryHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    queryMembers(tvKeyword.getText().toString());
                    // Adds 24 pixels of left padding once a search has run.
                    lvOrg.setPadding(24, 0, 0, 0);
                    break;
            }
        }

        ;
    };
    private TextWatcher textWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Debounce: typing a then b 100 ms apart cancels the first message and schedules a new
            // one, so a single query for ab runs 500 ms after the last key.
            queryHandler.removeMessages(1);
            if (!StringUtils.isEmpty(s.toString())) {
                queryHandler.sendEmptyMessageDelayed(1, 500);
            } else {
                // Clearing the box cancels the pending search and hides the list, leaving the
                // no-result view as it was.
                lvOrg.setVisibility(View.GONE);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    private void queryMembers(String key) {
        // Substring match on nickname: key li becomes the pattern %li%; distinct drops duplicate
        // rows.
        QueryBuilder queryBuilder = new QueryBuilder<ClubMember>(ClubMember.class).distinct(true).where("nickname like ?", new String[]{"%" + key + "%"});
        contactList = FamilyApplication.liteOrm.query(queryBuilder);
        refreshUI();
    }

    private void refreshUI() {
        // An empty or null result hides the list and shows the no-result layout; otherwise the
        // adapter gets the new list and redraws.
        if (CollectionUtils.isEmpty(contactList)) {
            lvOrg.setVisibility(View.GONE);
            ryNoResult.setVisibility(View.VISIBLE);
        } else {
            lvOrg.setVisibility(View.VISIBLE);
            ryNoResult.setVisibility(View.GONE);
            contactAdapter.setData(contactList);
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the close animations read in onCreate; a value of 0 means no animation for that
        // side.
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }
}
