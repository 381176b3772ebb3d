/*
 * Feeds a ListView with club members grouped under title headers, and opens a member's detail
 * screen when a row is tapped. The adapter holds a list supplied by the caller. For each row,
 * getView asks getSectionForPosition for the title character and shows the header only when
 * getPositionForSection names this row as the first one with that character, so the list should
 * arrive sorted by title for each group to get one header. Rows are recycled through a ViewHolder
 * kept in the view tag. updateListView swaps the list and refreshes, while setData swaps it
 * without a refresh.
 */
package com.veldavio.familyforteacher.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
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
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.ClubMember;
import com.veldavio.familyforteacher.ui.club.MemberDetailActivity;

import java.util.Collections;
import java.util.List;

public class OrgMemberAdapter extends BaseAdapter implements SectionIndexer {
    private List<ClubMember> list = null;
    private Context mContext;
    private Handler procHandler;
    /**
     * Sent along with the member to the detail screen on every row tap.
     */
    private int clubId;

    public OrgMemberAdapter(Context mContext, List<ClubMember> list, int clubId) {
        this.mContext = mContext;
        this.list = list;
        this.clubId = clubId;
    }

    public void updateListView(List<ClubMember> list) {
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
        final ClubMember mContent = list.get(position);

        // Child views are inflated and looked up only for a new row. A recycled row reuses the
        // holder stored in its tag, so every field below must be reset on each bind.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.listview_item_org_member, null);
            viewHolder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            viewHolder.tvName= (TextView) view.findViewById(R.id.tvContactsName);
            viewHolder.lyTitle = view.findViewById(R.id.lyTitle);
            viewHolder.ivContactsAvator= (ImageView) view.findViewById(R.id.ivContactsAvator);
            viewHolder.llParentContact = (LinearLayout) view.findViewById(R.id.llParentContact);
            viewHolder.tvClassName = (TextView)view.findViewById(R.id.tvClassName);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        int section = getSectionForPosition(position);

        // Example with titles A, A, B: position 1 has section 65, but the first A is at index 0,
        // so its header is hidden. Position 2 finds its own index, so it shows the B header.
        if (position == getPositionForSection(section)) {
            viewHolder.tvTitle.setText(mContent.getTitle());
            viewHolder.lyTitle.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lyTitle.setVisibility(View.GONE);
        }

        viewHolder.tvName.setText(list.get(position).getNickname());
        viewHolder.tvClassName.setText(list.get(position).getGradeName() + list.get(position).getClassName());
        ImageLoader.getInstance().displayImage(list.get(position).getAvatar(), viewHolder.ivContactsAvator);

        // The listener is set on every bind so a recycled row opens the member at its current
        // position, not the one it first showed.
        viewHolder.llParentContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, MemberDetailActivity.class);
                intent.putExtra("member", list.get(position)); //  对象必须支持序列化 implements Serializable
                intent.putExtra("clubId", clubId);
                mContext.startActivity(intent);
            }
        });

        return view;

    }

    final static class ViewHolder {
        TextView tvTitle;
        LinearLayout llParentContact;
        TextView tvName;
        TextView tvClassName;
        View lyTitle;
        ImageView ivContactsAvator;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the title's first char as an int code. An empty title throws
        // StringIndexOutOfBoundsException, so every title must be non-empty.
        return list.get(position).getTitle().charAt(0);
    }


    @Override
    public int getPositionForSection(int section) {
        // Scans for the first index whose upper-cased title initial equals section, and returns -1
        // when none matches. getView calls this for each row, so binding the whole list takes time
        // quadratic in its size.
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

    public void setData(List<ClubMember> schoolList) {
        // Nothing is refreshed here, so callers must call notifyDataSetChanged afterwards. When
        // CollectionUtils.isEmpty is true, an immutable empty list is stored and getCount returns
        // 0.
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
