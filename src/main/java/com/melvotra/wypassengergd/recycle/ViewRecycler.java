package com.melvotra.wypassengergd.recycle;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

/**
 * Helper class for adapters with different view types. Keeps scrap views per
 * view type so that they can be reused.
 */
public class ViewRecycler {

	/**
	 * Views considered active. All views in activeViews are moved to
	 * scrapViews by {@link #reclaimActiveViews()}.
	 */
	private View[] activeViews = new View[0];

	private int[] activeViewTypes = new int[0];

	/**
	 * Unsorted views that can be used by the adapter as a convert view.
	 */
	private SparseArray<View>[] scrapViews;

	private int viewTypeCount;

	private SparseArray<View> currentScrap;

	/**
	 * Removes and returns the scrap view stored for the given position, or
	 * else the last scrap view; returns null if the scrap is empty.
	 */
	static View retrieveFromScrap(SparseArray<View> scrap, int position) {
		int size = scrap.size();
		if (size > 0) {
			// See if we still have a view for this position.
			for (int i = 0; i < size; i++) {
				int fromPosition = scrap.keyAt(i);
				View view = scrap.get(fromPosition);
				if (fromPosition == position) {
					scrap.remove(fromPosition);
					return view;
				}
			}
			// With no match, keys {2, 5, 9} and position 4 return the view stored at 9.
			int index = size - 1;
			View r = scrap.valueAt(index);
			scrap.remove(scrap.keyAt(index));
			return r;
		} else {
			return null;
		}
	}

	/**
	 * Makes sure that the size of each scrap array does not exceed the size of
	 * activeViews.
	 */
	private void trimScrap() {
		// Views are removed from the largest keys down. For example, 5 scrap views and 3 active
		// views give extras 2, which drops indexes 4 and 3. While activeViews has length 0, every
		// scrap array is emptied.
		final int activeViewCount = activeViews.length;
		final int typeCount = viewTypeCount;
		final SparseArray<View>[] scrapViews = this.scrapViews;
		for (int i = 0; i < typeCount; ++i) {
			final SparseArray<View> scrap = scrapViews[i];
			final int scrapCount = scrap.size();
			final int extras = scrapCount - activeViewCount;
			int index = scrapCount - 1;
			for (int j = 0; j < extras; ++j) {
				scrap.remove(scrap.keyAt(index--));
			}
		}
	}

	View getScrapView(int position, int type) {
		// With a single type, currentScrap is always used and type is ignored. With several types,
		// an out-of-range type returns null.
		if (viewTypeCount == 1) {
			return retrieveFromScrap(currentScrap, position);
		} else if (type >= 0 && type < scrapViews.length) {
			return retrieveFromScrap(scrapViews[type], position);
		}
		return null;
	}

	/**
	 * Move all views remaining in activeViews to scrapViews.
	 */
	void reclaimActiveViews() {
		final View[] activeViews = this.activeViews;
		final int[] activeViewTypes = this.activeViewTypes;
		final boolean multipleScraps = viewTypeCount > 1;
		SparseArray<View> scrapViews = currentScrap;
		// Each view is cleared from activeViews and its type set to -1 before it is scrapped.
		// Scrap views are keyed by their index here.
		for (int i = activeViews.length - 1; i >= 0; i--) {
			final View victim = activeViews[i];
			if (victim != null) {
				final int whichScrap = activeViewTypes[i];
				activeViews[i] = null;
				activeViewTypes[i] = -1;
				// Views with a negative type are dropped, not scrapped.
				if (shouldRecycleViewType(whichScrap)) {
					if (multipleScraps) {
						scrapViews = this.scrapViews[whichScrap];
					}
					scrapViews.put(i, victim);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// Clear accessibility delegate.
						victim.setAccessibilityDelegate(null);
					}
				}
			}
		}
		// Trimming runs after reclaiming, so no scrap array ends up larger than
		// activeViews.length.
		trimScrap();
	}

	@SuppressWarnings("unchecked")
	public void setViewTypeCount(int viewTypeCount) {
		// Every scrap array is replaced, so views scrapped before this call are discarded.
		if (viewTypeCount < 1) {
			throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
		}
		// noinspection unchecked
		final SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
		for (int i = 0; i < viewTypeCount; i++) {
			scrapViews[i] = new SparseArray<View>();
		}
		this.viewTypeCount = viewTypeCount;
		currentScrap = scrapViews[0];
		this.scrapViews = scrapViews;
	}

	void addScrapView(View item, int position, int viewType) {
		// A second view at the same position replaces the first. With several types, viewType must
		// be in range or the array access throws.
		if (this.viewTypeCount == 1) {
			this.currentScrap.put(position, item);
		} else {
			this.scrapViews[viewType].put(position, item);
		}
		// setAccessibilityDelegate exists only from API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			item.setAccessibilityDelegate(null);
		}
	}

	/**
	 * Override this to keep more types out of the scrap.
	 */
	protected boolean shouldRecycleViewType(int viewType) {
		return viewType >= 0;
	}
}
