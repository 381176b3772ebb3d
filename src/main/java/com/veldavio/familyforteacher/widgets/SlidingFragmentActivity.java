/*
 * Activity whose whole window is a SlidingMenu. onCreate installs the menu as the content view,
 * and after that a layout passed by resource id becomes the menu's content while the behind layout
 * becomes its menu. setContentView(int) and setBehindContentView therefore work only after
 * super.onCreate here has created the menu.
 */
package com.veldavio.familyforteacher.widgets;

import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.veldavio.familyforteacher.ui.BaseActivity;

/**
 * 带侧滑菜单的Activity：菜单在内容之下
 */
public class SlidingFragmentActivity extends BaseActivity {
    private SlidingMenu slidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setFitsSystemWindows(true);
        // This overload takes a View, so it sets the window content directly instead of going
        // through the int overload below.
        setContentView(slidingMenu);
    }

    /**
     * 设置菜单的布局
     */
    public void setBehindContentView(int layoutResID) {
        slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
    }

    /**
     * 设置内容的布局
     */
    @Override
    public void setContentView(int layoutResID) {
        slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, null));
        // Header setup runs each time, after the new content has been placed in the menu.
        initHeader();
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }
}
