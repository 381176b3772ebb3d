/*
 * Adds page titles to PagerAdapter; the title for a page is the title array entry at that page's
 * index.
 */
package com.veldavio.familyforteacher.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * 带标题的Fragment适配器，标题供SlidingTabLayout显示
 */
public class FragmentAdapter extends PagerAdapter {
    private String[] titles;

    public FragmentAdapter(FragmentManager fm, List<Fragment> fragmentList, String[] titles) {
        super(fm, fragmentList);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles needs at least as many entries as there are fragments, or this throws
        // ArrayIndexOutOfBoundsException.
        return titles[position];
    }
}
