/*
 * Lists participants in title groups, where the first row of each group holds a GridView of that
 * group's members and taps on a cell toggle that member's selection. getView builds a fresh row
 * each time. When the row is the first with its title initial, it shows the header and fills the
 * grid with every participant whose title equals this row's title, ignoring case. Other rows hide
 * the header and set no grid adapter. Selections live in mSelectMap, keyed by student id, which
 * the caller may pass in and read back through getmSelectMap. The list should arrive sorted by
 * title so that each group's first row carries the grid.
 */
package com.veldavio.familyforteacher.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SortAdapter  extends BaseAdapter implements SectionIndexer {
    private List<Participant> list = null;
    private Context mContext;
    private static final String TAG = SortAdapter.class.getSimpleName();

    private Handler procHandler;
    /**
     * Reassigned on each grid cell bind, so it points at the check image of the last cell bound.
     */
    private ImageView ivSelect;
    private Participant temp_participant;
    /**
     * Maps a student id to a selected flag, and a missing key counts as unselected. The
     * constructor replaces this default with the caller's map whenever the caller passes one.
     */
    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

    /**
     * Returns the live map rather than a copy, so the caller also sees taps made after this call.
     */
    public HashMap<Integer, Boolean> getmSelectMap() {
        return mSelectMap;
    }

    public SortAdapter(Context mContext, List<Participant> list, HashMap<Integer, Boolean> SelectMap) {
        this.mContext = mContext;
        this.list = list;
        this.mSelectMap = SelectMap;
        // A null map from the caller is replaced by a fresh empty LinkedHashMap, which keeps the
        // order in which students were first tapped.
        if (this.mSelectMap == null) {
            this.mSelectMap = new LinkedHashMap<Integer, Boolean>();
        }
    }

    public void updateListView(List<Participant> list) {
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

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        final Participant mContent = list.get(position);

        viewHolder = new ViewHolder();
        // A new row is inflated on every call and the passed-in view is not reused, so each group
        // row gets its own grid adapter and click listener.
        view = LayoutInflater.from(mContext).inflate(R.layout.listview_item_check_participant, null);
        viewHolder.gridView = (GridView) view.findViewById(R.id.gvParticipant);
        viewHolder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        viewHolder.lyTitle = view.findViewById(R.id.lyTitle);

        int section = getSectionForPosition(position);

        if (position == getPositionForSection(section)) {

            viewHolder.tvTitle.setText(mContent.getTitle());
            viewHolder.lyTitle.setVisibility(View.VISIBLE);

            // Collects this group's members. With titles A, a, B, the row at position 0 gets both
            // A and a. Position 1 shares section 65 with first index 0, so it shows neither header
            // nor grid. Position 2 gets B.
            final List<Participant> temp_list = new ArrayList<>();
            for (Participant bean : list) {
                if (bean.getTitle().equalsIgnoreCase(list.get(position).getTitle())) {
                    temp_list.add(bean);
                }
            }
            final CommonAdapter commonAdapter = new CommonAdapter<Participant>(mContext, temp_list, R.layout.gridview_item_check_participant) {

                @Override
                public void convert(com.veldavio.common.adapter.ViewHolder holder, Participant participant) {
                    TextView tvName = holder.getView(R.id.tvContactsName);
                    ImageView ivContactsAvator = holder.getView(R.id.ivAvatar);
                    tvName.setText(participant.getName());
                    ImageLoader.getInstance().displayImage(participant.getAvatar(), ivContactsAvator);
                    ivSelect = holder.getView(R.id.ivSelect);
                    // The icon follows the map: true shows the chosen icon, while false or a
                    // missing entry shows the unselected one.
                    if (mSelectMap.get(participant.getStudentId()) != null) {
                        if (mSelectMap.get(participant.getStudentId())){
                            ivSelect.setImageResource(R.drawable.icon_chooseone);
                        }else {
                            ivSelect.setImageResource(R.drawable.icon_group_unselect);
                        }
                    }else {
                        ivSelect.setImageResource(R.drawable.icon_group_unselect);
                    }
                }
            };
            viewHolder.gridView.setAdapter(commonAdapter);
            viewHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap toggles the tapped student: missing or false becomes true, and true
                    // becomes false. The inner position indexes temp_list, not the outer list, and
                    // only this grid is refreshed.
                    if (mSelectMap.get(temp_list.get(position).getStudentId()) != null) {
                        if (mSelectMap.get(temp_list.get(position).getStudentId())) {
                            mSelectMap.put(temp_list.get(position).getStudentId(), false);
                        } else {
                            mSelectMap.put(temp_list.get(position).getStudentId(), true);
                        }
                    } else {
                        mSelectMap.put(temp_list.get(position).getStudentId(), true);
                    }
                    commonAdapter.notifyDataSetChanged();
                }
            });
        } else {
            viewHolder.lyTitle.setVisibility(View.GONE);
        }
        return view;

    }

    static class ViewHolder {
        TextView tvTitle;
        TextView tvName;
        GridView gridView;
        ImageView ivContactsAvator;
        View lyTitle;
    }

    /**
     * The upper-cased first character code of the title, as getPositionForSection compares it.
     */
    @Override
    public int getSectionForPosition(int position) {
        return list.get(position).getTitle().toUpperCase().charAt(0);
    }


    @Override
    public int getPositionForSection(int section) {
        // Finds the first index whose upper-cased title initial equals section, or returns -1 if
        // there is none. This match is what lets only a group's first row build its grid.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = list.get(i).getTitle();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }


    private String getAlpha(String str) {
        // Returns the trimmed, upper-cased first letter when it is A to Z, otherwise #. A blank
        // string throws on substring.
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
        return null;
    }

    public void setData(List<Participant> schoolList) {
        // Nothing is refreshed here, so call notifyDataSetChanged afterwards. When
        // CollectionUtils.isEmpty is true, an immutable empty list is stored.
        if (CollectionUtils.isEmpty(schoolList)) {
            list = Collections.emptyList();
        } else {
            list = schoolList;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
