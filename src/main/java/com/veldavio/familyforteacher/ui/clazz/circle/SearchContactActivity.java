/*
 * Searches locally stored parent contacts by nickname and shows the matches in a list, each with
 * chat and dial buttons. Typing in the keyword box is debounced through a Handler: each change
 * cancels any pending query and schedules a new one 500 ms later. The query reads from the local
 * database, replaces the shared contactList and hands it to the adapter. Chat opens only once the
 * instant-messaging client is connected, logging in with the stored teacher account first if
 * needed. Closing the screen plays the theme's close animations.
 */
package com.veldavio.familyforteacher.ui.clazz.circle;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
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
import com.veldavio.familyforteacher.bean.ParentContact;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchContactActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = SearchContactActivity.class.getSimpleName();

	private EditText tvKeyword;//搜索关键词
	private TextView tvCancle;//取消
	private ImageView ivBack;
	private ListView lvOrg;//搜索结果集

	private CommonAdapter<ParentContact> contactAdapter;
	/**
	 * Holds the results of the latest query; it is replaced wholesale on each search, and item
	 * clicks index into it by list position.
	 */
	private List<ParentContact> contactList = new ArrayList<ParentContact>();
	private Teacher teacher;
	private String accessToken;

	private RelativeLayout ryNoResult;

	private SystemBarTintManager tintManager;

	/**
	 * Resolved from the theme in onCreate and applied in finish(); they stay 0 if the theme
	 * defines none.
	 */
	protected int activityCloseEnterAnimation;
	protected int activityCloseExitAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_contact);

		setStatusBarTintColor(R.color.status_bar_white_color);

		teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);

		// Resolved before the access-token check so that the early finish() below already has the
		// close animations to apply.
		TypedArray activityStyle = getTheme().obtainStyledAttributes(new int[] {
				android.R.attr.windowAnimationStyle });
		int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
		activityStyle.recycle();

		// Two-step lookup: first get the theme's window animation style resource, then read the
		// close enter and exit animations out of that style.
		activityStyle = getTheme().obtainStyledAttributes(windowAnimationStyleResId,
				new int[] { android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation });
		activityCloseEnterAnimation = activityStyle.getResourceId(0, 0);
		activityCloseExitAnimation = activityStyle.getResourceId(1, 0);
		activityStyle.recycle();

		accessToken = PreferenceManager.getInstance().getString("accessToken", "");
		// Without a token the screen closes at once, so initView never runs and lvOrg stays null.
		if (StringUtils.isEmpty(accessToken)) {
			CommonUtils.showToast(SearchContactActivity.this, "请先登录后再进行操作");
			finish();
		} else {
			initView();
			// Rows show nickname and avatar; the avatar image is loaded only when its URL is
			// non-empty.
			contactAdapter = new CommonAdapter<ParentContact>(SearchContactActivity.this, contactList, R.layout.listview_item_contacts_parents) {
				@Override
				public void convert(ViewHolder holder, final ParentContact contact) {
					holder.setText(R.id.tvContactsName, contact.getNickname());
					if (!StringUtils.isEmpty(contact.getAvatar())) {
						ImageLoader.getInstance().displayImage(
								contact.getAvatar(),
								(ImageView) holder.getView(R.id.ivContactsAvator));
					}
					holder.getView(R.id.ivChat)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// A contact without a chat id cannot open a conversation, so
									// the user only gets a toast.
									if (contact != null && StringUtils.isEmpty(contact.getHxChat())) {
										CommonUtils.showToast(mContext, "创建聊天室失败");
									} else if (EMClient.getInstance().isConnected()) {
										Intent intent_chat = new Intent(mContext, ChatActivity.class);
										intent_chat.putExtra("userHead", teacher.getAvatar());
										intent_chat.putExtra("nickName", contact.getNickname());
										intent_chat.putExtra("avatar", contact.getAvatar());
										intent_chat.putExtra("senderNickName", teacher.getNickname());
										intent_chat.putExtra("phoneNumber", teacher.getContact());
										intent_chat.putExtra("userId", contact.getHxChat().toLowerCase());
										intent_chat.putExtra("chatType", 1);
										mContext.startActivity(intent_chat);
									} else {
										// Not connected: log in with the teacher account first;
										// callbacks arrive off the UI thread, hence runOnUiThread
										// in both outcomes.
										EMClient.getInstance().login(teacher.getAccount(), "HX_PASSWORD_PLACEHOLDER", new EMCallBack() {
											@Override
											public void onSuccess() {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// Groups and conversations are loaded after login
														// and before opening the chat screen.
														EMClient.getInstance().groupManager().loadAllGroups();
														EMClient.getInstance().chatManager().loadAllConversations();
														Intent intent_chat = new Intent(mContext, ChatActivity.class);
														intent_chat.putExtra("userHead", teacher.getAvatar());
														intent_chat.putExtra("nickName", contact.getNickname());
														intent_chat.putExtra("avatar", contact.getAvatar());
														intent_chat.putExtra("senderNickName", teacher.getNickname());
														intent_chat.putExtra("phoneNumber", teacher.getContact());
														intent_chat.putExtra("userId", contact.getHxChat().toLowerCase());
														intent_chat.putExtra("chatType", 1);
														mContext.startActivity(intent_chat);
													}
												});
											}

											@Override
											public void onProgress(int progress, String status) {

											}

											@Override
											public void onError(int code, String message) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														CommonUtils.showToast(mContext, "聊天初始化失败，请稍后重试");
													}
												});
											}
										});
									}
								}
							});
					holder.getView(R.id.ivTelephone).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (StringUtils.isEmpty(contact.getPhoneNumber())) {
								CommonUtils.showToast(SearchContactActivity.this, "该老师没有对应的电话号码");
								return;
							}
							// With matches(), the whole number must consist of digits:
							// "13800001111" passes, while "138-0000" or "+86..." fails.
							Pattern p = Pattern.compile("\\d+?");
							Matcher match = p.matcher(contact.getPhoneNumber());
							if (!match.matches()) {
								CommonUtils.showToast(SearchContactActivity.this, "号码不正确");
								return;
							} else {
								try {
									Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
											+ contact.getPhoneNumber()));
									// Opens the dialer with the number filled in rather than
									// placing the call; any failure to launch it is caught and
									// shown as a toast.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								} catch (Exception e) {
									CommonUtils.showToast(SearchContactActivity.this, "手机不支持拨号功能");
								}
							}
						}
					});
				}
			};
			lvOrg.setAdapter(contactAdapter);
			lvOrg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(SearchContactActivity.this, StudentInfoActivity.class);
					// Reads from contactList, which is the same list last passed to the adapter,
					// so the position lines up with the row tapped.
					intent.putExtra("studentId", contactList.get(position).getStudentId());
					intent.putExtra("phoneNumber", contactList.get(position).getPhoneNumber());
					intent.putExtra("class", getIntent().getSerializableExtra("class"));
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Runs the search for what 1 with the current text of the keyword box, not the text at the
	 * time the message was posted.
	 */
	private Handler queryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				queryContacts(tvKeyword.getText().toString());
				// Left padding of 24 pixels is set on each query run.
				lvOrg.setPadding(24, 0, 0, 0);
				break;
			default:
				break;
			}
		}
	};

	private void initView(){
		lvOrg = (ListView)findViewById(R.id.lvOrg);
		tvKeyword = (EditText)findViewById(R.id.tvKeyword);
		ivBack = (ImageView)findViewById(R.id.ivBack);
		ryNoResult = (RelativeLayout)findViewById(R.id.lyNoResult);
		tvKeyword.addTextChangedListener(textWatcher);
		tvCancle = (TextView)findViewById(R.id.tvCancle);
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

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Removing the pending message first makes the search fire only 500 ms after the last
			// keystroke: typing "a", "ab", "abc" quickly triggers a single query for "abc".
			queryHandler.removeMessages(1);
			if (!StringUtils.isEmpty(s.toString())) {
				queryHandler.sendEmptyMessageDelayed(1, 500);
			} else {
				// Clearing the box hides the list without running a query; the no-result view
				// keeps its previous visibility.
				lvOrg.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**按昵称查询联系人*/
	private void queryContacts(String key) {
		// Matches nicknames containing the keyword anywhere ("%key%"), with distinct rows only.
		QueryBuilder queryBuilder = new QueryBuilder<>(ParentContact.class).distinct(true).where("nickname like ?", new String[]{"%" + key + "%"});
		// Replaces the list reference rather than filling the old one, so refreshUI must push the
		// new list into the adapter.
		contactList = FamilyApplication.liteOrm.query(queryBuilder);
		refreshUI();
	}

	/**更新界面*/
	private void refreshUI() {
		// An empty result hides the list and shows the no-result view; the adapter is only updated
		// when there is something to show.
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
		// Runs after super.finish() so the theme's close animations replace the default
		// transition, including on the Cancel button and the missing-token path.
		overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
	}
}
