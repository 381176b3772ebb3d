// Stand-in for the Hyphenate chat SDK's com.hyphenate.chat.EMClient (not served by any registry).
// There is no chat server: login records the user, and the chat manager keeps the messages in memory.
// Callbacks run synchronously on the caller's thread.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A process-wide singleton holding the login state; unlike the SDK, login never fails and the
 * password is ignored, so onSuccess runs for any username, even null, which leaves no current
 * user.
 */
public class EMClient {

    private static final EMClient instance = new EMClient();

    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private String currentUser;
    private boolean connected;

    private EMClient() {
    }

    public static EMClient getInstance() {
        return instance;
    }

    // 环信用户名不分大小写，按小写记
    public void login(String username, String password, EMCallBack callback) {
        currentUser = username == null ? null : username.toLowerCase();
        connected = true;
        callback.onSuccess();
        for (EMConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
    }

    /**
     * unbindToken is ignored here.
     */
    public void logout(boolean unbindToken) {
        currentUser = null;
        connected = false;
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        logout(unbindToken);
        callback.onSuccess();
    }

    public boolean isConnected() {
        return connected;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    // 昵称只用于推送，这里无处可用
    public boolean updateCurrentUserNick(String nickname) {
        return currentUser != null;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    // 供测试模拟服务器断开（如 EMError.CONNECTION_CONFLICT 账号在其他设备登录）
    public void reportDisconnected(int error) {
        connected = false;
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(error);
        }
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }
}
