/*
 * Shows a list of club principal candidates under letter headers and lets the user tick at most
 * two of them. Selection lives in a map from account id to a ticked flag, which the caller passes
 * in and can read back through getmSelectMap. Each tap rewrites that map and redraws the list.
 * getView places a header above the first row of each title initial by pairing
 * getSectionForPosition with getPositionForSection. getSelectNum recounts the ticked entries on
 * demand.
 */
package com.veldavio.familyforteacher.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClubPrincipal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ClubTeacherSortAdapter extends BaseAdapter implements SectionIndexer {
    private static final String TAG = ClubTeacherSortAdapter.class.getSimpleName();
    private List<ClubPrincipal> list = null;
    private Context mContext;
    private ClubPrincipal temp_participant;
    /**
     * Account id to ticked flag; the same map object is shared with the caller.
     */
    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<>();
    /**
     * Scratch counter that every checkMoreThree call resets and refills.
     */
    private int selectNum = 0;


    public ClubTeacherSortAdapter(Context mContext, List<ClubPrincipal> list, HashMap<Integer, Boolean> selectMap) {
        this.mContext = mContext;
        this.list = list;
        // The caller's map is kept by reference, so ticks made here are visible to the caller. A
        // null map is replaced with an empty one so later lookups have a map to read.
        this.mSelectMap = selectMap;
        if (mSelectMap == null) {
            mSelectMap = new LinkedHashMap<>();
        }
    }

    /**
     * 当ListView数据发生变化时,调用此方法来更新ListView
     *
     * @param list
     */
    public void updateListView(List<ClubPrincipal> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup arg2) {
        ViewHolder viewHolder = null;
        final ClubPrincipal mContent = list.get(position);
        // A row is inflated and its child views are cached in a ViewHolder only when the list
        // offers no recycled view; otherwise the holder is taken back from the view's tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.listview_item_select_club_principal, null);
            viewHolder.ivSelect = (ImageView) view.findViewById(R.id.ivSelect);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tvContactsName);
            viewHolder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            viewHolder.lyTitle = view.findViewById(R.id.lyTitle);
            viewHolder.ivContactsAvator = (ImageView) view.findViewById(R.id.ivContactsAvator);
            viewHolder.llTeacher = (LinearLayout) view.findViewById(R.id.llTeacher);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        int section = getSectionForPosition(position);
        // The header shows only on the first row whose upper-cased title initial equals this row's
        // initial. With titles "A","A","B", row 1 finds index 0 first and hides its header. Rows
        // sharing an initial must be adjacent, or later runs of that initial get no header.
        if (position == getPositionForSection(section)) {
            viewHolder.tvTitle.setText(mContent.getTitle());
            viewHolder.lyTitle.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lyTitle.setVisibility(View.GONE);
        }
        viewHolder.tvName.setText(this.list.get(position).getNickname());
        ImageLoader.getInstance().displayImage(this.list.get(position).getAvatar(), viewHolder.ivContactsAvator);
        // A missing entry and an entry of false both draw the unselected icon; only true draws the
        // selected one.
        if (mSelectMap.get(mContent.getAccountId()) != null) {
            if (mSelectMap.get(mContent.getAccountId())) {
                Log.e(TAG, "mSelectMap.get(participant.getStudentId()");
                viewHolder.ivSelect.setImageResource(R.drawable.icon_group_select);
            } else {
                viewHolder.ivSelect.setImageResource(R.drawable.icon_group_unselect);
            }
        } else {
            viewHolder.ivSelect.setImageResource(R.drawable.icon_group_unselect);
        }


        // The listener is set again on every bind, so a recycled row acts on the item it now
        // shows. Tapping a ticked row unticks it. Tapping an unticked or unknown row ticks it only
        // while fewer than two are ticked, so with two ticked a third tap shows a toast and
        // changes nothing.
        viewHolder.llTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectMap.get(mContent.getAccountId()) != null) {
                    if (mSelectMap.get(mContent.getAccountId()) == true) {
                        mSelectMap.put(mContent.getAccountId(), false);
                    } else {
                        if (checkMoreThree() >= 2) {
                            CommonUtils.showToast(mContext, "其他负责人不能超过两位");
                            return;
                        }
                        mSelectMap.put(mContent.getAccountId(), true);
                    }
                } else {
                    if (checkMoreThree() >= 2) {
                        CommonUtils.showToast(mContext, "其他负责人不能超过两位");
                        return;
                    }
                    mSelectMap.put(mContent.getAccountId(), true);
                }
                // Redraws every row so the icons follow the updated map.
                notifyDataSetChanged();
            }
        });

        return view;
    }

    final static class ViewHolder {
        TextView tvName;
        TextView tvTitle;
        ImageView ivSelect;
        ImageView ivContactsAvator;
        View lyTitle;
        LinearLayout llTeacher;
    }

    /**
     * Counts map entries whose flag is true; an empty map gives 0.
     */
    private int checkMoreThree() {
        selectNum = 0;
        if (mSelectMap != null) {
            Set set = mSelectMap.keySet();
            Iterator iter = set.iterator();
            while (iter.hasNext()) {
                Integer key = (Integer) iter.next();
                if (mSelectMap.get(key)) {
                    selectNum++;
                }
            }
        }
        return selectNum;
    }

    /**
     * 根据ListView的当前位置获取分类的首字母的Char ascii值
     */
    public int getSectionForPosition(int position) {
        // Returns the character code of the title's first character, without upper-casing, as the
        // section number; an empty title throws.
        return list.get(position).getTitle().charAt(0);
    }

    /**
     * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
     */
    public int getPositionForSection(int section) {
        // Linear scan for the first row whose upper-cased title initial equals the given code;
        // returns -1 when no row matches.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = list.get(i).getTitle();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 提取英文的首字母，非英文字母用#代替。
     *
     * @param str
     * @return
     */
    private String getAlpha(String str) {
        // Takes the first character of the trimmed string, so the input needs at least one
        // non-space character; "bob" gives "B" and a Chinese name gives "#".
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        // 正则表达式，判断首字母是否是英文字母
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }
    }

    @Override
    public Object[] getSections() {
        // No section array is supplied; the section numbers used here are character codes that
        // serve only for header placement.
        return null;
    }

    public void setData(List<ClubPrincipal> schoolList) {
        // Null or empty input becomes Collections.emptyList(), so getCount returns 0 instead of
        // failing. No redraw happens here, so the caller must call notifyDataSetChanged.
        if (CollectionUtils.isEmpty(schoolList)) {
            this.list = Collections.emptyList();
        } else {
            this.list = schoolList;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<Integer, Boolean> getmSelectMap() {
        return mSelectMap;
    }

    /**
     * Recounts ticked entries on each call rather than reading the last stored count.
     */
    public int getSelectNum() {
        return checkMoreThree();
    }
}
