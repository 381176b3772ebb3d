// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent. The served com.umeng.sdk:analytics 7.5.3 (with
// common 1.5.3) can't run on the JVM: its class files are version 51 (Java 7) but carry no stack-map frames (built for
// dex only), so the verifier rejects them (VerifyError in UMConfigure on the first onResume under Robolectric).
// Page statistics have nowhere to go here, so both calls do nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
