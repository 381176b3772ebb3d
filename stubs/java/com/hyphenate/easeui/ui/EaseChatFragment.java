// Stand-in for EaseUI's com.hyphenate.easeui.ui.EaseChatFragment (not served by any registry).
// Shows the conversation named by the "userId" argument and sends the typed text to it, through the in-memory
// chat stand-in, with the sender's nickname/avatar and the receiver's receiveNickname/receiveAvatar as attributes
// (arguments senderNickName, userHead, nickName, avatar; chatType 2 is a group). Views are made in code: no resources.
package com.hyphenate.easeui.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

/**
 * Shows a plain text list that is filled only on creation and after each own send, so messages
 * sent to this user in the meantime appear only at the next refresh, as nothing listens for
 * incoming messages.
 */
public class EaseChatFragment extends Fragment {

    private String toChatUsername;
    private ArrayAdapter<String> adapter;
    private EditText etInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        toChatUsername = args.getString("userId");

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        TextView tvTitle = new TextView(getActivity());
        tvTitle.setText(args.getString("nickName"));
        root.addView(tvTitle);

        ListView lvMessages = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        lvMessages.setAdapter(adapter);
        root.addView(lvMessages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout llInput = new LinearLayout(getActivity());
        etInput = new EditText(getActivity());
        etInput.setHint("输入消息");
        llInput.addView(etInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button btnSend = new Button(getActivity());
        btnSend.setText("发送");
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage(etInput.getText().toString());
            }
        });
        llInput.addView(btnSend);
        root.addView(llInput);

        refresh();
        return root;
    }

    private void sendTextMessage(String content) {
        if (content.trim().length() == 0) {
            return;
        }
        Bundle args = getArguments();
        EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
        if (args.getInt("chatType", 1) == 2) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        message.setAttribute("nickname", args.getString("senderNickName"));
        message.setAttribute("avatar", args.getString("userHead"));
        message.setAttribute("receiveNickname", args.getString("nickName"));
        message.setAttribute("receiveAvatar", args.getString("avatar"));
        EMClient.getInstance().chatManager().sendMessage(message);
        etInput.setText("");
        refresh();
    }

    // 每条显示为 "发送者昵称: 内容"
    private void refresh() {
        adapter.clear();
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername);
        if (conversation != null) {
            for (EMMessage message : conversation.getAllMessages()) {
                // Each row shows the sender's nickname attribute, falling back to the sender id,
                // instead of bubbles with avatars.
                adapter.add(message.getStringAttribute("nickname", message.getFrom()) + ": " + message.getText());
            }
        }
    }

    public void onBackPressed() {
        getActivity().finish();
    }
}
