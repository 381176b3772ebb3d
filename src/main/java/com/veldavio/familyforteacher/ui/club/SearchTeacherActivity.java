/*
 * Searches colleagues saved in the local LiteOrm database by nickname and returns the chosen one
 * to the calling screen as a club principal. Typing is debounced through queryHandler so that one
 * query runs 500 ms after the last change, and its result replaces contactList before refreshUI
 * swaps the list with a no-result view. Tapping a row either refuses because selectNum already
 * reaches 2, or marks the row, sets the chosen ClubPrincipal as the result and finishes. The
 * screen requires a saved access token and uses the theme's close animations when it finishes.
 */
package com.veldavio.familyforteacher.ui.club;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.bean.ClubPrincipal;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索同事
 */
public class SearchTeacherActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SearchTeacherActivity.class.getSimpleName();
    private EditText tvKeyword;
    private ListView lvOrg;
    protected int activityCloseExitAnimation;
    protected int activityCloseEnterAnimation;
    private SystemBarTintManager tintManager;
    private ImageView ivBack;
    private String accessToken;
    private TextView tvCancle;
    private RelativeLayout ryNoResult;
    private List<ClubPrincipal> contactList = new ArrayList<ClubPrincipal>();
    private CommonAdapter<ClubPrincipal> contactAdapter;
    /**
     * Count of principals the caller already holds, taken from the intent (0 when absent); it is
     * never changed here.
     */
    private int selectNum;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contact);
        setStatusBarTintColor(R.color.status_bar_white_color);
        selectNum = getIntent().getIntExtra("selectNum", 0);
        // Reads the theme's window animation style and then its close enter and exit animations;
        // each TypedArray is recycled before reuse, and missing values become 0.
        TypedArray activityStyle = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
        activityStyle.recycle();
        activityStyle = getTheme().obtainStyledAttributes(windowAnimationStyleResId,
                new int[]{android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation});
        activityCloseEnterAnimation = activityStyle.getResourceId(0, 0);
        activityCloseExitAnimation = activityStyle.getResourceId(1, 0);
        activityStyle.recycle();
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        // With no token the activity shows a toast and closes without building views or the
        // adapter.
        if (StringUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(this, "请先登录后再进行操作");
            finish();
        } else {
            initView();
            // The adapter starts on the empty contactList and later receives each search result
            // through setData.
            contactAdapter = new CommonAdapter<ClubPrincipal>(this, contactList, R.layout.listview_item_select_club_principal) {

                @Override
                public void convert(final ViewHolder holder, final ClubPrincipal contact) {
                    holder.setText(R.id.tvContactsName, contact.getNickname());
                    // Rows with an empty avatar skip the image load, so a recycled row can still
                    // show the previous row's picture.
                    if (!StringUtils.isEmpty(contact.getAvatar())) {
                        ImageLoader.getInstance().displayImage(contact.getAvatar(), (ImageView) holder.getView(R.id.ivContactsAvator));
                    }
                    // Set on every bind because rows are recycled; the final contact captured here
                    // is the principal this row returns.
                    holder.getView(R.id.llTeacher).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Two is the limit: with selectNum 2 or more only a toast appears and
                            // nothing is returned.
                            if(selectNum >= 2){
                                CommonUtils.showToast(SearchTeacherActivity.this,"已经选择两位负责人");
                            }else{
                                ((ImageView) holder.getView(R.id.ivSelect)).setImageResource(R.drawable.icon_group_select);
                                Intent mIntent = new Intent();
                                mIntent.putExtra("ClubPrincipal", contact);
                                // The chosen principal travels in the ClubPrincipal extra, and
                                // SEARCH_TEACHER_FORRESULT is passed as the result code the caller
                                // must check.
                                setResult(RequestCode.SEARCH_TEACHER_FORRESULT, mIntent);
                                finish();
                            }
                        }
                    });
                }
            };
            lvOrg.setAdapter(contactAdapter);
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

    private Handler queryHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 searches for whatever text is in the box when it fires, then sets
                    // a 24 pixel left padding on the list.
                    queryTeachers(tvKeyword.getText().toString());
                    lvOrg.setPadding(24, 0, 0, 0);
                    break;
            }
        }

        ;
    };
    private TextWatcher textWatcher = new TextWatcher() {
        // Each change cancels the pending search; non-empty text schedules a new one 500 ms later,
        // and empty text only hides the list.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            queryHandler.removeMessages(1);
            if (!StringUtils.isEmpty(s.toString())) {
                queryHandler.sendEmptyMessageDelayed(1, 500);
            } else {
                lvOrg.setVisibility(View.GONE);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    private void queryTeachers(String key) {
        // Matches any nickname that contains the key, for example wang becomes %wang%, with
        // duplicate rows removed by distinct.
        QueryBuilder queryBuilder = new QueryBuilder<ClubPrincipal>(ClubPrincipal.class).distinct(true).where("nickname like ?", new String[]{"%" + key + "%"});
        contactList = FamilyApplication.liteOrm.query(queryBuilder);
        refreshUI();
    }

    private void refreshUI() {
        // An empty or null result shows the no-result layout in place of the list; otherwise the
        // new list is handed to the adapter and redrawn.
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
        // Plays the close animations read in onCreate instead of the default transition.
        super.finish();
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }
}
