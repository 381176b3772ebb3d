/*
 * Shows announcements cached in preferences and marks them all read each time the screen becomes
 * visible. onCreateView builds the list adapter, which renders each item's time relative to now,
 * its text, announcer and icon, and colours the text by read state. onResume reloads
 * "announceList", shows either the list or the empty-data text, then writes back copies with every
 * entry read and resets FragmentDefaultMain's unread counter. Both the lyBack view and the back
 * key open MainActivity's sliding menu instead of leaving.
 */
package com.veldavio.familyforteacher.ui.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Announce;
import com.veldavio.familyforteacher.ui.BaseFragment;
import com.veldavio.familyforteacher.ui.FragmentDefaultMain;
import com.veldavio.familyforteacher.ui.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AnnounceFragment extends BaseFragment {

    private static final String TAG = AnnounceFragment.class.getSimpleName();

    /**
     * notice list view and adapter
     */
    private ListView lvAnnounce;
    /**
     * Replaced in onResume by the list loaded from preferences; the adapter receives it through
     * setData.
     */
    private List<Announce> announceList = new ArrayList<>();
    private CommonAdapter<Announce> announceAdapter;
    private TextView tvEmptyData;

    private View lyBack;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_school_announce, null);
        lvAnnounce = (ListView) view.findViewById(R.id.lvAnnounce);
        lyBack = view.findViewById(R.id.lyBack);
        lyBack.setOnClickListener(this);
        tvEmptyData = (TextView) view.findViewById(R.id.tvEmptyData);

        announceAdapter = new CommonAdapter<Announce>(getActivity(), announceList, R.layout.listview_item_notice) {
            @Override
            public void convert(ViewHolder holder, Announce announce) {
                // The announce time is parsed to a Date and formatted relative to the current
                // moment by getUpdateDateString.
                holder.setText(R.id.tvNoticeTime, DateTimeUtils.getInstance().
                        getUpdateDateString(DateTimeUtils.toDate(announce.getAnnounceTime()), new Date()));
                holder.setText(R.id.tvNotice, announce.getMessage());
                holder.setText(R.id.tvNickname, announce.getAnnouncer());
                ImageLoader.getInstance().
                        displayImage(announce.getAnnounceIcon(), (ImageView) holder.getView(R.id.ivAvatar));
                // Read items get colour z3, unread ones z1, so this visit's list still shows which
                // entries were new.
                holder.setTextColorRes(R.id.tvNotice, announce.isReadState() ? R.color.z3 : R.color.z1);
            }
        };
        // Empty header and footer views are added before setAdapter, since older platform versions
        // reject headers and footers once an adapter is set.
        lvAnnounce.addFooterView(new View(getActivity()), null, true);
        lvAnnounce.addHeaderView(new View(getActivity()), null, true);
        lvAnnounce.setAdapter(announceAdapter);
        return view;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyBack:
                // The static menu may not exist yet, so the tap is ignored when it is null.
                if (MainActivity.leftRightSlidingMenu != null) {
                    MainActivity.leftRightSlidingMenu.showMenu();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getFocus();

        // Reloaded on every resume, so announcements stored while the fragment was hidden appear
        // here.
        announceList = PreferenceManager.getInstance().getList("announceList", Announce.class);
        if (CollectionUtils.isEmpty(announceList)) {
            tvEmptyData.setVisibility(View.VISIBLE);
            lvAnnounce.setVisibility(View.GONE);
        } else {
            tvEmptyData.setVisibility(View.GONE);
            lvAnnounce.setVisibility(View.VISIBLE);
            announceAdapter.setData(announceList);
            announceAdapter.notifyDataSetChanged();
        }
        // Clones are marked read and saved, leaving the displayed objects unchanged: unread
        // entries stay highlighted during this visit and load as read on the next resume.
        if (!CollectionUtils.isEmpty(announceList)) {
            List<Announce> allAnnounce = new ArrayList<>(announceList.size());
            for (Announce announce : announceList) {
                Announce cloneAnnounce = announce.clone();
                cloneAnnounce.setReadState(true);
                allAnnounce.add(cloneAnnounce);
            }
            PreferenceManager.getInstance().putString("announceList", JsonUtils.obj2json(allAnnounce));
        }
        // Resetting the shared counter clears the unread badge state held by FragmentDefaultMain.
        FragmentDefaultMain.unReadAnnounceCount = 0;
    }


    /**
     * The root view takes focus in touch mode so it receives key events; only the key-up of back
     * is consumed, opening the sliding menu.
     */
    private void getFocus() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (MainActivity.leftRightSlidingMenu != null) {
                        MainActivity.leftRightSlidingMenu.showMenu();
                    }
                    return true;
                }
                return false;
            }
        });
    }
}
