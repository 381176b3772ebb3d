/*
 * Searches locally stored club principals by nickname and opens a one-to-one chat with the one
 * tapped. onCreate loads the saved teacher profile and the theme's close animations, leaves at
 * once when no access token is stored, then binds contactList to a list adapter. Each edit in the
 * keyword box cancels any pending query message and, unless the text is empty, schedules a new one
 * 500 ms later, so a query runs only once typing pauses. queryTeacher replaces contactList from
 * the local ORM database and refreshUI switches between the list and the no-result panel. Tapping
 * a row opens ChatActivity directly when the chat client is connected, otherwise only after a
 * login succeeds.
 */
package com.veldavio.familyforteacher.ui.conversation;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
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
import com.veldavio.familyforteacher.bean.ClubPrincipal;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;
import com.veldavio.familyforteacher.ui.clazz.circle.ChatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人搜索页
 */
public class SearchChatActivity extends BaseActivity implements View.OnClickListener {

    /**
     * search result list view
     */
    private ListView lvOrg;

    /**
     * Read in onCreate only to gate entry; an empty value means no login is stored and the screen
     * closes.
     */
    private String accessToken;

    private EditText tvKeyword;

    private TextView tvCancle;
    private ImageView ivBack;

    private RelativeLayout ryNoResult;

    private static final String TAG = SearchChatActivity.class.getSimpleName();

    /**
     * Resource ids of the theme's close animations, resolved in onCreate and applied in finish;
     * each is 0 when the theme does not define it.
     */
    protected int activityCloseEnterAnimation;
    protected int activityCloseExitAnimation;

    /**
     * 系统状态栏管理工具类
     */
    private SystemBarTintManager tintManager;

    /**
     * contacts data set
     */
    private List<ClubPrincipal> contactList = new ArrayList<ClubPrincipal>();
    /**
     * Built in onCreate over the initially empty contactList; later query results reach it through
     * setData in refreshUI.
     */
    private CommonAdapter<ClubPrincipal> contactAdapter;

