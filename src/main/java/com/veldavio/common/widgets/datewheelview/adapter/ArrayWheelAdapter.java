package com.veldavio.common.widgets.datewheelview.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * WheelView 的数据适配器，每个条目是一行居中的文字
 */
public class ArrayWheelAdapter extends BaseAdapter {
    private final Context mContext;
    private List<?> mList;

    public ArrayWheelAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<?> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        tv.setGravity(Gravity.CENTER);
        tv.setText(String.valueOf(getItem(position)));
        return tv;
    }
}
