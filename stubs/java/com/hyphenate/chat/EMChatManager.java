// Stand-in for the Hyphenate chat SDK's com.hyphenate.chat.EMChatManager (not served by any registry).
// Keeps every message sent in this process in memory; the logged-in user's conversations are read off them:
// one per peer (or per group), holding the messages that user sent or received.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

    private final List<EMMessage> messages = new ArrayList<>();

    EMChatManager() {
    }

    // 会话随时从内存中的消息算出，无需加载
    public void loadAllConversations() {
    }

    public synchronized void sendMessage(EMMessage message) {
        messages.add(message);
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        String user = EMClient.getInstance().getCurrentUser();
        Map<String, EMConversation> conversations = new LinkedHashMap<>();
        if (user == null) {
            return conversations;
        }
        for (EMMessage message : messages) {
            String id;
            if (user.equals(message.getFrom())) {
                id = message.getTo();
            } else if (user.equals(message.getTo())) {
                id = message.getFrom();
            } else {
                continue;
            }
            EMConversation conversation = conversations.get(id);
            if (conversation == null) {
                conversation = new EMConversation(id, message.getChatType() == EMMessage.ChatType.GroupChat);
                conversations.put(id, conversation);
            }
            conversation.getAllMessages().add(message);
        }
        return conversations;
    }

    public EMConversation getConversation(String id) {
        return getAllConversations().get(id);
    }
}
