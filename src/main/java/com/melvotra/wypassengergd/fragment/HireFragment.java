/*
 * Shows the available car types in a paged carousel and submits a hire request for the car on
 * screen. The view is inflated once and then kept, so the chain of initViews, then setListeners,
 * then loadCarTypes runs only on the first onCreateView. The type list is fetched as JSON. Each
 * entry becomes a FormField in items, and the same list is handed to CarPagerAdapter, so the
 * pager's current index also indexes items. Network failures show crashImage, which is a
 * tap-to-retry button. A successful list fills the pager. The submit button posts the current
 * entry with the user id and shows the server's verdict as a toast.
 */
package com.melvotra.wypassengergd.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvotra.wypassengergd.R;
import com.melvotra.wypassengergd.common.ErrorHandler;
import com.melvotra.wypassengergd.common.HttpClient;
import com.melvotra.wypassengergd.common.JsonCallback;
import com.melvotra.wypassengergd.common.ToastUtil;
import com.melvotra.wypassengergd.transformer.ScalePageTransformer;
import com.melvotra.wypassengergd.model.FormField;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.DialogFactory;
import com.melvotra.wypassengergd.nav.EditTextUtil;
import com.melvotra.wypassengergd.nav.PrefsHelper;
import com.melvotra.wypassengergd.network.ApiRequest;
import com.melvotra.wypassengergd.network.ResponseCallback;
import com.melvotra.wypassengergd.recycle.CarPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HireFragment extends Fragment {
    /**
     * Inflated once and kept across onCreateView calls, so the fragment's listeners and state
     * persist while the view is recreated.
     */
    private View rootView;
    private ViewPager viewPager;
    /**
     * Parsed car types in pager order. Submit reads from it using the pager's current index.
     */
    private List<FormField> items;
    private CarPagerAdapter adapter;
    private AlertDialog loadingDialog;
    /**
     * Hidden on retry and shown on any failed load. A tap on it reloads the list.
     */
    private ImageView crashImage;

    /**
     * Fetches the car types and only then configures the pager. Before the first success the pager
     * has no adapter, so nothing can be selected.
     */
    private void loadCarTypes() {
        loadingDialog.show();
        new HttpClient().request(getContext(), ApiUrls.carInfoUrl(), "GET", null, new JsonCallback() {
            @Override
            public void onFailure() {
                loadingDialog.dismiss();
                // On a transport failure or a bad status, the retry image is the only way to load
                // the list again.
                crashImage.setVisibility(View.VISIBLE);
                ErrorHandler.showNetworkError(getContext());
            }

            @Override
            public void onError(int statusCode) {
                loadingDialog.dismiss();
                crashImage.setVisibility(View.VISIBLE);
                ErrorHandler.showError(getContext(), statusCode);
            }

            @Override
            public void onSuccess(JSONObject response) {
                loadingDialog.dismiss();
                try {
                    // A missing data, id, name or icon key raises JSONException. The stack trace
                    // is printed and the pager stays unconfigured.
                    JSONArray array = response.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String id = object.getString("id");
                        String hint = object.getString("name");
                        String icon = object.getString("icon");
                        FormField field = new FormField(id, hint, icon);
                        items.add(field);
                    }
                    // Three offscreen pages stay attached on each side, so the scale transform can
                    // resize neighbouring pages that are already laid out.
                    viewPager.setOffscreenPageLimit(3);
                    viewPager.setPageTransformer(true, new ScalePageTransformer());
                    viewPager.setPageMargin(40);
                    // A new adapter is built on every successful load, and items are handed over
                    // after it is attached.
                    adapter = new CarPagerAdapter(getActivity());
                    viewPager.setAdapter(adapter);
                    adapter.setItems(items);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must run after rootView is assigned, because setListeners reads rootView. The loading dialog
     * and the list are created here, before the first load that uses them.
     */
    public void initViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // A null hint keeps the layout's default loading text.
        loadingDialog = new DialogFactory().createLoadingDialog(getContext(), null);
        items = new ArrayList<>();
        setListeners();
    }

    public void setListeners() {
        crashImage = (ImageView) rootView.findViewById(R.id.iv_netCrashed);
        crashImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image is hidden before the reload, and each failure callback makes it
                // visible again.
                crashImage.setVisibility(View.GONE);
                loadCarTypes();
            }
        });
        // touches on the container outside the pager still scroll the pager
        rootView.findViewById(R.id.page_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return viewPager.dispatchTouchEvent(event);
            }
        });
        rootView.findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // no car types were loaded, so there is nothing to hire
                if (items.isEmpty()) return;
                loadingDialog.show();
                // The pager index equals the position in items because the adapter was given this
                // list.
                FormField currentItem = items.get(viewPager.getCurrentItem());
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("car_type", currentItem.getHint());
                requestParams.put("number", "" + currentItem.getType());
                // The trimmed text of the page's input becomes the remark. The returned value is
                // never null.
                requestParams.put("remark", EditTextUtil.getText(currentItem.getInputView()));
                HashMap<String, String> signParams = new HashMap<>();
                // The user id goes both into the signed parameters and into the URL.
                signParams.put("userid", PrefsHelper.getUid(getContext()));
                new ApiRequest().request(getContext(), ApiUrls.rentalUrl(signParams.get("userid")), "POST", signParams, requestParams, new ResponseCallback() {
                    @Override
                    public void onFailure() {
                        loadingDialog.dismiss();
                        ErrorHandler.showNetworkError(getContext());
                    }

                    @Override
                    public void onError(int statusCode) {
                        loadingDialog.dismiss();
                        ErrorHandler.showError(getContext(), statusCode);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        loadingDialog.dismiss();
                        try {
                            // A true result shows a success toast. Otherwise the server's
                            // ErrorInfo is appended to a failure toast. A missing key throws, and
                            // nothing is shown.
                            if (response.getBoolean("result")) {
                                ToastUtil.show(getContext(), "包车成功！");
                            } else {
                                ToastUtil.show(getContext(), "包车失败，" + response.getString("ErrorInfo"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        // The first load starts as soon as the listeners are in place.
        loadCarTypes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a later onCreateView the cached view comes back without a reload.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.hire_fragment, container, false);
            initViews(rootView);
        }
        return rootView;
    }
}
