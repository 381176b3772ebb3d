/*
 * Serves fragments from the given list by index and reports the list size as the page count.
 */
package com.veldavio.familyforteacher.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Fragment的ViewPager适配器
 */
public class PagerAdapter extends FragmentPagerAdapter {
    /**
     * Kept as the list passed in.
     */
    private List<Fragment> fragmentList;

    public PagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment for the position yet, so
        // changing the list later does not replace pages that already exist.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
