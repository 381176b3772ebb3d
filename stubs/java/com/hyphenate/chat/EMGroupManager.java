// Stand-in for the Hyphenate chat SDK's com.hyphenate.chat.EMGroupManager (not served by any registry).
package com.hyphenate.chat;

public class EMGroupManager {

    EMGroupManager() {
    }

    // 群组不存本地，无需加载
    public void loadAllGroups() {
    }
}
