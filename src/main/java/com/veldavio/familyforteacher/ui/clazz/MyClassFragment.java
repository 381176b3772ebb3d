/*
 * Shows one class's dashboard: homework, duty and announcement tiles with bouncing icons, plus
 * class moments, records and parent contacts, each filled from the Clazz and each opening a screen
 * that gets it as the "class" extra. The constructor stores the Clazz in the arguments and caches
 * the phone book's unverified count in PreferenceManager; onCreateView restores it after a
 * rebuild. onResume reads that cached count back for the badge, and the icons bounce on first
 * resume and on visibility changes. Screens started for a result send back values that
 * onActivityResult uses to refresh the matching tile.
 */
package com.veldavio.familyforteacher.ui.clazz;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.Duty;
import com.veldavio.familyforteacher.constant.RequestCode;
import com.veldavio.familyforteacher.ui.BaseFragment;
import com.veldavio.familyforteacher.ui.LeftSlidingMenuFragment;
import com.veldavio.familyforteacher.ui.clazz.circle.ClassCircleActivity;
import com.veldavio.familyforteacher.ui.clazz.circle.ClassContactsActivity;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressLint("ValidFragment")
public class MyClassFragment extends BaseFragment {

	private static final String TAG = MyClassFragment.class.getSimpleName();
	private LinearLayout llAssignHomeWork;
	private LinearLayout llDuty;
	private LinearLayout llAnnounce;
	private LinearLayout llClassCircle;
	private LinearLayout llRecord;
	private LinearLayout llParentContact;
	private TextView tvHomeWork;
	private ImageView ivHomeWork;
	private TextView tvDuty;
	private ImageView ivDuty;
	private TextView tvAnnounce;
	private ImageView ivAnnounce;
	private ImageView ivBadRecord;


	private TextView tvWaitCheck;
	private TextView tvClassMoment;
	private TextView tvMomentNum;
	private TextView tvParentNum;
	/**
	 * Cleared after the first onResume so the delayed bounce runs once per fragment instance;
	 * later replays come only from setUserVisibleHint.
	 */
	private boolean isStartAnimator = true;
	/**
	 * Set only after initViews has bound the icons; setUserVisibleHint can arrive before
	 * onCreateView, and this flag keeps it from animating views that are still null.
	 */
	private boolean isFullInitView = false;

	private Clazz clazz;
	/**
	 * Parses duty begin and end dates, which must be in yyyy-MM-dd form.
	 */
	private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

	/**
	 * The framework re-creates fragments through this empty constructor; clazz is then recovered
	 * from the arguments in onCreateView.
	 */
	public MyClassFragment() {
	}

	@SuppressLint("ValidFragment")
	public MyClassFragment(Clazz clazz) {
		this.clazz = clazz;
		setArguments(new Bundle());
		getArguments().putSerializable("class", clazz);// 系统重建本页时由此取回班级
		// The unverified-parent count is cached per class under "unverifiedNum" followed by the
		// class id, which onResume reads for its badge; a class with no phone book stores 0.
		if (this.clazz != null) {
			if (this.clazz.getPhoneBook() != null)
				PreferenceManager.getInstance().putInt("unverifiedNum" + clazz.getClassId(), this
						.clazz.getPhoneBook().getUnverifiedNum());
			else
				PreferenceManager.getInstance().putInt("unverifiedNum" + clazz.getClassId(), 0);
		} else
			PreferenceManager.getInstance().putInt("unverifiedNum" + clazz.getClassId(), 0);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView-----------");
		View view = inflater.inflate(R.layout.fragment_my_class, null);
		// Only taken from the arguments when the constructor did not set it, which is the case
		// after the system rebuilds the fragment with the empty constructor.
		if (clazz == null && getArguments() != null)
			clazz = (Clazz) getArguments().getSerializable("class");

		initViews(view);
		isFullInitView = true;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, " myClassFragment onResume");

