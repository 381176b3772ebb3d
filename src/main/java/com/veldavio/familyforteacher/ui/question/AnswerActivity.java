/*
 * Shows one question with its answer and a paged comment list, and lets the signed-in teacher like
 * or collect the answer, like comments, post a comment and share the question. onCreate finds the
 * views, reads the question from the intent and the stored profile and token, loads the answer
 * page into a header WebView, and fetches comment page 1 after a short delay. Each server call is
 * a Volley JSON request that sends the token in an accessToken header. A successful reply updates
 * the in-memory answer, questionAck or listComment, redraws through setStatus or the adapter, and
 * may send message 1 to the handler of the fragment named by isFrom. The WebView reports its
 * content width through a JavaScript bridge, and the main-thread handler uses that value to set
 * the WebView's height.
 */
package com.veldavio.familyforteacher.ui.question;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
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
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.FamilyApplication;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Answer;
import com.veldavio.familyforteacher.bean.Comment;
import com.veldavio.familyforteacher.bean.QuestionAck;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.ui.BaseActivity;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回答界面
 */
public class AnswerActivity extends BaseActivity implements SwipyRefreshLayout.OnRefreshListener {

	/**
	 * Tag for every Log.e call in this screen.
	 */
	private static final String TAG = AnswerActivity.class.getSimpleName();

	private Button btnComment;
	private InputMethodManager imm;
	private ImageView ivAvatar, ivTeaAvatar, ivFamAvatar, ivMyAvatar;
	private ImageView ivSina, ivWeiXin, ivFriend, ivQQ, ivQQZone, ivLike, ivCollect;
	private TextView tvCollectNum, tvCommentNum, tvLikeNum, tvQuestion, tvQuestionDetail, tvFamName, tvTeaName, tvGrade, tvSend, tvLookAll;
	private ListView lvComment;
	private LinearLayout lyContent, llLook, llNodata, llAnswer;
	/**
	 * Comment page number sent as pageNo. initCommentDatas resets it to 1 and each bottom pull in
	 * onRefresh raises it by one before the request. Nothing here lowers it again.
	 */
	private int startIndex = 1;
	/**
	 * Used as msg.what for the WebView height messages, where it decides whether the view-all link
	 * shows. BOTTOM_REFRESH is also passed to dataOption as its type.
	 */
	private final int TOP_REFRESH = 1;
	private final int BOTTOM_REFRESH = 2;
	private EditText etInput;
	private ViewGroup.LayoutParams lp;
	private SwipyRefreshLayout mSwipyRefreshLayout;
	// 分享对话框与评论对话框
	private Dialog shareDialog, inputDialog;
	private View emptyView, decorView;
	private SystemBarTintManager tintManager;
	private String accessToken;
	private QuestionAck questionAck;
	private CommonAdapter<Comment> adapterComment;
	/**
	 * Comments the adapter shows, in display order. postFavor indexes this list by row position.
	 * Page 1 replaces its contents and later pages append to it.
	 */
	private List<Comment> listComment = new ArrayList<Comment>();
	/**
	 * Holds only the most recently parsed page; queryCommentList copies it into listComment.
	 */
	private List<Comment> tempComment = new ArrayList<Comment>();
	private DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Written by globalLayoutListener: true when the visible window area is more than 80% of the
	 * decor height. The input dialog's dismiss listener reads it to decide whether to toggle the
	 * keyboard.
	 */
	private boolean hide;
	private Answer answer;
	private Teacher teacher;
	private WebView webView;
	private String avatar = "";
	private String isFrom;
	/**
	 * Created while the activity is constructed on the main thread, so it handles messages on the
	 * main looper. This lets the JavaScript bridge, which runs off the UI thread, resize the
	 * WebView safely.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
			// msg.obj must be an Integer holding the new height in pixels, as getContentWidth sets
			// it. Any other type fails this cast.
			layoutParams.height = (Integer) msg.obj;
			webView.setLayoutParams(layoutParams);
			webView.requestLayout();

			// TOP_REFRESH means the content was clamped, so the view-all link is shown.
			// BOTTOM_REFRESH means it fits, so the link is hidden.
			switch (msg.what) {
				case TOP_REFRESH:
					tvLookAll.setVisibility(View.VISIBLE);
					break;
				case BOTTOM_REFRESH:
					tvLookAll.setVisibility(View.GONE);
					break;
			}

			Log.e(TAG, "height:" + msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initViews must run first, because initDatas, initWebView and initAdapter
		// all use the header and dialog views it finds.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		initViews();

		initDatas();

		initWebView();

		initAdapter();

		// The first comment page is requested 300 ms after setup, through the main looper. The
		// reply then replaces listComment because initCommentDatas starts at page 1.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				initCommentDatas();
			}
		}, 300);

	}

	private void initViews() {
		// 设置头部
		setHeadTitle("回答");
		showBack(true);
		setBackImageResouce(R.drawable.icon_toparrow);
		//沉侵式问题
		tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setNavigationBarTintColor(getResources().getColor(R.color.black));
		tintManager.setStatusBarTintColor(getResources().getColor(R.color.deepblue));
		//整层内容
		lyContent = (LinearLayout) findViewById(R.id.lyContent);
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		lp = lyContent.getLayoutParams();

		// The keyboard listener registered in onStart measures this decor view. onCreate always
		// runs before onStart, so it is set in time.
		decorView = getWindow().getDecorView();

		/**
		 * 分享对话框
		 */
		shareDialog = new Dialog(this, R.style.customDialog);
		shareDialog.setContentView(R.layout.dialog_share_answer);
		shareDialog.setCanceledOnTouchOutside(false);

