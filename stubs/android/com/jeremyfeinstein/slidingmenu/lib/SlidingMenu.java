// Stand-in for the SlidingMenu library's SlidingMenu (not available here): a FrameLayout that takes over the
// activity's content and shows/hides a menu layout over its left side (no drag animation).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    private View menu;
    private boolean showing, fadeEnabled = true;
    private int mode, touchModeAbove, behindOffset;
    private float fadeDegree;

    public SlidingMenu(Activity activity) { super(activity); }

    public void setMenu(int layoutRes) {
        if (menu != null) removeView(menu);
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        menu.setClickable(true); // touches on the open menu must not reach the content below
        menu.setVisibility(showing ? VISIBLE : GONE);
        addView(menu, new LayoutParams(menuWidth(), LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
    }

    public void setMode(int mode) { this.mode = mode; }

    public void setTouchModeAbove(int touchMode) { touchModeAbove = touchMode; }

    /** Menu width = screen width - offset. */
    public void setBehindOffset(int px) {
        behindOffset = px;
        if (menu != null) {
            menu.getLayoutParams().width = menuWidth();
            menu.requestLayout();
        }
    }

    public void setOffsetFadeDegree(float degree) { fadeDegree = degree; }

    public void setFadeEnabled(boolean enabled) { fadeEnabled = enabled; }

    /** Moves the activity's content views into this layout (under the menu) and puts this layout in their place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) content = (ViewGroup) activity.getWindow().getDecorView();
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        int index = 0;
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            addView(child, index++);
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void toggle() {
        if (showing) showContent();
        else showMenu();
    }

    public boolean isMenuShowing() { return showing; }

    public void showMenu() {
        showing = true;
        if (menu != null) {
            menu.setVisibility(VISIBLE);
            menu.bringToFront();
        }
    }

    public void showContent() {
        showing = false;
        if (menu != null) menu.setVisibility(GONE);
    }

    private int menuWidth() {
        if (behindOffset <= 0) return LayoutParams.MATCH_PARENT;
        return Math.max(0, getResources().getDisplayMetrics().widthPixels - behindOffset);
    }
}
