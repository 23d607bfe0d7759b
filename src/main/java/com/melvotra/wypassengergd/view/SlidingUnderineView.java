/*
 * Draws a colored bar along this view's bottom edge under the selected tab of a LinearLayout.
 * setup must run first, and setCurrentItem moves the bar by redrawing. The tab's left edge is
 * taken relative to the select bar, so the bar lines up only when this view shares the select
 * bar's horizontal origin.
 */
package com.melvotra.wypassengergd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Draws an underline below the selected tab of a select bar whose tabs stand at even indexes
 * (separators between them).
 */
public class SlidingUnderineView extends View {

    private final Paint paint = new Paint();
    private LinearLayout selectBar;
    private int current;
    private int count;
    private int maxWidth;
    private int lineHeight;

    public SlidingUnderineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(int current, int count, int color, int maxWidth, LinearLayout selectBar, int heightPx) {
        this.current = current;
        this.count = count;
        this.maxWidth = maxWidth;
        this.selectBar = selectBar;
        this.lineHeight = heightPx;
        paint.setColor(color);
        invalidate();
    }

    public void setCurrentItem(int position) {
        current = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing before setup, or when current is out of range: current 4, for example,
        // needs count above 4 and at least 9 bar children.
        if (selectBar == null || current >= count || current * 2 >= selectBar.getChildCount()) return;
        View tab = selectBar.getChildAt(current * 2);
        // Caps the width and centers it: a 200-px tab with maxWidth 80 gives left = tab left + 60
        // and a bar 80 wide.
        int width = Math.min(tab.getWidth(), maxWidth);
        int left = tab.getLeft() + (tab.getWidth() - width) / 2;
        // The bar covers the last lineHeight pixels of this view's height.
        canvas.drawRect(left, getHeight() - lineHeight, left + width, getHeight(), paint);
    }
}
