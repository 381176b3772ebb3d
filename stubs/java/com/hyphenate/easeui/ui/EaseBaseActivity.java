// Stand-in for EaseUI's com.hyphenate.easeui.ui.EaseBaseActivity (not served by any registry): a support FragmentActivity.
package com.hyphenate.easeui.ui;

import android.support.v4.app.FragmentActivity;

public class EaseBaseActivity extends FragmentActivity {
}
