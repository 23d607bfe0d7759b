/*
 * Resizes carousel pages by their distance from the centre. The height of the rl2 section is
 * measured once and used to shrink that section and its container as a page moves away.
 */
package com.melvotra.wypassengergd.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.melvotra.wypassengergd.R;

public class ScalePageTransformer implements ViewPager.PageTransformer {

    /**
     * Measured on the first call in which rl2 has a non-zero height. It is shared by all pages, so
     * they are assumed to be equally tall.
     */
    private int pageHeight;
    private boolean firstLayout = true;

    // shrinks the lower part of a page the further it is from the centre
    @Override
    public void transformPage(View page, float position) {
        View rl2 = page.findViewById(R.id.rl2);
        if (firstLayout) {
            pageHeight = rl2.getHeight();
            // Before the first layout, rl2 reports a height of 0. The flag stays set so that
            // measuring is retried on the next call.
            if (pageHeight > 0) {
                firstLayout = false;
            }
        }
        final float MIN_SCALE = 0f;
        float scaleFactor = MIN_SCALE;
        // Positions beyond one page on either side are clamped, so distant pages get the same
        // result as adjacent ones.
        if (position < -1) {
            position = -1;
        } else if (position > 1) {
            position = 1;
        }
        // With MIN_SCALE at 0 this reduces to 1 - |position|. The centred page gets 1 and a
        // neighbour at ±1 gets 0.
        if (position < 0) {
            scaleFactor = (1 + MIN_SCALE) * (1 + position);
        } else {
            scaleFactor = (1 - MIN_SCALE) * (1 - position);
        }
        scaleFactor += MIN_SCALE;
        ViewGroup.LayoutParams layoutParams = page.findViewById(R.id.hire_fragment_item).getLayoutParams();
        // For example, with pageHeight 400, an rl1 height of 120 and position -0.5, the factor is
        // 0.5 and the height is 400 × 0.5 + 120 = 320. rl1 is never scaled.
        layoutParams.height = (int) (pageHeight * scaleFactor + page.findViewById(R.id.rl1).getHeight());
        page.findViewById(R.id.hire_fragment_item).setLayoutParams(layoutParams);
        // Pivoting at the top makes rl2 shrink upwards toward rl1, in step with the reduced
        // container height.
        rl2.setPivotY(0);
        rl2.setScaleY(scaleFactor);
    }
}