		Window window = shareDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.dialog_slide_top_in_right_out);
		/**
		 * 评论对话框
		 */
		inputDialog = new Dialog(this, R.style.customDialog);
		final View inputView = LayoutInflater.from(this).inflate(R.layout.dialog_comment_input, null);
		ivAvatar = (ImageView) inputView.findViewById(R.id.cvAvatar);
		inputDialog.setContentView(inputView);
		inputDialog.setCanceledOnTouchOutside(true);
		// After the dialog closes, waits 50 ms and then toggles the keyboard, but only when hide
		// says it is still showing. toggleSoftInput flips the current state, so calling it while
		// the keyboard is hidden would open it.
		inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!hide) {
							imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						}
					}
				}, 50);
			}
		});

		Window inputiptWindow = inputDialog.getWindow();
		inputiptWindow.setGravity(Gravity.BOTTOM);
		etInput = (EditText) inputView.findViewById(R.id.etInput);
		tvSend = (TextView) inputView.findViewById(R.id.tvSend);
		tvSend.setOnClickListener(this);
		LinearLayout llInput = (LinearLayout) inputView.findViewById(R.id.llInput);
		ViewGroup.LayoutParams layout = llInput.getLayoutParams();
		// The input row is widened to FamilyApplication.width. The dialog root then takes that
		// same LayoutParams object, so the row and the root share one instance.
		layout.width = (int) FamilyApplication.width;
		inputView.setLayoutParams(layout);


		// 关闭
		View ivClose = shareDialog.findViewById(R.id.ivClose);
		ivWeiXin = (ImageView) shareDialog.findViewById(R.id.ivWeiXin);
		ivFriend = (ImageView) shareDialog.findViewById(R.id.ivFriend);
		ivQQ = (ImageView) shareDialog.findViewById(R.id.ivQQ);
		ivQQZone = (ImageView) shareDialog.findViewById(R.id.ivQQZone);
		ivSina = (ImageView) shareDialog.findViewById(R.id.ivSina);
		ivClose.setOnClickListener(this);
		ivWeiXin.setOnClickListener(this);
		ivFriend.setOnClickListener(this);
		ivQQ.setOnClickListener(this);
		ivQQZone.setOnClickListener(this);
		ivSina.setOnClickListener(this);


		//下拉刷新
		mSwipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.main_SwipyRefreshLayout);
		// Set up the colors for animation
		mSwipyRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.deepblue));
		//Refresh listener
		mSwipyRefreshLayout.setOnRefreshListener(this);

		// The header holds the question, the answer WebView, the like and collect controls and the
		// comment button. It is added as a list header, so it scrolls together with the comments.
		View headerView = LayoutInflater.from(this).inflate(R.layout.header_answer, null);
		ivFamAvatar = (ImageView) headerView.findViewById(R.id.cvFamAvatar);
		ivTeaAvatar = (ImageView) headerView.findViewById(R.id.cvTeaAvatar);
		ivLike = (ImageView) headerView.findViewById(R.id.ivLike);
		ivCollect = (ImageView) headerView.findViewById(R.id.ivCollect);
		ivMyAvatar = (ImageView) headerView.findViewById(R.id.cvAvatar);
		tvFamName = (TextView) headerView.findViewById(R.id.tvFamName);
		tvTeaName = (TextView) headerView.findViewById(R.id.tvName);
		tvGrade = (TextView) headerView.findViewById(R.id.tvGrade);
		tvQuestion = (TextView) headerView.findViewById(R.id.tvQuestion);
		tvQuestionDetail = (TextView) headerView.findViewById(R.id.tvQuestionDetail);
		tvLikeNum = (TextView) headerView.findViewById(R.id.tvLikeNum);
		tvCollectNum = (TextView) headerView.findViewById(R.id.tvCollectNum);
		tvCommentNum = (TextView) headerView.findViewById(R.id.tvCommentNum);
		tvLookAll = (TextView) headerView.findViewById(R.id.tvLookDetail);
		webView = (WebView) headerView.findViewById(R.id.webView);
		btnComment = (Button) headerView.findViewById(R.id.btnComment);
		btnComment.setOnClickListener(this);
		llLook = (LinearLayout) headerView.findViewById(R.id.llLook);
		llNodata = (LinearLayout) headerView.findViewById(R.id.llNodata);
		llAnswer = (LinearLayout) headerView.findViewById(R.id.llAnswer);
		lvComment = (ListView) findViewById(R.id.lvComment);
		emptyView = LayoutInflater.from(this).inflate(R.layout.listview_empty_view, null);
		// The header is added before any adapter is set, which ListView requires on older platform
		// versions. The null adapter lets the header show until initAdapter runs.
		lvComment.addHeaderView(headerView);
		lvComment.setAdapter(null);

		ivFamAvatar.setOnClickListener(this);

		ivLike.setOnClickListener(this);
		tvLookAll.setOnClickListener(this);
		ivCollect.setOnClickListener(this);
	}

	private void initWebView() {
		// JavaScript is required both for the HTMLOUT bridge and for the javascript: URL that
		// onPageFinished loads.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setDomStorageEnabled(true);
		// The page is laid out at its own viewport width and zoomed out to fit the view, so
		// scrollWidth reports the page's layout width.
		webView.getSettings().setUseWideViewPort(true);        // 关键点
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportZoom(true);
		// A cached copy is used whenever one exists, even if stale. The network is used only when
		// nothing is cached.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);      // 缓存
		// The name HTMLOUT must match window.HTMLOUT in the script that onPageFinished injects.
		webView.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e(TAG, "load url:" + url);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// 页面加载完成后把内容宽度回传给 HTMLOUT 接口
				view.loadUrl("javascript:window.HTMLOUT.getContentWidth" +
						"(document.getElementsByTagName('html')[0].scrollWidth);");
				super.onPageFinished(view, url);
			}
		});
		// Returning true consumes every touch before the WebView handles it, so the web content
		// cannot be scrolled, zoomed or tapped directly.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * 加载问题详情
	 */
	private void initDatas() {

		// Names the fragment that opened this screen. The success callbacks call isFrom.equals, so
		// they expect this extra to be present.
		isFrom = getIntent().getStringExtra("isFrom");

		// The token is read once, defaulting to an empty string, and reused in every request's
		// accessToken header.
		accessToken = PreferenceManager.getInstance().getString("accessToken", "");
		// The intent must carry the question. It is dereferenced immediately below and in every
		// request URL or body.
		questionAck = (QuestionAck) getIntent().getSerializableExtra("question");

		// The stored teacher profile supplies the signed-in user's avatar, which is shown in the
		// header and in the comment dialog.
		teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);

		ImageLoader.getInstance().displayImage(questionAck.getAvatar(), ivFamAvatar);
		ImageLoader.getInstance().displayImage(teacher.getAvatar(), ivMyAvatar);
		ImageLoader.getInstance().displayImage(teacher.getAvatar(), ivAvatar);

		tvFamName.setText(questionAck.getNickname());
		tvQuestion.setText(questionAck.getTitle());
		tvCommentNum.setText(questionAck.getCommentCount() + "讨论");
		if (StringUtils.isEmpty(questionAck.getDescription())) {
			tvQuestionDetail.setVisibility(View.GONE);
		} else {
			tvQuestionDetail.setVisibility(View.VISIBLE);
			tvQuestionDetail.setText(questionAck.getDescription());
		}


		// With no answer, the no-data block replaces the answer area. The share button, web page
		// and setStatus are skipped, and later answer code expects a non-null answer.
		answer = questionAck.getAnswer();
		if (answer != null) {

			// The share icon appears only when an answer exists. Its click reaches onClick with
			// the id ivOperator.
			showOperatorImage(true);
			setOperatorImage(R.drawable.icon_share_question);
			setOperatorImageOnClickListener(this);

			ImageLoader.getInstance().displayImage(answer.getTeacherAvatar(), ivTeaAvatar);
			tvTeaName.setText(answer.getTeacherName());

			if (!StringUtils.isEmpty(answer.getTeacherRank())) {
				tvGrade.setText(answer.getTeacherRank());
			}

			webView.loadUrl(answer.getAnswerUrl());

			setStatus();

		} else {
			llNodata.setVisibility(View.VISIBLE);
			llLook.setVisibility(View.GONE);
			llAnswer.setVisibility(View.GONE);
		}
	}

	/**
	 * Page 1 always replaces the list, so this acts as a full reload. postComment also calls it.
	 */
	private void initCommentDatas() {
		startIndex = 1;
		queryCommentList(startIndex);
	}

	/**
	 * Loads one page; any page other than 1 is appended to listComment.
	 */
	private void addListData(int index) {
		queryCommentList(index);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen returns an updated question. Any result code is accepted as long as
		// data is present. The like and collect display is then redrawn from the returned answer.
		if (requestCode == RequestCode.ANSWER_FOR_RESULT && data != null) {
			questionAck = (QuestionAck) data.getSerializableExtra("question");
			if (questionAck != null) {
				answer = questionAck.getAnswer();
				setStatus();
			}
		}
	}

	private void initAdapter() {
		// Starts with an empty list; refreshUI later supplies listComment through setData.
		adapterComment = new CommonAdapter<Comment>(this, new ArrayList<Comment>(), R.layout.listview_item_comment) {
			@Override
			public void convert(final ViewHolder holder, final Comment comment) {
				ImageLoader.getInstance().displayImage(comment.getAvatar(), (ImageView) holder.getView(R.id.cvAvatar));
				holder.setText(R.id.tvName, comment.getNickname());
				// The time label is built from the comment time and the current time, so it is
				// recalculated each time the row is bound.
				holder.setText(R.id.tvTime, DateTimeUtils.getInstance().getUpdateDateString(DateTimeUtils.toDate(comment.getCommentTime()),
						new Date()));

				final TextView tvLikeNum = holder.getView(R.id.tvLikeNum);
				tvLikeNum.setText("" + comment.getApprovalCount());

				final ImageView ivLike = holder.getView(R.id.ivLike);
				if (comment.isHasApproval()) {
					ivLike.setImageResource(R.drawable.icon_smalllike_select_question);
					tvLikeNum.setTextColor(getResources().getColor(R.color.like_color));
				} else {
					ivLike.setImageResource(R.drawable.icon_smalllike_question);
					tvLikeNum.setTextColor(getResources().getColor(R.color.z8));
				}

				ivLike.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The header like button's enabled flag marks any like request in
						// progress, for the answer or a comment. A row tap is ignored while it is
						// disabled.
						if (!AnswerActivity.this.ivLike.isEnabled()) return; // 上一次点赞还在提交中
						playWithAfter(ivLike);
						playWithAfter(tvLikeNum);
						// Sends the opposite of the comment's current like state. The holder's
						// position is used as the index into listComment when the reply arrives.
						postFavor(!comment.isHasApproval(), true, holder.getPosition());
					}
				});

				final TextView tvComment = holder.getView(R.id.tvComment);
				tvComment.setText(comment.getComment());
				// Rows are recycled, so the line cap left by an earlier comment is cleared before
				// this text is measured.
				tvComment.setMaxLines(Integer.MAX_VALUE);
				final LinearLayout llLook = holder.getView(R.id.llLook);

				ViewTreeObserver vto = tvComment.getViewTreeObserver();
				// Runs once per bind, after layout gives a real line count, and then removes
				// itself. For example, 8 lines are capped at 5 with the expand bar shown, while 3
				// lines hide the bar.
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						tvComment.getViewTreeObserver().removeOnPreDrawListener(this);
						int lineCount = tvComment.getLineCount();
						if (lineCount > 5) {
							tvComment.setMaxLines(5);
							llLook.setVisibility(View.VISIBLE);
						} else {
							llLook.setVisibility(View.GONE);
						}
						return true;
					}
				});

				final TextView tvLook = holder.getView(R.id.tvLook);
				llLook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The label text itself records the expanded state: "查看全文" expands the
						// text, and any other label collapses it back to 5 lines.
						if (tvLook.getText().toString().equals("查看全文")) {
							tvComment.setMaxHeight(Integer.MAX_VALUE);
							tvLook.setText("收起");
						} else {
							tvComment.setMaxLines(5);
							tvLook.setText("查看全文");
						}
					}
				});

				LinearLayout llReply = holder.getView(R.id.llReply);
				TextView tvReplyContent = holder.getView(R.id.tvReplyComment);
				TextView tvReplyTime = holder.getView(R.id.tvCommentTime);

				// The reply block and its time appear only when reply content is non-empty.
				// Otherwise both views are hidden.
				if (StringUtils.isEmpty(comment.getReplyContent())) {
					llReply.setVisibility(View.GONE);
					tvReplyContent.setVisibility(View.GONE);
				} else {
					llReply.setVisibility(View.VISIBLE);
					tvReplyContent.setVisibility(View.VISIBLE);
					tvReplyContent.setText(comment.getReplyContent());
					tvReplyTime.setText(DateTimeUtils.getInstance().getUpdateDateString(DateTimeUtils.toDate(comment.getReplyTime()),
							new Date()));
				}
			}
		};
		lvComment.setAdapter(adapterComment);
	}

	/**
	 * 设置点赞与收藏状态
	 */
	private void setStatus() {
		// Needs a non-null answer. Redraws both counts and picks the selected or plain icon and
		// colour from the answer's flags.
		tvLikeNum.setText("" + answer.getApprovalCount());
		tvCollectNum.setText("" + answer.getFavorCount());
		if (answer.isHasApproval()) {
			ivLike.setImageResource(R.drawable.icon_smalllike_select_question);
			tvLikeNum.setTextColor(getResources().getColor(R.color.like_color));
		} else {
			ivLike.setImageResource(R.drawable.icon_smalllike_question);
			tvLikeNum.setTextColor(getResources().getColor(R.color.z8));
		}

		if (answer.isHasFavor()) {
			ivCollect.setImageResource(R.drawable.icon_smallcollect_select_question);
			tvCollectNum.setTextColor(getResources().getColor(R.color.collect_color));
		} else {
			ivCollect.setImageResource(R.drawable.icon_smallcollect_question);
			tvCollectNum.setTextColor(getResources().getColor(R.color.z8));
		}
	}

	private String shareChannel;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivLike:
				playWithAfter(ivLike);
				playWithAfter(tvLikeNum);
				// Requests the opposite of the current like state. false marks an answer like, so
				// the position 0 is not used.
				postFavor(!answer.isHasApproval(), false, 0);
				break;
			case R.id.ivCollect:
				playWithAfter(ivCollect);
				playWithAfter(tvCollectNum);
				postCollect(!answer.isHasFavor());
				break;
			case R.id.tvSend:
				// Empty input only shows a toast. Otherwise the send button is disabled until
				// postComment's reply or error re-enables it, which blocks double sends.
				if (StringUtils.isEmpty(etInput.getText().toString())) {
					CommonUtils.showToast(this, "评论内容不能为空");
					return;
				} else {
					tvSend.setEnabled(false);
					postComment();
				}
				break;
			case R.id.ivOperator:
				shareDialog.show();
				break;
			case R.id.ivClose:
				shareDialog.dismiss();
				break;
			case R.id.ivWeiXin:  // 微信
				// Each branch stores a display name first, because umShareListener builds its
				// toasts from shareChannel.
				shareChannel = "微信";
				share(SHARE_MEDIA.WEIXIN, "weixin");
				break;
			case R.id.ivFriend:  // 朋友圈
				shareChannel = "朋友圈";
				share(SHARE_MEDIA.WEIXIN_CIRCLE, "friends");
				break;
			case R.id.ivQQ:   //  QQ
				shareChannel = "QQ";
				share(SHARE_MEDIA.QQ, "qq");
				break;
			case R.id.ivQQZone:  // QQ空间
				shareChannel = "QQ空间";
				share(SHARE_MEDIA.QZONE, "qzone");
				break;
			case R.id.ivSina:  // 新浪微博
				shareChannel = "新浪微博";
				share(SHARE_MEDIA.SINA, "weibo");
				break;

			case R.id.tvLookDetail:
				Intent intent = new Intent(AnswerActivity.this, AnswerDetailActivity.class);
				intent.putExtra("question", questionAck);
				intent.putExtra("isFrom", isFrom);
				// The detail screen gets the current question and origin. onActivityResult reads
				// back any changes it returns.
				startActivityForResult(intent, RequestCode.ANSWER_FOR_RESULT);
				break;
			case R.id.btnComment:
				// Shows the dialog, then forces the keyboard open for etInput 200 ms later, once
				// the dialog is on screen.
				ImageLoader.getInstance().displayImage(teacher.getAvatar(), ivAvatar);
				inputDialog.show();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						imm.showSoftInput(etInput, InputMethodManager.SHOW_FORCED);
					}
				}, 200);
				break;
			default:
				break;
		}
	}

	private ShareAction shareAction;

	/**
	 * Success and error close the share dialog and show a toast. Cancel only shows a toast and
	 * leaves the dialog open.
	 */
	UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			shareDialog.dismiss();
			CommonUtils.showToast(AnswerActivity.this, shareChannel + "分享成功");
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			shareDialog.dismiss();
			CommonUtils.showToast(AnswerActivity.this, shareChannel + " 分享失败");
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			CommonUtils.showToast(AnswerActivity.this, shareChannel + " 分享取消");
		}
	};

	private void share(SHARE_MEDIA platform, String channel) {

		// Every channel shares the same link, built from the question id.
		String shareUrl = String.format("http://web.example/family/share/qa_share.html?questionId=%s", questionAck.getQuestionId());

		// The logo is decoded again on every share and attached as the share image.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
		UMImage image = new UMImage(AnswerActivity.this, bitmap);
		String msg = "我刚刚发现一条挺好的问答，分享给大家";
		// The channel key decides the content. For "weibo", the link is appended to the fixed
		// message as plain text. The other keys send the question title as text plus a separate
		// target URL; "friends" also uses the title as the heading, and the rest use a fixed app
		// title.
		if (channel.equals("weibo")) {
			shareAction = new ShareAction(AnswerActivity.this);
			shareAction.setPlatform(platform);
			shareAction.withMedia(image);
			shareAction.setCallback(umShareListener);
			shareAction.withText(msg + shareUrl);

		} else if (channel.equals("qq")) {
			//QQ
			shareAction = new ShareAction(AnswerActivity.this);
			shareAction.setPlatform(platform);
			shareAction.withMedia(image);
			shareAction.withTitle("掌上班级");
			shareAction.setCallback(umShareListener);
			shareAction.withText(questionAck.getTitle());
			shareAction.withTargetUrl(shareUrl);

		} else if (channel.equals("qzone")) {
			//QZONE
			shareAction = new ShareAction(AnswerActivity.this);
			shareAction.setPlatform(platform);
			shareAction.withMedia(image);
			shareAction.withTitle("掌上班级");
			shareAction.setCallback(umShareListener);
			shareAction.withText(questionAck.getTitle());
			shareAction.withTargetUrl(shareUrl);

		} else if (channel.equals("friends")) {
			//微信（WeChatMoments）
			shareAction = new ShareAction(AnswerActivity.this);
			shareAction.setPlatform(platform);
			shareAction.withMedia(image);
			shareAction.withTitle(questionAck.getTitle());
			shareAction.withText(questionAck.getTitle());
			shareAction.setCallback(umShareListener);
			shareAction.withTargetUrl(shareUrl);

		} else {
			//其他平台 微信
			shareAction = new ShareAction(AnswerActivity.this);
			shareAction.setPlatform(platform);
			shareAction.withMedia(image);
			shareAction.withTitle("掌上班级");
			shareAction.setCallback(umShareListener);
			shareAction.withText(questionAck.getTitle());
			shareAction.withTargetUrl(shareUrl);
		}

		shareAction.share();
	}


	/**
	 * Returns the pixel height of the tight bounds the given paint draws around the whole string.
	 */
	private int getTextViewHeight(String testString, TextPaint textViewPaint) {
		Rect bounds = new Rect();
		textViewPaint.getTextBounds(testString, 0, testString.length(), bounds);
		return bounds.height();
	}

	/**
	 * 带动画过程动画
	 */
	public void playWithAfter(View view) {
		Log.e(TAG, "view:" + view.getId());
		// Scales the view from 1 to 2 and back on both axes together, over 1000 ms with a bounce.
		// This runs before the request and does not depend on its result.
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "scaleX", 1, 2, 1);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "scaleY", 1, 2, 1);

		AnimatorSet animSet = new AnimatorSet();
		//两个动画同时执行
		animSet.play(anim1).with(anim2);

		//常规动画参数
		animSet.setDuration(1000);
		animSet.setInterpolator(new BounceInterpolator());
		animSet.start();
	}

	/**
	 * 点赞
	 *
	 * @param favorStatus    点赞状态
	 * @param isFavorComment 是否点赞评论
	 * @param postion        位置
	 */
	private void postFavor(final boolean favorStatus, final boolean isFavorComment, final int postion) {
		// Marks a like request in progress. The flag is cleared on every reply and every network
		// error, before any parsing.
		ivLike.setEnabled(false);
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("questionId", questionAck.getQuestionId());
		if (isFavorComment) {
			// Only comment likes send a commentId, taken from listComment at the tapped row.
			paramsMap.put("commentId", listComment.get(postion).getCommentId());
		}

		// The status is sent as the string "true" or "false", not as a JSON boolean.
		String status = "";
		if (favorStatus) {
			status = "true";
		} else {
			status = "false";
		}

		paramsMap.put("status", status);

		if (!isFavorComment) {
			paramsMap.put("type", "ANSWER");
		} else {
			paramsMap.put("type", "COMMENT");
		}

		JSONObject jsonObj = new JSONObject(paramsMap);

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/teach/qa/approve", jsonObj,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObj) {
						Log.e(TAG, "post like result:" + jsonObj.toString());

						ivLike.setEnabled(true);

						boolean resultStatus = false;
						String errorMessage = "";

						// A reply missing resultStatus or resultData is only logged; the UI is not
						// changed.
						try {
							resultStatus = jsonObj.getBoolean("resultStatus");
							String result = jsonObj.getString("resultData");

						} catch (JSONException e) {
							Log.e(TAG, "Query class week task detail failed.", e);
							return;
						}

						if (!resultStatus) {
							CommonUtils.showToast(AnswerActivity.this, errorMessage);

						} else {

							//主要刷新点赞
							if (isFavorComment) {
								//点赞评论
								if (favorStatus) {
									listComment.get(postion).setApprovalCount(listComment.get(postion).getApprovalCount() + 1);
								} else {
									listComment.get(postion).setApprovalCount(listComment.get(postion).getApprovalCount() - 1);
								}
								listComment.get(postion).setHasApproval(!listComment.get(postion).isHasApproval());

								adapterComment.setData(listComment);
								adapterComment.notifyDataSetChanged();
							} else {
								//点赞回答
								if (favorStatus) { //点赞
									answer.setApprovalCount(answer.getApprovalCount() + 1);
								} else {
									answer.setApprovalCount(answer.getApprovalCount() - 1);
								}

								// Flips the flag and stores the answer back on questionAck, so the
								// detail screen and later redraws see the new state.
								answer.setHasApproval(!answer.isHasApproval() ? true : false);
								questionAck.setAnswer(answer);

								setStatus();

								// Sends message 1 to the originating fragment's static handler.
								// Any other isFrom value sends nothing.
								if(isFrom.equals("OtherQuestionFragment")){
									OtherQuestionFragment.handler.sendEmptyMessage(1);
								}else if(isFrom.equals("MyCollectFragment")){
									MyCollectFragment.handler.sendEmptyMessage(1);
								}
							}

						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						ivLike.setEnabled(true);
						CommonUtils.showToast(AnswerActivity.this, "网络异常");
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
	 * 收藏
	 *
	 * @param favorStatus 收藏状态
	 */
	private void postCollect(final boolean favorStatus) {
		// The collect button stays disabled until this request gets a reply or fails, which blocks
		// repeat taps.
		ivCollect.setEnabled(false);
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("questionId", questionAck.getQuestionId());

		String status = "";
		if (favorStatus) {
			status = "true";
		} else {
			status = "false";
		}

		paramsMap.put("status", status);

		JSONObject jsonObj = new JSONObject(paramsMap);

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/teach/qa/favor", jsonObj,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObj) {
						Log.e(TAG, "post collect result:" + jsonObj.toString());
						ivCollect.setEnabled(true);

						boolean resultStatus;
						String errorMessage;
						String result;

						try {
							resultStatus = jsonObj.getBoolean("resultStatus");
							result = jsonObj.getString("resultData");
							// Unlike postFavor, this parse also requires errorMessage. A reply
							// without it is logged and dropped.
							errorMessage = jsonObj.getString("errorMessage");
						} catch (JSONException e) {
							Log.e(TAG, "Query class week task detail failed.", e);
							return;
						}

						if (!resultStatus) {
							CommonUtils.showToast(AnswerActivity.this, errorMessage);
						} else {
							//主要刷新收藏
							if (favorStatus) {
								// Example: a favour count of 7 becomes 8 when collecting, or 6
								// when un-collecting, and hasFavor flips.
								answer.setFavorCount(answer.getFavorCount() + 1);
							} else {
								answer.setFavorCount(answer.getFavorCount() - 1);
							}

							answer.setHasFavor(!answer.isHasFavor() ? true : false);
							questionAck.setAnswer(answer);

							setStatus();

							// When opened from OtherQuestionFragment, both that fragment's handler
							// and MyCollectFragment's handler get message 1.
							if(isFrom.equals("OtherQuestionFragment")){
								OtherQuestionFragment.handler.sendEmptyMessage(1);
								MyCollectFragment.handler.sendEmptyMessage(1);
							}else if(isFrom.equals("MyCollectFragment")){
								MyCollectFragment.handler.sendEmptyMessage(1);
							}
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						ivCollect.setEnabled(true);
						CommonUtils.showToast(AnswerActivity.this, "网络异常");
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
	 * 分享
	 */
	private void postShare() {
		Map<String, Object> paramsMap = new HashMap<>();
		// Reports a share of this question, sending its id as shareId with the type QUESTION.
		paramsMap.put("shareId", questionAck.getQuestionId());
		paramsMap.put("type", "QUESTION");

		JSONObject jsonObj = new JSONObject(paramsMap);

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/app/share/status", jsonObj,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObj) {
						Log.e(TAG, "post collect result:" + jsonObj.toString());

						boolean resultStatus;
						String errorMessage;
						int result;

						try {
							resultStatus = jsonObj.getBoolean("resultStatus");
							result = jsonObj.getInt("resultData");
							errorMessage = jsonObj.getString("errorMessage");
						} catch (JSONException e) {
							Log.e(TAG, "Query class week task detail failed.", e);
							return;
						}

						if (!resultStatus) {
							CommonUtils.showToast(AnswerActivity.this, errorMessage);
						} else {

							// resultData is an integer count. For example, 3 gives a toast saying
							// 3 small red flowers were earned, and 0 gives a plain success toast.
							if (result > 0) {
								CommonUtils.showToast(AnswerActivity.this, "分享成功" + "，获得" + result + "朵小红花");
							} else {
								CommonUtils.showToast(AnswerActivity.this, "分享成功");
							}

						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						CommonUtils.showToast(AnswerActivity.this, "网络异常");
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
	 * 评论
	 */
	private void postComment() {
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("questionId", questionAck.getQuestionId());
		// Both comment id fields are sent as 0, and the content is sent exactly as typed.
		paramsMap.put("commentId", 0);
		paramsMap.put("parentCommentId", 0);
		paramsMap.put("content", etInput.getText().toString());

		JSONObject jsonObj = new JSONObject(paramsMap);

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example:21410/v1/teach/qa/discuss", jsonObj,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObj) {
						// The send button is re-enabled first, so it works again whatever the
						// reply says.
						tvSend.setEnabled(true);
						Log.e(TAG, "post comment result:" + jsonObj.toString());

						boolean resultStatus = false;
						String errorMessage = "";

						try {
							resultStatus = jsonObj.getBoolean("resultStatus");
							String result = jsonObj.getString("resultData");

						} catch (JSONException e) {
							Log.e(TAG, "Query class week task detail failed.", e);
							return;
						}

						if (!resultStatus) {
							CommonUtils.showToast(AnswerActivity.this, errorMessage);

						} else {
							// On success, closes the dialog, clears the input and reloads from
							// page 1, which also resets paging. The count label is then raised by
							// one locally.
							inputDialog.dismiss();
							etInput.setText("");
							initCommentDatas();

							questionAck.setCommentCount(questionAck.getCommentCount() + 1);
							tvCommentNum.setText(questionAck.getCommentCount() + "讨论");

							if(isFrom.equals("OtherQuestionFragment")){
								OtherQuestionFragment.handler.sendEmptyMessage(1);
							}else if(isFrom.equals("MyCollectFragment")){
								MyCollectFragment.handler.sendEmptyMessage(1);
							}
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						tvSend.setEnabled(true);
						CommonUtils.showToast(AnswerActivity.this, "网络异常");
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
	 * 查询评论列表
	 *
	 * @param startIndex 页码
	 */
	private void queryCommentList(final int startIndex) {

		// Requests 20 comments per page. The startIndex parameter hides the field of the same
		// name, so the page requested is the one passed in.
		String url = String.format("https://api.example:21410/v1/teach/qa/comments?questionId=%s&pageNo=%s&pageSize=%s", questionAck.getQuestionId(), startIndex, 20);
		Log.e(TAG, "url" + url);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject jsonObj) {
				Log.e(TAG, "Query question list result:" + jsonObj.toString());

				boolean resultStatus;
				String result;
				String errorMessage;

				try {
					resultStatus = jsonObj.getBoolean("resultStatus");
					result = jsonObj.getString("resultData");
					// errorMessage is required here. A reply without it, or without the other two
					// keys, shows a server-error toast and changes nothing.
					errorMessage = jsonObj.getString("errorMessage");
				} catch (JSONException e) {
					CommonUtils.showToast(AnswerActivity.this, "服务器异常");
					return;
				}

				if (!resultStatus) {
					CommonUtils.showToast(AnswerActivity.this, errorMessage);
				} else {

					// An empty resultData skips parsing. The list stays as it was and only the
					// empty check below runs.
					if (!StringUtils.isEmpty(result)) {
						tempComment = JsonUtils.json2list(result, Comment.class);
						// A null parse result on a later page means no more data: a toast is shown
						// and the method returns. On page 1 it falls through with the old list.
						if (tempComment != null) {
							//第一页替换列表，其余页追加
							if (startIndex == 1) {
								if (listComment != null) {
									listComment.clear();
								} else {
									listComment = new ArrayList<Comment>();
								}

								listComment.addAll(tempComment);

							} else {
								if (listComment == null) {
									listComment = new ArrayList<Comment>();
								}
								listComment.addAll(tempComment);
							}

						} else {
							if (startIndex != 1) {
								CommonUtils.showToast(AnswerActivity.this, "没有更多数据");
								return;
							}
						}
					}

					// An empty list adds the empty-view footer. Otherwise the footer is removed
					// and the adapter is refreshed.
					if (CollectionUtils.isEmpty(listComment)) {
						lvComment.addFooterView(emptyView);
					} else {
						lvComment.removeFooterView(emptyView);
						refreshUI(startIndex);
					}

				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				CommonUtils.showToast(AnswerActivity.this, "网络异常");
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

	private void refreshUI(int startIndex) {
		if (!CollectionUtils.isEmpty(listComment)) {
			// The adapter is set again on each refresh, which resets the list position. For pages
			// after the first, the jump to the last item is posted so it runs after the new rows
			// are laid out.
			lvComment.setAdapter(adapterComment);
			adapterComment.setData(listComment);
			adapterComment.notifyDataSetChanged();
			if (startIndex != 1) {
				lvComment.post(new Runnable() {

					@Override
					public void run() {
						lvComment.setSelection(adapterComment.getCount() - 1);
					}
				});
			}
		} else {
			lvComment.setAdapter(null);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the comment dialog if it is open and is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (inputDialog.isShowing()) {
				inputDialog.dismiss();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 加载数据
	 *
	 * @param type      类型
	 * @param startPage 页码
	 */
	private void dataOption(int type, int startPage) {

		// The type is ignored and every call takes the default branch. The spinner is stopped as
		// soon as the request is queued, not when the reply arrives.
		switch (type) {
			default:

				addListData(startPage);
				mSwipyRefreshLayout.setRefreshing(false);
				break;
		}
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// Only upward pulls from the bottom load more. A top pull does nothing here.
		if (direction.equals(SwipyRefreshLayoutDirection.BOTTOM)) {
			startIndex++;
			dataOption(BOTTOM_REFRESH, startIndex);
		}
	}


	/**
	 * WebView 回传内容宽度，据此调整高度
	 */
	class JavaScriptInterface {
		@JavascriptInterface
		public void getContentWidth(String value) {
			// Runs on a WebView background thread, so it only builds a message for the main-thread
			// handler. value must parse as an integer. For example, 300 is above 287, so it gives
			// height 660 with TOP_REFRESH; 200 gives height 200 with BOTTOM_REFRESH.
			if (value != null) {

				Message msg = handler.obtainMessage();

				if (Integer.parseInt(value) > 287) {
					msg.obj = 660;
					msg.what = TOP_REFRESH;
				} else {
					msg.obj = Integer.parseInt(value);
					msg.what = BOTTOM_REFRESH;
				}

				handler.sendMessage(msg);
			}
		}
	}

	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		// Starts at -1, so the first layout pass always recalculates hide.
		int previousKeyboardHeight = -1;

		@Override
		public void onGlobalLayout() {
			Rect rect = new Rect();
			decorView.getWindowVisibleDisplayFrame(rect);
			int displayHeight = rect.bottom - rect.top;
			int height = decorView.getHeight();
			int keyboardHeight = height - displayHeight;
			if (previousKeyboardHeight != keyboardHeight) {
				// Example: a 1920 px decor with 1800 px visible gives 0.9375, so hide is true;
				// 1100 px visible gives about 0.57, so the keyboard counts as shown.
				hide = ((double) displayHeight / height) > 0.8;

				if (hide) {
					// Closing the keyboard closes the comment dialog too. Because hide is now
					// true, the dismiss listener does not toggle the keyboard again.
					inputDialog.dismiss();
				}
			}
			previousKeyboardHeight = keyboardHeight;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// The keyboard listener is active only between onStart and onStop. onStop removes the same
		// instance added here.
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}

	@Override
	protected void onStop() {
		Log.e(TAG, "onStop");
		super.onStop();
		decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
	}
}
