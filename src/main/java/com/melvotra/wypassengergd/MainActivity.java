/*
 * Builds the passenger home screen: a left sliding menu, a horizontal title bar, and a ViewPager
 * with three fixed ride pages plus one list page for each menu entry the server returns. loadData
 * runs two requests. The menu request runs only until it succeeds and adds title views and
 * fragments at runtime. The passenger-info request runs on every call; it fills in the balance and
 * name and puts a running order back on the matching ride fragment. The title bar, the pager and
 * the underline view stay in step through the fragments list, where a fragment's index is its page
 * number.
 */
package com.melvotra.wypassengergd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.melvotra.wypassengergd.common.ErrorHandler;
import com.melvotra.wypassengergd.common.HttpClient;
import com.melvotra.wypassengergd.common.JsonCallback;
import com.melvotra.wypassengergd.callback.ResultCallback;
import com.melvotra.wypassengergd.fragment.CarpoolFragment;
import com.melvotra.wypassengergd.fragment.HireFragment;
import com.melvotra.wypassengergd.fragment.InCityFragment;
import com.melvotra.wypassengergd.fragment.ItemListFragment;
import com.melvotra.wypassengergd.model.IdNamePair;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.DensityUtil;
import com.melvotra.wypassengergd.nav.DialogFactory;
import com.melvotra.wypassengergd.nav.IntentHelper;
import com.melvotra.wypassengergd.nav.PhoneLoader;
import com.melvotra.wypassengergd.nav.PrefsHelper;
import com.melvotra.wypassengergd.nav.UpdateChecker;
import com.melvotra.wypassengergd.network.ApiRequest;
import com.melvotra.wypassengergd.network.ResponseCallback;
import com.melvotra.wypassengergd.recycle.PageAdapter;
import com.melvotra.wypassengergd.view.SlidingUnderineView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.github.promeg.pinyinhelper.Pinyin;
import com.github.promeg.tinypinyin.lexicons.android.cncity.CnCityDict;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private HorizontalScrollView selectBarScroll;
    private ViewPager viewPager;
    private PageAdapter pagerAdapter;
    /**
     * A fragment's index here is its pager page; the three fixed fragments come first and menu
     * pages are appended after them, so the fixed page numbers never change.
     */
    private ArrayList<Fragment> fragments;
    private TextView cashText;
    private TextView userNameText;
    private SlidingMenu slidingMenu;
    /**
     * Kept as fields so that restored orders and the back key can reach these two fragments
     * directly, rather than looking them up through the adapter.
     */
    private CarpoolFragment intercityFragment;
    private InCityFragment cityRideFragment;
    private SlidingUnderineView underlineView;
    private LinearLayout selectBar;
    private View netCrashView;
    private AlertDialog loadingDialog;
    private AlertDialog serviceDialog;
    /**
     * Null means the menu has not been loaded yet. A non-null list, even an empty one, stops
     * loadData from requesting the menu again.
     */
    private ArrayList<IdNamePair> menuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UpdateChecker.checkUpdate(this);
        Pinyin.init(Pinyin.newConfig().with(CnCityDict.getInstance()));
        DisplayMetrics size = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(size);
        loadingDialog = new DialogFactory().createLoadingDialog(this, null);
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMenu(R.layout.sliding_layout);
        slidingMenu.setMode(1);
        slidingMenu.setTouchModeAbove(2);
        // The menu leaves one fifth of the screen width uncovered; on a 1080-pixel-wide display
        // that is 216 pixels, and integer division drops any remainder.
        slidingMenu.setBehindOffset(size.widthPixels / 5);
        slidingMenu.attachToActivity(this, 1);
        slidingMenu.setOffsetFadeDegree(0.7f);
        slidingMenu.setFadeEnabled(false);
        cashText = (TextView) findViewById(R.id.tv_cash);
        userNameText = (TextView) findViewById(R.id.tv_usn);
        netCrashView = findViewById(R.id.iv_netCrashed);
        viewPager = (ViewPager) findViewById(R.id.nsvp);
        selectBarScroll = (HorizontalScrollView) findViewById(R.id.hsv);
        findViewById(R.id.ll_itinary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.startActivity(MainActivity.this, ItinaryActivity.class);
            }
        });
        findViewById(R.id.ll_serverPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog is built on the first tap and then reused, so its button
                // callback is created only once.
                if (serviceDialog == null) {
                    serviceDialog = new DialogFactory().createConfirmDialog(MainActivity.this, "即将拨打客服电话\n继续吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Every callback of the phone lookup dismisses the loading dialog
                            // before it reports an error or starts the call, so the dialog cannot
                            // be left showing.
                            loadingDialog.show();
                            PhoneLoader.fetchPhone(MainActivity.this, new ResultCallback() {
                                @Override
                                public void onFailure() {
                                    loadingDialog.dismiss();
                                    ErrorHandler.showNetworkError(MainActivity.this);
                                }

                                @Override
                                public void onError(int statusCode) {
                                    loadingDialog.dismiss();
                                    ErrorHandler.showError(MainActivity.this, statusCode);
                                }

                                @Override
                                public void onSuccess(String phone) {
                                    loadingDialog.dismiss();
                                    IntentHelper.callPhone(MainActivity.this, phone);
                                }
                            });
                        }
                    }, null);
                }
                serviceDialog.show();
            }
        });
        selectBar = (LinearLayout) findViewById(R.id.ll_selectBar);
        // Titles sit at even indexes, separators in between
        for (int i = 0; i < selectBar.getChildCount(); i += 2) {
            // Child index i maps to page i / 2; for example, tapping child 4 selects page 2.
            final int finalI = i;
            selectBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(finalI / 2);
                }
            });
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each even child is a LinearLayout whose first child is the title TextView. Only
                // the title at position * 2 gets the primary colour; every other title is greyed.
                for (int i = 0; i < selectBar.getChildCount(); i += 2) {
                    if (i != position * 2)
                        ((TextView) ((LinearLayout) selectBar.getChildAt(i)).getChildAt(0)).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.lightGray));
                    else
                        ((TextView) ((LinearLayout) selectBar.getChildAt(i)).getChildAt(0)).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimary));
                }
                // The width per child is worked out by integer division before multiplying. With a
                // width of 600 and 5 children that is 120; selecting page 2 scrolls to 120 * 2
                // minus 50dp, and page 0 gives a negative x.
                selectBarScroll.smoothScrollTo(selectBar.getWidth() / selectBar.getChildCount() * ((position - 1) * 2) - DensityUtil.dpToPx(MainActivity.this, 50.0F), 0);
                // underlineView is assigned only further down in onCreate, so this callback
                // depends on no page being selected before that assignment.
                underlineView.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The order of adds fixes the pages: carpool is 0, in-city is 1 and hire is 2. The restore
        // code in loadData relies on page 1 being the in-city fragment.
        fragments = new ArrayList<>();
        fragments.add(intercityFragment = new CarpoolFragment());
        fragments.add(cityRideFragment = new InCityFragment());
        fragments.add(new HireFragment());
        pagerAdapter = new PageAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        underlineView = (SlidingUnderineView) findViewById(R.id.suv);
        // The first setup covers only the three fixed pages; loadData calls setup again with the
        // current item once the menu pages exist.
        underlineView.setup(0, fragments.size(), ContextCompat.getColor(this, R.color.colorPrimary), Integer.MAX_VALUE, selectBar, DensityUtil.dpToPx(this, 2.0F));
        findViewById(R.id.iv_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.toggle();
            }
        });
        findViewById(R.id.ll_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        // Shown before the first load; it is dismissed by whichever callback of either request
        // runs first.
        loadingDialog.show();
        // Tapping the network-error image retries both requests; the menu request is skipped if
        // the menu has already loaded.
        netCrashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.show();
                loadData();
            }
        });
        loadData();
    }

    /**
     * Starts the optional menu request and the passenger-info request in parallel. A failure or
     * error in either one hides the loading dialog and shows the network-error view, but only the
     * passenger-info success hides that view again.
     */
    public void loadData() {
        // The menu is requested only while menuItems is null, so repeated calls from settings or
        // from a retry do not add duplicate pages.
        if (menuItems == null) {
            new HttpClient().request(this, ApiUrls.menuUrl(), "GET", null, new JsonCallback() {
                @Override
                public void onFailure() {
                    loadingDialog.dismiss();
                    netCrashView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(int statusCode) {
                    loadingDialog.dismiss();
                    netCrashView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("result")) {
                            JSONArray array = response.getJSONArray("data");
                            menuItems = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // Each entry must carry a numeric mid and a name; a missing key
                                // throws JSONException, which the catch below handles by resetting
                                // the menu.
                                IdNamePair item = new IdNamePair(object.getLong("mid"), object.getString("name"));
                                menuItems.add(item);
                            }
                            // Dynamic pages follow the fixed ones
                            final int offset = fragments.size();
                            // Each entry adds a separator and then a title, which keeps titles at
                            // even child indexes. Three fixed titles and two separators fill
                            // children 0 to 4, so the first menu title lands at child 6 and
                            // matches page 3, which is 6 / 2.
                            for (int i = 0; i < menuItems.size(); i++) {
                                selectBar.addView(View.inflate(MainActivity.this, R.layout.vertical_split_line_layout, null));
                                View view = View.inflate(MainActivity.this, R.layout.horizontal_select_bar_title, null);
                                final int finalI = i;
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // offset is the fragment count taken before any menu page
                                        // was added, so entry i opens page offset + i; with three
                                        // fixed pages, entry 0 opens page 3.
                                        viewPager.setCurrentItem(offset + finalI);
                                    }
                                });
                                ((TextView) view.findViewById(R.id.tv_title)).setText(menuItems.get(i).getName());
                                selectBar.addView(view);
                                ItemListFragment fragment = new ItemListFragment();
                                fragment.setMenuId(menuItems.get(i).getId());
                                fragments.add(fragment);
                            }
                            // The adapter shares the fragments list, so it only needs to be told
                            // the count has changed.
                            pagerAdapter.notifyDataSetChanged();
                        } else menuItems = new ArrayList<>();
                        // Re-runs setup with the page now showing and the new page count, so the
                        // underline width and position match the longer title bar.
                        underlineView.setup(viewPager.getCurrentItem(), fragments.size(), ContextCompat.getColor(MainActivity.this, R.color.colorPrimary), Integer.MAX_VALUE, selectBar, DensityUtil.dpToPx(MainActivity.this, 2.0F));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Resetting to null lets the next loadData request the menu again. Title
                        // views and fragments added before the exception stay in place, so a retry
                        // would add them a second time.
                        menuItems = null;
                    }
                }
            });
        }
        // The user id is sent both as a query parameter and as part of the URL built by ApiUrls.
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", PrefsHelper.getUid(this));
        new ApiRequest().request(this, ApiUrls.passengerInfoUrl(params.get("userid")), "GET", params, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                loadingDialog.dismiss();
                netCrashView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int statusCode) {
                loadingDialog.dismiss();
                netCrashView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(JSONObject response) {
                netCrashView.setVisibility(View.GONE);
                loadingDialog.dismiss();
                try {
                    JSONObject object = response.getJSONObject("data");
                    // money is read as an integer in hundredths. For example, 1250 becomes 12.50
                    // and is shown as 12.5, while 1200 is shown as 12 because stripTrailingZeros
                    // and toPlainString drop the zeros without using an exponent.
                    cashText.setText("￥" + BigDecimal.valueOf(object.getLong("money"), 2).stripTrailingZeros().toPlainString());
                    userNameText.setText(object.getString("name"));
                    // Restore the state of a running order
                    switch (object.getString("status")) {
                        // The two placed statuses are handled alike: the fragment is set to state
                        // 2 and the route is drawn from the order's stored coordinates.
                        case "已指派司机":
                        case "已下单":
                            switch (object.getString("type")) {
                                case "市内约车":
                                    // Only the in-city order switches the pager; for a carpool
                                    // order the current page is not changed here.
                                    viewPager.setCurrentItem(1);
                                    cityRideFragment.setState(2);
                                    cityRideFragment.drawRoute(new LatLng(object.getDouble("from_lat"), object.getDouble("from_lng")),
                                            new LatLng(object.getDouble("to_lat"), object.getDouble("to_lng")), true, false);
                                    break;
                                case "城际拼车":
                                    intercityFragment.setState(2);
                                    intercityFragment.drawRoute(new LatLng(object.getDouble("from_lat"), object.getDouble("from_lng")),
                                            new LatLng(object.getDouble("to_lat"), object.getDouble("to_lng")), true, false);
                                    break;
                            }
                            break;
                        // Once the driver has accepted the order, only the state is set to 3; no
                        // route is drawn from this branch.
                        case "司机已接受订单":
                            switch (object.getString("type")) {
                                case "市内约车":
                                    viewPager.setCurrentItem(1);
                                    cityRideFragment.setState(3);
                                    break;
                                case "城际拼车":
                                    intercityFragment.setState(3);
                                    break;
                            }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back key first closes the open menu, then returns either fragment from state 1 to
        // state 0, and only after that falls back to the default back action.
        if (slidingMenu.isMenuShowing())
            slidingMenu.showContent();
        else if (intercityFragment.getState() == 1)
            intercityFragment.setState(0);
        else if (cityRideFragment.getState() == 1)
            cityRideFragment.setState(0);
        else super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes only from the settings screen. RESULT_OK reloads the data,
        // RESULT_FIRST_USER replaces this screen with the login screen, and any other result is
        // ignored.
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case RESULT_OK:
                        loadData();
                        break;
                    case RESULT_FIRST_USER:
                        IntentHelper.startActivityAndFinish(this, LoginActivity.class);
                        break;
                }
        }
    }
}
