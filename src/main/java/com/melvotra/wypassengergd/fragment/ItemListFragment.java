/*
 * Shows a pull-to-refresh list of entries for one menu id and opens an entry's url in a web page
 * when it is tapped. loadData runs the single request path. Its flag says whether a blocking
 * loading dialog is used (first load, or a retry from the error image) or the pull-refresh
 * indicator is already spinning. Each success replaces the items list completely and either
 * creates the adapter or hands the new list to it. Every failure shows crashImage, and touching it
 * retries. setMenuId has to be called before the view is first created, because the first load
 * fires inside onCreateView.
 */
package com.melvotra.wypassengergd.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvotra.wypassengergd.R;
import com.melvotra.wypassengergd.model.UserInfo;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.DialogFactory;
import com.melvotra.wypassengergd.nav.IntentHelper;
import com.melvotra.wypassengergd.nav.ResponseParser;
import com.melvotra.wypassengergd.network.ApiRequest;
import com.melvotra.wypassengergd.network.ResponseCallback;
import com.melvotra.wypassengergd.recycle.ItemListAdapter;
import com.github.nuptboyzhb.lib.SuperSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListFragment extends Fragment {

    private View rootView;
    private SuperSwipeRefreshLayout refreshLayout;
    private ListView listView;
    private ArrayList<UserInfo> items;
    private ItemListAdapter adapter;
    /**
     * Stays 0 unless setMenuId is called. It is sent both as the mid parameter and to build the
     * URL.
     */
    private long menuId;
    private ImageView crashImage;
    private AlertDialog loadingDialog;

    /**
     * When showLoading is true the modal dialog is used. When it is false the caller is a pull
     * refresh, and every outcome has to stop the refresh spinner instead.
     */
    private void loadData(final boolean showLoading) {

        if (showLoading) {
            // The dialog is created lazily on the first blocking load and reused afterwards.
            if (loadingDialog == null) {
                loadingDialog = new DialogFactory().createLoadingDialog(getContext(), null);
            }
            loadingDialog.show();
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("mid", "" + menuId);
        new ApiRequest().request(getContext(), ApiUrls.listUrl(menuId), "GET", params, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                // Each callback closes whichever indicator was started, so neither the dialog nor
                // the spinner is left running.
                if (showLoading) {
                    loadingDialog.dismiss();
                } else {
                    refreshLayout.setRefreshing(false);
                }
                // Unlike HireFragment, no error toast is shown here. The retry image is the only
                // signal.
                crashImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int statusCode) {
                if (showLoading) {
                    loadingDialog.dismiss();
                } else {
                    refreshLayout.setRefreshing(false);
                }
                crashImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (showLoading) {
                    loadingDialog.dismiss();
                } else {
                    refreshLayout.setRefreshing(false);
                }
                // The error image is hidden even when the result turns out to be a failure,
                // because ResponseParser has already reported that failure as a toast.
                crashImage.setVisibility(View.GONE);
                try {
                    JSONArray array = ResponseParser.getArray(getContext(), response);
                    // a failed result has already been reported and carries no data
                    if (array == null) {
                        return;
                    }
                    // A fresh list replaces the old one, so a refresh never appends duplicates.
                    // The click listener also reads this field, so taps use the latest data.
                    items = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        UserInfo item = new UserInfo();
                        item.setDescription(object.getString("descript"));
                        item.setPicUrl(object.getString("picurl"));
                        item.setPrice(object.getString("price"));
                        item.setTag(object.getString("tag"));
                        item.setTitle(object.getString("title"));
                        item.setUrl(object.getString("url"));
                        item.setUnit(object.getString("unit"));
                        items.add(item);
                    }
                    // The adapter and the ListView binding are created once. Later loads only swap
                    // in the new list.
                    if (adapter == null) {
                        adapter = new ItemListAdapter(getContext(), items);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.setItems(items);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Call before the fragment's view is created, or the first load uses menu id 0.
     */
    public void setMenuId(long id) {
        menuId = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so this whole setup, including the first load, runs once per
        // fragment instance.
        if (rootView == null) {
            rootView = View.inflate(getContext(), R.layout.fragment_listview, null);
            refreshLayout = (SuperSwipeRefreshLayout) rootView.findViewById(R.id.ssrl);
            listView = (ListView) rootView.findViewById(R.id.listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Opens the tapped entry's url with its title as the page caption. It indexes
                    // the current items list by the row position.
                    IntentHelper.openWebPage(getContext(), items.get(position).getUrl(), items.get(position).getTitle());
                }
            });
            crashImage = (ImageView) rootView.findViewById(R.id.iv_netCrashed);
            // Any touch event, not only a complete tap, hides the image and starts a blocking
            // reload. Returning true consumes the event.
            crashImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    crashImage.setVisibility(View.GONE);
                    loadData(true);
                    return true;
                }
            });
            // The first load blocks with the dialog. The refresh listeners are registered after it
            // starts.
            loadData(true);

            refreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull refresh reloads without the dialog, relying on the layout's own
                    // spinner.
                    loadData(false);
                }

                @Override
                public void onPullEnable(boolean triggerAble) {
                }

                @Override
                public void onPullDistance(int progress) {
                }
            });

            refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Load-more is cancelled at once. The list never pages, and a refresh replaces
                    // the whole list.
                    refreshLayout.setLoadMore(false);
                }

                @Override
                public void onPushEnable(boolean triggerAble) {
                }

                @Override
                public void onPushDistance(int progress) {
                }
            });
        }
        return rootView;
    }
}