    /**
     * Signed-in teacher profile from preferences; supplies the sender avatar, nickname, phone
     * number and chat login account passed on to ChatActivity.
     */
    private Teacher teacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contact);
        setStatusBarTintColor(R.color.status_bar_white_color);

        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);

        // global activity transition animation
        TypedArray activityStyle = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        // Two-step lookup: first the theme's windowAnimationStyle resource id, then the two
        // close-animation attributes inside that style. Each TypedArray is recycled before the
        // variable is reused.
        int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
        activityStyle.recycle();
        activityStyle = getTheme().obtainStyledAttributes(windowAnimationStyleResId, new int[]{
                android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation
        });
        activityCloseEnterAnimation = activityStyle.getResourceId(0, 0);
        activityCloseExitAnimation = activityStyle.getResourceId(1, 0);
        activityStyle.recycle();

        accessToken = PreferenceManager.getInstance().getString("accessToken", "");

        // The login check runs after the animation ids are set, so the finish call here already
        // plays the theme's close animation.
        if (StringUtils.isEmpty(accessToken)) {
            CommonUtils.showToast(this, "请先登录后再进行操作");
            finish();
            return;
        }

        initView();
        contactAdapter = new CommonAdapter<ClubPrincipal>(SearchChatActivity.this, contactList, R.layout.listview_item_select_club_principal) {
            @Override
            public void convert(ViewHolder holder, final ClubPrincipal contact) {
                holder.setText(R.id.tvContactsName, contact.getNickname());

                // The shared item layout has a selection icon that this screen hides, because a
                // tap opens a chat instead of selecting.
                holder.getView(R.id.ivSelect).setVisibility(View.GONE);

                // The avatar is only requested when the URL is non-empty; with an empty URL
                // ImageLoader is not called for this row.
                if (!StringUtils.isEmpty(contact.getAvatar())) {
                    ImageLoader.getInstance().displayImage(contact.getAvatar(), (ImageView) holder.getView(R.id.ivContactsAvator));
                }
                holder.getView(R.id.llTeacher).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a live chat connection the chat opens immediately; otherwise a
                        // login is attempted first and the same extras are sent on success.
                        if(EMClient.getInstance().isConnected()) {
                            Intent intent_chat = new Intent(mContext, ChatActivity.class);
                            intent_chat.putExtra("userHead", teacher.getAvatar());
                            intent_chat.putExtra("nickName", contact.getNickname());
                            intent_chat.putExtra("avatar", contact.getAvatar());
                            intent_chat.putExtra("senderNickName", teacher.getNickname());
                            intent_chat.putExtra("phoneNumber", teacher.getContact());
                            // The chat peer id is the contact's account in lower case, e.g.
                            // "Teacher01" becomes "teacher01"; chatType 1 is passed unchanged to
                            // ChatActivity.
                            intent_chat.putExtra("userId", contact.getAccount().toLowerCase());
                            intent_chat.putExtra("chatType", 1);
                            startActivity(intent_chat);
                        } else {
                            // Login callbacks are handled through runOnUiThread, because both
                            // success and error paths touch views or start an activity.
                            EMClient.getInstance().login(teacher.getAccount(), "HX_PASSWORD_PLACEHOLDER", new EMCallBack() {
                                @Override
                                public void onSuccess() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Groups and conversations are loaded into memory
                                            // after the fresh login, before the chat screen is
                                            // started.
                                            EMClient.getInstance().groupManager().loadAllGroups();
                                            EMClient.getInstance().chatManager().loadAllConversations();
                                            Intent intent_chat = new Intent(mContext, ChatActivity.class);
                                            intent_chat.putExtra("userHead", teacher.getAvatar());
                                            intent_chat.putExtra("nickName", contact.getNickname());
                                            intent_chat.putExtra("avatar", contact.getAvatar());
                                            intent_chat.putExtra("senderNickName", teacher.getNickname());
                                            intent_chat.putExtra("phoneNumber", teacher.getContact());
                                            intent_chat.putExtra("userId", contact.getAccount().toLowerCase());
                                            intent_chat.putExtra("chatType", 1);
                                            startActivity(intent_chat);
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(int i, String s) {

                                }

                                @Override
                                public void onError(int i, String s) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CommonUtils.showToast(SearchChatActivity.this, "聊天初始化失败，请稍后重试");
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        };
        lvOrg.setAdapter(contactAdapter);
    }

    private void initView() {
        lvOrg = (ListView) findViewById(R.id.lvOrg);
        tvKeyword = (EditText) findViewById(R.id.tvKeyword);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ryNoResult = (RelativeLayout) findViewById(R.id.lyNoResult);
        // Every edit goes through textWatcher, which drives the delayed query through
        // queryHandler.
        tvKeyword.addTextChangedListener(textWatcher);

        tvCancle = (TextView) findViewById(R.id.tvCancle);
        tvCancle.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Only the cancel text is registered with this listener; it closes the screen with the
        // close animation from finish.
        switch (v.getId()) {
            case R.id.tvCancle:
                finish();
                break;
            default:
                break;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Debounce: dropping the pending 0x01 message means only the last edit within 500 ms
            // triggers a query, e.g. typing "abc" quickly runs a single query for "abc".
            queryHandler.removeMessages(0x01);
            // Clearing the box hides the list without querying; the no-result panel keeps its
            // current visibility.
            if (StringUtils.isEmpty(s.toString())) {
                lvOrg.setVisibility(View.GONE);
                return;
            }
            queryHandler.sendEmptyMessageDelayed(0x01, 500);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    private Handler queryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x01:
                    //query local database and update contacts list view and its adapter
                    queryTeacher(tvKeyword.getText().toString());
                    // Left padding of 24 pixels is reapplied after every query.
                    lvOrg.setPadding(24, 0, 0, 0);
                    break;
                default:
                    break;
            }
        }
    };

    private void queryTeacher(String key) {
        // The LIKE pattern wraps the key in %, matching the key anywhere in the nickname, e.g.
        // "li" matches "Lili"; % or _ typed by the user act as wildcards too. distinct(true) drops
        // duplicate rows.
        QueryBuilder queryBuilder = new QueryBuilder<ClubPrincipal>(ClubPrincipal.class).distinct(true).where("nickname like ?", new String[]{"%" + key + "%"});
        // contactList is replaced by a new list reference, so the adapter only sees it once
        // refreshUI calls setData.
        contactList = FamilyApplication.liteOrm.query(queryBuilder);
        refreshUI();
    }

    private void refreshUI() {
        // On an empty result the list is hidden and the adapter keeps its previous rows; they are
        // only replaced on a non-empty result.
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


    /**
     * Overriding finish applies the close animation on every exit path, including the login check
     * and the cancel button.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }
}
