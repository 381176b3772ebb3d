/*
 * Lists a class's parent contacts under letter headers and gives each row three actions: chat,
 * phone and a student details screen. The signed-in teacher's profile is read from preferences
 * once, in the constructor. It supplies the sender fields for chat and the account used to log in
 * to the chat client when that client is not connected. Header placement pairs
 * getSectionForPosition with getPositionForSection. Each bind re-attaches listeners that capture
 * the row position, so recycled rows act on the item they currently show.
 */
package com.veldavio.familyforteacher.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.bean.Clazz;
import com.veldavio.familyforteacher.bean.ParentContact;
import com.veldavio.familyforteacher.bean.Teacher;
import com.veldavio.familyforteacher.ui.clazz.circle.ChatActivity;
import com.veldavio.familyforteacher.ui.clazz.circle.StudentInfoActivity;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactParentAdapter extends BaseAdapter implements SectionIndexer {
    private Handler procHandler;
    private List<ParentContact> list = null;
    private Activity mContext;
    private Teacher teacher;
    /**
     * Not read by this adapter beyond being passed as the "class" extra to the student details
     * screen.
     */
    private Clazz clazz;

    public ContactParentAdapter(Activity mContext, List<ParentContact> list, Clazz clazz) {
        this.mContext = mContext;
        this.list = list;
        this.clazz = clazz;
        // The profile is fetched once here, under the "teacherProfile" key, so changes saved later
        // are not seen by this adapter instance.
        teacher = PreferenceManager.getInstance().get("teacherProfile", Teacher.class);
    }

    /**
     * 当ListView数据发生变化时,调用此方法来更新ListView
     *
     * @param list
     */
    public void updateListView(List<ParentContact> list) {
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
        final ParentContact mContent = list.get(position);
        // A row is inflated and its child views are cached in a ViewHolder only when no recycled
        // view is given; otherwise the holder comes back from the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.listview_item_contacts_parents, null);
            viewHolder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            viewHolder.tvName = (TextView) view.findViewById(R.id.tvContactsName);
            viewHolder.lyTitle = view.findViewById(R.id.lyTitle);
            viewHolder.ivContactsAvator = (ImageView) view.findViewById(R.id.ivContactsAvator);
            viewHolder.ivChat = (ImageView) view.findViewById(R.id.ivChat);
            viewHolder.ivTelephone = (ImageView) view.findViewById(R.id.ivTelephone);
            viewHolder.llParentContact = (LinearLayout) view.findViewById(R.id.llParentContact);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        int section = getSectionForPosition(position);
        // The header appears only on the first row whose upper-cased title initial equals this
        // row's initial. With titles "W","W","Z", rows 0 and 2 show headers and row 1 does not.
        if (position == getPositionForSection(section)) {
            viewHolder.tvTitle.setText(mContent.getTitle());
            viewHolder.lyTitle.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lyTitle.setVisibility(View.GONE);
        }
        viewHolder.tvName.setText(list.get(position).getNickname());
        ImageLoader.getInstance().displayImage(list.get(position).getAvatar(), viewHolder.ivContactsAvator);
        // Chat tap: a row with an empty chat id gets a toast and stops. Otherwise the chat screen
        // opens at once when the client is connected, or after a login when it is not.
        viewHolder.ivChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (list.get(position) != null && StringUtils.isEmpty(list.get(position).getHxChat())) {
                    CommonUtils.showToast(mContext, "创建聊天室失败");
                    return;
                }
                // Both branches build the same extras. They carry the teacher's avatar, nickname
                // and contact as sender data, the parent's nickname and avatar, the chat id
                // lower-cased as the peer id, and chatType 1.
                if (EMClient.getInstance().isConnected()) {
                    Intent intent_chat = new Intent(mContext, ChatActivity.class);//外带参数
                    intent_chat.putExtra("userHead", teacher.getAvatar());
                    intent_chat.putExtra("nickName", list.get(position).getNickname());
                    intent_chat.putExtra("avatar", list.get(position).getAvatar());
                    intent_chat.putExtra("senderNickName", teacher.getNickname());
                    intent_chat.putExtra("phoneNumber", teacher.getContact());
                    intent_chat.putExtra("userId", list.get(position).getHxChat().toLowerCase());
                    intent_chat.putExtra("chatType", 1);
                    mContext.startActivity(intent_chat);
                } else {
                    // Logs in with the teacher's account before chatting. Each callback hops to
                    // the main thread with runOnUiThread so the toast or startActivity runs there,
                    // whichever thread delivers the callback.
                    EMClient.getInstance().login(teacher.getAccount(), "<hx-password>", new EMCallBack() {//回调
                        @Override
                        public void onSuccess() {
                            mContext.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Loads stored groups and conversations into memory right
                                    // after login, before the chat screen opens.
                                    EMClient.getInstance().groupManager().loadAllGroups();
                                    EMClient.getInstance().chatManager().loadAllConversations();
                                    Intent intent_chat = new Intent(mContext, ChatActivity.class);//外带参数
                                    intent_chat.putExtra("userHead", teacher.getAvatar());
                                    intent_chat.putExtra("nickName", list.get(position).getNickname());
                                    intent_chat.putExtra("avatar", list.get(position).getAvatar());
                                    intent_chat.putExtra("senderNickName", teacher.getNickname());
                                    intent_chat.putExtra("phoneNumber", teacher.getContact());
                                    intent_chat.putExtra("userId", list.get(position).getHxChat().toLowerCase());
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
                            mContext.runOnUiThread(new Runnable() {
                                public void run() {
                                    CommonUtils.showToast(mContext, "聊天初始化失败，请稍后重试");
                                }
                            });
                        }
                    });//第一个参数：环信聊天账号
                    // 第二个参数：登录密码
                }
            }
        });
        // Phone tap: an empty number gets a toast. Otherwise matches() requires the whole string
        // to be digits, so "13800000000" goes on to the dialer while "+86 138" or "138-0000" shows
        // the wrong-number toast.
        viewHolder.ivTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StringUtils.isEmpty(list.get(position).getPhoneNumber())) {
                    CommonUtils.showToast(mContext, "该家长没有对应的电话号码");
                    return;
                }
                Pattern p = Pattern.compile("\\d+?");
                Matcher match = p.matcher(list.get(position).getPhoneNumber());
                if (match.matches()) {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself. Any exception from starting it, such as no app
                        // handling the intent, ends in the no-dialing toast.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + list.get(position).getPhoneNumber()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        CommonUtils.showToast(mContext, "手机不支持拨号功能");
                    }
                } else {
                    CommonUtils.showToast(mContext, "号码不正确");
                }
            }
        });
        viewHolder.llParentContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The details screen receives the student id and phone number of this row's
                // parent, plus the adapter's class object.
                Intent intent = new Intent(mContext, StudentInfoActivity.class);
                intent.putExtra("studentId", list.get(position).getStudentId());
                intent.putExtra("phoneNumber", list.get(position).getPhoneNumber());
                intent.putExtra("class", clazz);
                mContext.startActivity(intent);
            }
        });

        return view;
    }

    static final class ViewHolder {
        TextView tvName;
        TextView tvTitle;
        ImageView ivTelephone, ivChat;
        ImageView ivContactsAvator;
        View lyTitle;
        LinearLayout llParentContact;

    }

    /**
     * 根据ListView的当前位置获取分类的首字母的Char ascii值
     */
    public int getSectionForPosition(int position) {
        // Returns the character code of the title's first character, not upper-cased, as the
        // section number; an empty title throws.
        return list.get(position).getTitle().charAt(0);
    }

    /**
     * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
     */
    public int getPositionForSection(int section) {
        // Linear scan for the first row whose upper-cased title initial equals the given code;
        // returns -1 when none matches.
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
        // Uses the first character of the trimmed string, which must not be empty; "wang" gives
        // "W" and a digit or Chinese character gives "#".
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
        // No section array is supplied; sections here are character codes used for header
        // placement.
        return null;
    }

    public void setData(List<ParentContact> schoolList) {
        // Null or empty input becomes Collections.emptyList() so getCount returns 0. Nothing is
        // redrawn here, so the caller must call notifyDataSetChanged afterwards.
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
}
