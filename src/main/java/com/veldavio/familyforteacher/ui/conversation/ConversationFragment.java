/*
 * Lists the chat SDK's local conversations that have a last message, showing the other side's
 * nickname and avatar and the last message text. The search button opens the search screen.
 * onResume rebuilds the list from the chat client's conversation map, so onCreateView must have
 * run first to create the adapter. Taps on a row go to a listener set from outside; when none is
 * set, taps do nothing.
 */
package com.veldavio.familyforteacher.ui.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.familyforteacher.R;
import com.veldavio.familyforteacher.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天tab：会话列表，点击进入聊天；搜索老师发起聊天
 */
public class ConversationFragment extends BaseFragment {

    /**
     * Shared by the adapter and the click handler, so row positions index straight into it. It is
     * refilled in place rather than replaced, so the adapter keeps the same list.
     */
    private List<EMConversation> conversationList = new ArrayList<>();
    private CommonAdapter<EMConversation> conversationAdapter;
    private EaseConversationListItemClickListener listItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, null);
        view.findViewById(R.id.tvSearch).setOnClickListener(this);
        ListView lvConversation = (ListView) view.findViewById(R.id.lvConversation);
        lvConversation.setEmptyView(view.findViewById(R.id.tvEmptyData));
        conversationAdapter = new CommonAdapter<EMConversation>(getActivity(), conversationList, R.layout.listview_item_conversation) {
            @Override
            public void convert(ViewHolder holder, EMConversation conversation) {
                // Not null here, because onResume keeps only conversations that have a last
                // message.
                EMMessage message = conversation.getLastMessage();
                // The peer's details sit on the message under keys that depend on direction. A
                // received message carries the sender's nickname and avatar; a sent one carries
                // the receiver's under the receive-prefixed keys. Missing keys fall back to an
                // empty string.
                boolean received = message.direct() == EMMessage.Direct.RECEIVE;
                holder.setText(R.id.tvNickname, message.getStringAttribute(received ? "nickname" : "receiveNickname", ""));
                holder.setText(R.id.tvMessage, message.getText());
                ImageLoader.getInstance().displayImage(message.getStringAttribute(received ? "avatar" : "receiveAvatar", ""),
                        (ImageView) holder.getView(R.id.ivAvatar));
            }
        };
        lvConversation.setAdapter(conversationAdapter);
        lvConversation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listItemClickListener != null) {
                    // No header rows are added to this list view, so the click position maps
                    // directly to conversationList.
                    listItemClickListener.onListItemClicked(conversationList.get(position));
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first keeps conversations from being added again on every resume.
        conversationList.clear();
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            // Conversations with no messages are left out, which also keeps convert from reading a
            // null last message.
            if (conversation.getLastMessage() != null) {
                conversationList.add(conversation);
            }
        }
        conversationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvSearch) {
            startActivity(new Intent(getActivity(), SearchChatActivity.class));
        }
    }

    /**
     * Can be set before or after the view exists, since the click handler reads the field at tap
     * time.
     */
    public void setConversationListItemClickListener(EaseConversationListItemClickListener listener) {
        this.listItemClickListener = listener;
    }

    public interface EaseConversationListItemClickListener {
        void onListItemClicked(EMConversation conversation);
    }
}
