/*
 * Filters a list of app market package names down to those installed on this device. For each one
 * it returns the label, package name and icon from the package manager, in the order given.
 */
package com.veldavio.familyforteacher.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.veldavio.familyforteacher.bean.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询本机已安装的应用市场
 */
public class GetAppInfo {

    /**
     * @param marketPackages 应用市场的包名，可为null
     * @return 已安装的应用市场
     */
    public static List<AppInfo> getAppInfoList(Context context, String[] marketPackages) {
        List<AppInfo> list = new ArrayList<>();
        // A null list yields an empty result, not null.
        if (marketPackages == null) {
            return list;
        }
        PackageManager pm = context.getPackageManager();
        for (String packageName : marketPackages) {
            try {
                // Names are trimmed, so entries with surrounding spaces still match. A lookup that
                // throws means the package is not installed and is skipped, so the result can be
                // shorter than the input.
                ApplicationInfo info = pm.getApplicationInfo(packageName.trim(), 0);
                AppInfo appInfo = new AppInfo();
                appInfo.setAppName(pm.getApplicationLabel(info).toString());
                appInfo.setPackageName(info.packageName);
                appInfo.setAppIcon(pm.getApplicationIcon(info));
                list.add(appInfo);
            } catch (PackageManager.NameNotFoundException e) {
                // 未安装
            }
        }
        return list;
    }
}
