package com.veldavio.common.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldavio.common.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用的 SharedPreferences，对象以 JSON 字符串保存。使用前由 Application 调用 init
 */
public class PreferenceManager {
    private static PreferenceManager instance;
    private final SharedPreferences sp;

    private PreferenceManager(Context context) {
        sp = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context) {
        instance = new PreferenceManager(context.getApplicationContext());
    }

    public static PreferenceManager getInstance() {
        return instance;
    }

    public <T> T get(String key, Class<T> clazz) {
        return JsonUtils.json2obj(sp.getString(key, null), clazz);
    }

    public void put(String key, Object value) {
        putString(key, JsonUtils.obj2json(value));
    }

    /**
     * 读取以 JSON 数组保存的列表，没有时返回空列表
     */
    public <T> List<T> getList(String key, Class<T> clazz) {
        List<T> list = JsonUtils.json2list(sp.getString(key, null), clazz);
        return list == null ? new ArrayList<T>() : list;
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
