// Stand-in for SlidingMenu's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (not served by any registry).
// A frame holding the behind (menu) view under the above (content) view: showMenu shows the menu and moves the
// content right, leaving the behind offset of it visible; a tap on the content then, or showContent, closes the menu.
// Left mode only, no dragging, fading or shadow.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Unlike the library, the menu is not slid into view: it is shown or hidden outright, GONE while
 * closed.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;

    private View menu;
    private View content;
    private int behindOffset;
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        menu.setVisibility(menuShowing ? VISIBLE : GONE);
        addView(menu, 0, menuParams());
    }

    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Opens at once without animation; before layout the width is 0, so the content isn't moved.
     */
    public void showMenu() {
        menuShowing = true;
        if (menu != null) {
            menu.setVisibility(VISIBLE);
        }
        if (content != null) {
            content.setTranslationX(Math.max(getWidth() - behindOffset, 0));
        }
    }

    public void showContent() {
        menuShowing = false;
        if (menu != null) {
            menu.setVisibility(GONE);
        }
        if (content != null) {
            content.setTranslationX(0);
        }
    }

    // 菜单打开时点内容区：收起菜单
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (menuShowing && content != null && ev.getAction() == MotionEvent.ACTION_DOWN
                && ev.getX() >= content.getLeft() + content.getTranslationX()) {
            showContent();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        if (menu != null) {
            menu.setLayoutParams(menuParams());
        }
    }

    private LayoutParams menuParams() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.rightMargin = behindOffset;
        return params;
    }

    public void setSlidingEnabled(boolean enabled) {
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setFadeEnabled(boolean enabled) {
    }

    public void setShadowDrawable(int resId) {
    }

    /**
     * Ignored: the menu stays put while the content moves, with no parallax.
     */
    public void setBehindScrollScale(float scale) {
    }
}
