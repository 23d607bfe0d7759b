/*
 * Robolectric tests of the hire page and the server-menu list pages: car types and remark
 * submission, list rows, pull-to-refresh and opening a row, and the retry image on failed loads.
 * Helpers log in and wait for more than eight select-bar children, click a tab, and get a page's
 * fragment view by pager index, which is half the tab index.
 */
package com.melvotra.wypassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvotra.wypassengergd.fragment.ItemListFragment;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.recycle.PageAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class HireAndListTest extends ServerTest {

    private MainActivity main;

    private void openMain() {
        logIn("1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout bar = main.findViewById(R.id.ll_selectBar);
        waitFor(() -> bar.getChildCount() > 8);
    }

    private void tab(int index) {
        ((LinearLayout) main.findViewById(R.id.ll_selectBar)).getChildAt(index).performClick();
        waitFor(() -> true);
    }

    private View page(int n) {
        // Gets the fragment straight from PageAdapter by page index.
        return ((PageAdapter) ((ViewPager) main.findViewById(R.id.nsvp)).getAdapter()).getItem(n).getView();
    }

    @Test
    public void hireShowsServerCarTypesAndSendsRemark() throws Exception {
        openMain();
        tab(4);
        View hire = page(2);
        ViewPager pager = hire.findViewById(R.id.viewpager);
        // The three car types come from the server, and their names must show in server order.
        waitFor(() -> pager.getChildCount() == 3);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 3; i++) names.append(((TextView) pager.getChildAt(i).findViewById(R.id.tv_carName)).getText()).append(',');
        assertEquals("经济型5座,商务型7座,豪华型5座,", names.toString());
        // Text typed on page 1 goes to the second car type through its FormField, so the hire
        // record holds that type and remark.
        pager.setCurrentItem(1);
        ((EditText) pager.getChildAt(1).findViewById(R.id.et_remark)).setText("带儿童座椅");
        hire.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> "包车成功！".equals(toast()));
        // The record must carry uid 1, the chosen type and the remark.
        JSONObject h = server.hires().get(0);
        assertEquals("1 商务型7座 带儿童座椅", h.getString("uid") + " " + h.getString("car_type") + " " + h.getString("remark"));
    }

    @Test
    public void menuTabsListItemsReloadOnPullAndOpenPages() throws Exception {
        openMain();
        tab(8);
        ListView list = page(4).findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Row 1 is built straight from the adapter; its price text is ￥, then the price, then the
        // unit.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("顺德鱼生宴 正宗顺德风味，四至六人用 ￥368元/桌 特色", text(row, R.id.tv_title) + " "
                + text(row, R.id.tv_descript) + " " + text(row, R.id.tv_price) + " " + text(row, R.id.tv_tag));

        // After a pull the first item is a new object, so the list was reloaded, not kept.
        Object before = list.getAdapter().getItem(0);
        pull(page(4));
        assertNotSame(before, list.getAdapter().getItem(0));

        // Clicking a row opens its link with ACTION_VIEW.
        list.performItemClick(row, 1, 1);
        Intent web = started(main);
        assertEquals(Intent.ACTION_VIEW + " https://example.com/food/yusheng", web.getAction() + " " + web.getData());
    }

    @Test
    public void failedLoadsShowRetryImageAndServerError() throws Exception {
        openMain();
        // With a dead host, opening tab 4 makes both the hire page and the list page show the
        // error image.
        ApiUrls.setHost("http://localhost:1");
        tab(4);
        View hire = page(2), list = page(3);
        View hireCrash = hire.findViewById(R.id.iv_netCrashed), listCrash = list.findViewById(R.id.iv_netCrashed);
        waitFor(() -> hireCrash.getVisibility() == View.VISIBLE && listCrash.getVisibility() == View.VISIBLE);
        hire.findViewById(R.id.tv_submit).performClick(); // no car types: nothing to hire
        ApiUrls.setHost(server.getUrl());
        hireCrash.performClick();
        ViewPager pager = hire.findViewById(R.id.viewpager);
        waitFor(() -> pager.getChildCount() == 3);
        assertEquals(View.GONE, hireCrash.getVisibility());
        // The list page's image retries on touch down, not on click, and the reload gives three
        // rows.
        listCrash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ListView listView = list.findViewById(R.id.listView);
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 3);
        assertEquals(View.GONE, listCrash.getVisibility());
        // A pull against a dead host shows the image again; once the host is back, a pull hides
        // it.
        ApiUrls.setHost("http://localhost:1");
        pull(list);
        assertEquals(View.VISIBLE, listCrash.getVisibility());
        ApiUrls.setHost(server.getUrl());
        pull(list);
        assertEquals(View.GONE, listCrash.getVisibility());

        // A list fragment for menu id 99 gets no items and answers with a no-data toast.
        ItemListFragment unknown = new ItemListFragment();
        unknown.setMenuId(99);
        main.getSupportFragmentManager().beginTransaction().add(unknown, null).commitNow();
        waitFor(() -> "暂无数据".equals(toast()));
    }

    /** Pulls the list page down to refresh and waits for the answer. */
    private static void pull(View page) throws Exception {
        SwipeRefreshLayout refresh = page.findViewById(R.id.ssrl);
        // The refresh listener sits in the private field mListener and is called directly, because
        // no drag gesture is simulated. Refreshing is set first, as a real pull would do.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(refresh)).onRefresh();
        // The page clears refreshing when its load ends, and the wait watches for that.
        waitFor(() -> !refresh.isRefreshing());
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