		// The badge shows only a positive count: a cached 3 gives "+3", while 0 or less hides it.
		if (PreferenceManager.getInstance().getInt("unverifiedNum" + clazz.getClassId(), 0) <= 0) {
			tvWaitCheck.setVisibility(View.GONE);
		} else {
			tvWaitCheck.setVisibility(View.VISIBLE);
			tvWaitCheck.setText("+" + PreferenceManager.getInstance().getInt("unverifiedNum" + clazz.getClassId(), 0));
		}
		if (isStartAnimator) {
			// The bounce starts 300 ms after resume rather than at once.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					playWithAfter(ivHomeWork);
					playWithAfter(ivDuty);
					playWithAfter(ivAnnounce);
					playWithAfter(ivBadRecord);
				}
			}, 300);

			isStartAnimator = false;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, " myClassFragment onStart");

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.e(TAG, " myClassFragment setUserVisibleHint" + isVisibleToUser);
		// Becoming visible makes this the current class: its id is stored under "classId" and
		// message 1 is sent to LeftSlidingMenuFragment's static handler; becoming hidden does
		// neither.
		if (isVisibleToUser) {
			if (clazz != null) PreferenceManager.getInstance().putInt("classId", clazz.getClassId());
			LeftSlidingMenuFragment.handler.sendEmptyMessage(1);
		}
		// Once the views exist the icons bounce on every visibility change, whether shown or
		// hidden.
		if (isFullInitView) {
			playWithAfter(ivHomeWork);
			playWithAfter(ivDuty);
			playWithAfter(ivAnnounce);
			playWithAfter(ivBadRecord);
		}
	}

	private void initViews(View view) {
		llAssignHomeWork = (LinearLayout) view.findViewById(R.id.llAssignHomeWork);
		tvHomeWork = (TextView) view.findViewById(R.id.tvHomeWork);
		tvDuty = (TextView) view.findViewById(R.id.tvDuty);
		tvAnnounce = (TextView) view.findViewById(R.id.tvAnnounce);

		tvClassMoment = (TextView) view.findViewById(R.id.tvClassMoment);
		tvMomentNum = (TextView) view.findViewById(R.id.tvMomentNum);
		tvParentNum = (TextView) view.findViewById(R.id.tvParentNum);
		tvWaitCheck = (TextView) view.findViewById(R.id.tvWaitCheck);

		ivHomeWork = (ImageView) view.findViewById(R.id.ivHomeWork);
		ivDuty = (ImageView) view.findViewById(R.id.ivDuty);
		ivAnnounce = (ImageView) view.findViewById(R.id.ivAnnounce);
		ivBadRecord = (ImageView) view.findViewById(R.id.ivBadRecord);

		// With a null clazz every label keeps the text from the layout.
		if (clazz != null) {
			if (clazz.isNewHomework()) {
				tvHomeWork.setText("今日有布置");
			} else {
				tvHomeWork.setText("今日未布置");
			}
			if (StringUtils.isEmpty(clazz.getOnDuty())) {
				tvDuty.setText("未设置");
			} else {
				tvDuty.setText("" + clazz.getOnDuty());
			}
			if (clazz.isNewAnnounce()) {
				tvAnnounce.setText("有新公告");
			} else {
				tvAnnounce.setText("没有新公告");
			}
			// The moment and phone-book sections are each skipped when their object is null,
			// leaving that tile's layout text in place.
			if (clazz.getClassMoment() != null) {
				if (StringUtils.isEmpty(clazz.getClassMoment().getLatestMsg())) {
					tvClassMoment.setText("暂无新完成记录");
				} else {
					tvClassMoment.setText("" + clazz.getClassMoment().getLatestMsg());
				}

				// Same badge rule as in onResume: 0 unread hides it, 5 unread shows "+5".
				if (clazz.getClassMoment().getUnreadMsg() <= 0)
					tvMomentNum.setVisibility(View.GONE);
				else {
					tvMomentNum.setVisibility(View.VISIBLE);
					tvMomentNum.setText("+" + clazz.getClassMoment().getUnreadMsg());
				}
			}

			// A count of 12 shows as "12人"; zero or less shows the no-parents text.
			if (clazz.getPhoneBook() != null) {
				if (clazz.getPhoneBook().getStudentNum() <= 0)
					tvParentNum.setText("暂无家长使用");
				else {
					Log.e(TAG, "clazz.getPhoneBook().getStudentNum()" + clazz.getPhoneBook().getStudentNum());
					tvParentNum.setText(clazz.getPhoneBook().getStudentNum() + "人");

				}
			}
		}


		llDuty = (LinearLayout) view.findViewById(R.id.llDuty);
		llAnnounce = (LinearLayout) view.findViewById(R.id.llAnnounce);
		llRecord = (LinearLayout) view.findViewById(R.id.llRecord);
		llClassCircle = (LinearLayout) view.findViewById(R.id.llClassCircle);
		llParentContact = (LinearLayout) view.findViewById(R.id.llParentContact);

		// setOnClickListener(this) needs the fragment to be a View.OnClickListener; all six tiles
		// land in onClick below.
		llAssignHomeWork.setOnClickListener(this);
		llDuty.setOnClickListener(this);
		llAnnounce.setOnClickListener(this);
		llClassCircle.setOnClickListener(this);
		llRecord.setOnClickListener(this);
		llParentContact.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The circle and record screens are started plainly, while homework, duty, announcement
		// and contacts use request codes so onActivityResult can refresh their tiles.
		switch (v.getId()) {

			case R.id.llClassCircle: {
				Intent intent = new Intent(getActivity(), ClassCircleActivity.class);
				intent.putExtra("class", clazz);
				startActivity(intent);
				break;
			}
			case R.id.llAssignHomeWork: {
				Intent intent = new Intent(getActivity(), HomeWorkActivity.class);
				intent.putExtra("class", clazz);
				startActivityForResult(intent, RequestCode.HOMEWORK_FORRESULT);

				break;
			}
			case R.id.llDuty: {
				Intent intent = new Intent(getActivity(), DutyActivity.class);
				intent.putExtra("class", clazz);
				startActivityForResult(intent, RequestCode.DUTY_FORRESULT);

				break;
			}
			case R.id.llAnnounce: {
				Intent intent = new Intent(getActivity(), ClassAnnounceActivity.class);
				intent.putExtra("class", clazz);
				startActivityForResult(intent, RequestCode.ANNOUNCE_FORRESULT);
				break;
			}
			case R.id.llRecord: {
				Intent intent = new Intent(getActivity(), BadRecordActivity.class);
				intent.putExtra("class", clazz);
				startActivity(intent);
				break;
			}
			case R.id.llParentContact: {
				Intent intent = new Intent(getActivity(), ClassContactsActivity.class);
				intent.putExtra("class", clazz);
				startActivityForResult(intent, RequestCode.CLASS_CONTACT_FORRESULT);
				break;
			}

			default:
				break;
		}

	}

	/**
	 * Scales both axes together through 1, 1.5, 0.8 and back to 1 over 1000 ms with a bounce
	 * interpolator, so the view ends at its normal size; the view must not be null, since getId is
	 * called on it first.
	 */
	public void playWithAfter(View view) {
		Log.e(TAG, "view:" + view.getId());
		final ObjectAnimator anim1 = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.5f, 0.8f, 1f);
		final ObjectAnimator anim2 = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.5f, 0.8f, 1f);

		AnimatorSet animSet = new AnimatorSet();
		animSet.play(anim1).with(anim2);
		animSet.setDuration(1000);
		animSet.setInterpolator(new BounceInterpolator());
		animSet.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is never checked: any returned Intent updates its tile from the extra, and a
		// null Intent leaves the tile unchanged.
		switch (requestCode) {
			case RequestCode.HOMEWORK_FORRESULT: {
				if (data != null) {
					boolean hasNewHomeWork = data.getBooleanExtra("hasNewHomeWork", false);
					if (hasNewHomeWork)
						tvHomeWork.setText("今日有布置");
					else
						tvHomeWork.setText("今日未布置");
				}
				break;
			}
			case RequestCode.ANNOUNCE_FORRESULT: {
				if (data != null) {
					boolean hasNewAnnounce = data.getBooleanExtra("hasNewAnnounce", false);
					if (hasNewAnnounce)
						tvAnnounce.setText("有新公告");
					else
						tvAnnounce.setText("没有新公告");
				}
				break;

			}

			case RequestCode.CLASS_CONTACT_FORRESULT:
				Log.e(TAG, "CLASS_CONTACT_FORRESULT");
				if (data != null) {
					// A missing extra reads as 0 and shows the no-parents text.
					int parentNum = data.getIntExtra("parentNum", 0);
					Log.e(TAG, "CLASS_CONTACT_FORRESULT-------------" + parentNum);
					if (parentNum <= 0)
						tvParentNum.setText("暂无家长使用");
					else
						tvParentNum.setText(parentNum + "人");
				}

				break;

			case RequestCode.DUTY_FORRESULT:
				if (data != null) {
					Duty duty = (Duty) data.getSerializableExtra("duty");
					if (duty != null)
						if (!StringUtils.isEmpty(duty.getName())) {
							// DateTime.parse throws if either date is not in yyyy-MM-dd form.
							DateTime endTime = DateTime.parse(duty.getEndDate(), dateTimeFormatter);
							DateTime startTime = DateTime.parse(duty.getBeginDate(), dateTimeFormatter);
							// Days are compared as calendar dates. With a duty that ends tomorrow
							// and began yesterday, daysBetween(end, today) is -1 and
							// daysBetween(begin, today) is 1, so the name is shown. If it ended
							// yesterday, the first value is 1 and the tile keeps its earlier text
							// rather than being cleared.
							DateTime now = DateTime.now();
							// only show the duty when today lies within its begin and end dates
							if (Days.daysBetween(new LocalDate(endTime), new LocalDate(now)).getDays() <= 0
									&& Days.daysBetween(new LocalDate(startTime), new LocalDate(now)).getDays() >= 0)
								tvDuty.setText(duty.getName());
						}
				}
				break;

			default:
				break;
		}
	}
}
