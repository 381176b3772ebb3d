package com.veldavio.familyforteacher.bean;

import android.graphics.drawable.Drawable;

/**
 * An installed market app (name, package name, icon), filled by utils.GetAppInfo; not a JSON bean.
 */
public class AppInfo {
    private Drawable appIcon;
    private String appName;
    private String packageName;

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
