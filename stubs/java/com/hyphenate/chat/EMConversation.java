// Stand-in for the Hyphenate chat SDK's com.hyphenate.chat.EMConversation (not served by any registry).
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Built afresh by each EMChatManager lookup; it doesn't track later messages.
 */
public class EMConversation {

    private final String conversationId;
    private final boolean group;
    private final List<EMMessage> messages = new ArrayList<>();

    EMConversation(String conversationId, boolean group) {
        this.conversationId = conversationId;
        this.group = group;
    }

    public String conversationId() {
        return conversationId;
    }

    public boolean isGroup() {
        return group;
    }

    public List<EMMessage> getAllMessages() {
        return messages;
    }

    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
