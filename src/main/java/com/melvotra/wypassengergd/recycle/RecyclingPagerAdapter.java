package com.melvotra.wypassengergd.recycle;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * <p>
 * A {@link PagerAdapter} that stores and recycles views as they are scrolled
 * off screen.
 * </p>
 * <p>
 * You should override {@link #getView(int, View, ViewGroup)} to provide
 * pages to the <code>ViewPager</code>.
 * </p>
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private final ViewRecycler recycler;

    public RecyclingPagerAdapter() {
        this(new ViewRecycler());
    }

    /**
     * getViewTypeCount() runs inside the constructor, before subclass fields are set. Overrides
     * must therefore return a constant of at least 1.
     */
    RecyclingPagerAdapter(ViewRecycler recycler) {
        this.recycler = recycler;
        recycler.setViewTypeCount(getViewTypeCount());
    }

    /**
     * Get a View that displays the data at the specified position in the data
     * set.
     * 
     * @param position
     *            The position of the view in the adapter.
     * @param convertView
     *            The old view to reuse, if possible. Note: You should check
     *            that this view is non-null and of an appropriate type before
     *            using. If it is not possible to convert this view to display
     *            the correct data, this method can create a new view.
     * @param container
     *            The parent this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     * @see Adapter#getView(int, View, ViewGroup)
     */
    public abstract View getView(int position, View convertView, ViewGroup container);

    /**
     * This must return -1 or a value below getViewTypeCount().
     */
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View view = null;

        int type = getItemViewType(position);
        View recycledView = null;
        // -1 marks a view type that is not recycled
        if (type != -1) {
            // The scrap view may have been built for another position, so getView must rebind it.
            recycledView = recycler.getScrapView(position, type);
        }

        view = getView(position, recycledView, container);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);

        // The type is recomputed from position at destroy time. It must match the type used when
        // the page was created.
        int type = getItemViewType(position);
        if (type != -1) {
            recycler.addScrapView(view, position, type);
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        // Scrap is reclaimed and trimmed before the pager re-queries its pages.
        recycler.reclaimActiveViews();
        super.notifyDataSetChanged();
    }

    public int getViewTypeCount() {
        return 1;
    }
}
