// Stand-in for Umeng push's com.umeng.message.PushAgent (not served by any registry): no push server; it keeps
// whether push is enabled.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent instance;
    private boolean enabled;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // 免打扰时段：没有推送可挡
    public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
    }
}
