package com.veldavio.familyforteacher.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.veldavio.familyforteacher.ui.clazz.CheckDutyActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows participants grouped by title, each group drawn as one header plus a grid of its members,
 * and lets the user pick one participant. Every getView inflates a fresh row. Only the first row
 * of a title group fills its grid, with every participant whose title matches ignoring case. A
 * grid tap rewrites the shared selection map so the tapped student is true and the rest of that
 * group false. It then redraws that grid and sends the chosen participant to
 * CheckDutyActivity.handler as a Message.
 */
public class DutySortAdapter extends BaseAdapter implements SectionIndexer {
    private static final String TAG = DutySortAdapter.class.getSimpleName();

    private List<Participant> list = null;
    private Context mContext;
    private Handler procHandler;
    /**
     * Student id to picked flag; the constructor stores the given map as is, so it is shared with
     * the caller.
     */
    private Map<Integer, Boolean> mSelectMap = new HashMap<>();
    private Participant temp_participant;
    /**
     * Reassigned in every grid cell bind, so it holds the icon view of whichever cell was bound
     * last; each bind sets its own cell's icon before moving on.
     */
    private ImageView ivSelect;

    public DutySortAdapter(Context mContext, List<Participant> list, Map<Integer, Boolean> selectMap) {
        this.mContext = mContext;
        this.list = list;
        this.mSelectMap = selectMap;
    }

    /**
     * 当ListView数据发生变化时,调用此方法来更新ListView
     *
     * @param list
     */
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

    public View getView(final int position, View view, ViewGroup arg2) {
        ViewHolder viewHolder = null;

        Participant mContent = list.get(position);
        // The recycled view is never reused: a new row is inflated each time, so each row gets its
        // own grid and grid adapter.
        viewHolder = new ViewHolder();
        view = LayoutInflater.from(mContext).inflate(R.layout.listview_item_check_participant, null);
        viewHolder.gridView = (GridView) view.findViewById(R.id.gvParticipant);
        viewHolder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        viewHolder.lyTitle = view.findViewById(R.id.lyTitle);
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            viewHolder.tvTitle.setText(mContent.getTitle());
            viewHolder.lyTitle.setVisibility(View.VISIBLE);
            // Gathers the group by case-insensitive title. With titles "a","A","B", row 0 builds a
            // grid of rows 0 and 1, row 1 finds index 0 first and builds nothing, and row 2 builds
            // a grid of itself.
            final List<Participant> temp_list = new ArrayList<>();
            for (Participant participant : list) {
                if (participant.getTitle().equalsIgnoreCase(list.get(position).getTitle()))
                    temp_list.add(participant);
            }
            final CommonAdapter<Participant> commonAdapter = new CommonAdapter<Participant>(mContext, temp_list, R.layout.gridview_item_check_participant) {
                @Override
                public void convert(final com.veldavio.common.adapter.ViewHolder holder, final Participant participant) {
                    final TextView tvName = holder.getView(R.id.tvContactsName);
                    ImageView ivContactsAvator = holder.getView(R.id.ivAvatar);
                    tvName.setText(participant.getName());
                    ImageLoader.getInstance().displayImage(participant.getAvatar(), ivContactsAvator);
                    ivSelect = holder.getView( R.id.ivSelect);
                    // A missing entry or false draws the unselected icon; only true draws
                    // icon_chooseone.
                    if (mSelectMap.get(participant.getStudentId())!= null ) {
                        if (mSelectMap.get(participant.getStudentId()) == true){
                            Log.e(TAG, "mSelectMap.get(participant.getStudentId()");
                            ivSelect.setImageResource(R.drawable.icon_chooseone);
                        }
                        else {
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
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    Log.e(TAG, "onItemClick");
                    if( mSelectMap != null){
                        // Clearing first drops picks made in every other group, so after a tap the
                        // map holds entries for this group only, with the tapped student's id set
                        // to true.
                        mSelectMap.clear();
                    }
                    for(Participant participant: temp_list) {
                        if (participant.getStudentId() != temp_list.get(position).getStudentId()) {
                            mSelectMap.put(participant.getStudentId(), false);
                        } else {
                            mSelectMap.put(temp_list.get(position).getStudentId(),  true);
                        }
                    }
                    // Only this grid is redrawn; grids of other groups keep their old icons until
                    // their rows are bound again.
                    commonAdapter.notifyDataSetChanged();
                    // Hands the picked participant to the activity through its static handler;
                    // msg.what stays at its default of 0.
                    Message msg = CheckDutyActivity.handler.obtainMessage();
                    msg.obj = temp_list.get(position);
                    CheckDutyActivity.handler.sendMessage(msg);
                }
            });
        } else {
            // Other rows keep only the hidden header and a grid with no adapter, so each group's
            // members appear solely in the group's first row.
            viewHolder.lyTitle.setVisibility(View.GONE);

        }

        return view;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvTitle;
        ImageView ivContactsAvator;
        View lyTitle;
        GridView gridView;
    }

    /**
     * 根据ListView的当前位置获取分类的首字母的Char ascii值
     */
    public int getSectionForPosition(int position) {
        // Upper-cased here, so titles starting with "a" and "A" share section 65.
        return list.get(position).getTitle().toUpperCase().charAt(0);
    }

    /**
     * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
     */
    public int getPositionForSection(int section) {
        // Linear scan for the first row whose upper-cased title initial equals the given code; -1
        // when none matches.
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
        // Needs a non-empty trimmed string; "li" gives "L" and a non-letter initial gives "#".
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
        // Null or empty input becomes Collections.emptyList(); no redraw happens here, so the
        // caller must notify the list.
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
     * Returns the live shared map, not a copy.
     */
    public Map<Integer, Boolean> getmSelectMap() {
        return mSelectMap;
    }
}
