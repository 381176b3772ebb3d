/*
 * Keeps a static list of live activities so the whole app can be closed at once. BaseActivity adds
 * itself in onCreate and removes itself in onDestroy. finishAll asks each listed activity that is
 * not already finishing to finish.
 */
package com.veldavio.familyforteacher.ui;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: Activity管家
 */

public class ActivityController {
    public static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        Log.e("ActivityController", "activity add");
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        Log.e("ActivityController", "activity remove");
        activities.remove(activity);
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                Log.e("ActivityController", "activity finish");
                activity.finish();
            }
        }
    }
}
