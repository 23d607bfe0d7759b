/*
 * Feeds a ViewPager from a fragment list held by reference, so the page count follows that list.
 */
package com.melvotra.wypassengergd.recycle;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * One page per fragment of the list; pages added to the list show after notifyDataSetChanged.
 */
public class PageAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;

    public PageAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same instance each time; FragmentPagerAdapter asks only when no fragment for
        // the position is attached yet.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
