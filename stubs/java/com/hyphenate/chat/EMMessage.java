// Stand-in for the Hyphenate chat SDK's com.hyphenate.chat.EMMessage (not served by any registry): text messages only.
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries only sender, receiver, text, chat type and string attributes.
 */
public class EMMessage {

    public enum Direct {SEND, RECEIVE}

    public enum ChatType {Chat, GroupChat}

    private final String from;
    private final String to;
    private final String text;
    private final Map<String, String> attributes = new HashMap<>();
    private ChatType chatType = ChatType.Chat;

    private EMMessage(String from, String to, String text) {
        this.from = from;
        this.to = to;
        this.text = text;
    }

    // 由当前登录用户发给 username（单聊的用户名或群id）
    public static EMMessage createTxtSendMessage(String content, String username) {
        return new EMMessage(EMClient.getInstance().getCurrentUser(), username, content);
    }

    // 方向相对于当前登录用户
    public Direct direct() {
        // Worked out at each call, so it changes when the logged-in user changes.
        return from != null && from.equals(EMClient.getInstance().getCurrentUser()) ? Direct.SEND : Direct.RECEIVE;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public String getStringAttribute(String key, String defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : value;
    }
}
