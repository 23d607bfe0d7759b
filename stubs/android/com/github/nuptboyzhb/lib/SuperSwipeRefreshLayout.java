// Stand-in for the SuperSwipeRefreshLayout library (not available here): the support SwipeRefreshLayout with
// the library's pull-refresh / push-load-more listener API on top.
package com.github.nuptboyzhb.lib;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class SuperSwipeRefreshLayout extends SwipeRefreshLayout {
    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    public interface OnPushLoadMoreListener {
        void onLoadMore();

        void onPushDistance(int distance);

        void onPushEnable(boolean enable);
    }

    private OnPullRefreshListener pullListener;
    OnPushLoadMoreListener pushListener;
    boolean loadingMore;

    public SuperSwipeRefreshLayout(Context context) { super(context); }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setOnPullRefreshListener(OnPullRefreshListener l) {
        pullListener = l;
        setOnRefreshListener(l == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                if (pullListener != null) pullListener.onRefresh();
            }
        });
    }

    /**
     * Only stored: onLoadMore and the push callbacks never fire in this stub, unlike the library,
     * which calls them when the content is pushed up.
     */
    public void setOnPushLoadMoreListener(OnPushLoadMoreListener l) { pushListener = l; }

    public void setLoadMore(boolean loadMore) { loadingMore = loadMore; }
}
