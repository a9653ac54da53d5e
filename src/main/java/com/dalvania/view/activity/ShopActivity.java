/*
 * Shows a paged list of shops and a keyword search over them, fed by JSON POST requests that all
 * report to one response listener. getShops fetches the plain list and getShopSearch the search;
 * each sends limit 20 and an offset, and the listener parses the data array into Shops objects and
 * hands them to setAdapter. The scroll listener asks for the next offset when the user nears the
 * end, choosing list or search by the stored query. currentPage, loading, previousTotal,
 * lastresult and query are shared by these paths, and each new search resets them before asking
 * for offset 0.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.AppConstant;
import com.dalvania.controller.constants.ServiceConstants;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.util.adapter.GestureDetectorListenerAdapter;
import com.arlib.floatingsearchview.util.adapter.OnItemTouchListenerAdapter;
import com.dalvania.listener.SearchProductListener;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Product;
import com.dalvania.model.Shops;
import com.dalvania.view.adapter.ShopAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Extends MainActivity, whose frame container and bottom tab views (ll_scanqr, iv_scan, tv_scan
 * and the rest) are used here without being declared in this class.
 */
public class ShopActivity extends MainActivity implements View.OnClickListener, FloatingSearchView.OnHomeActionClickListener, FloatingSearchView.OnQueryChangeListener {
    private Activity activity;
    public static int orderId;
    private Context context;
    private int visibleItemCount = 0, totalItemCount = 0, firstVisibleItem = 0;
    /**
     * Starts true, so no page is requested until a first downward scroll finds more items than
     * previousTotal; set back to true after each request.
     */
    private boolean loading = true;
    /**
     * currentPage is the request offset, not a page number: 0, 20, 40 and so on. previousTotal is
     * the item count seen at the last unlock, and visibleThreshold is how many rows before the end
     * the next request fires.
     */
    private int previousTotal = 0, visibleThreshold = 5, currentPage = 0;

    private FloatingSearchView floating_search_view;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    private ImageView iv_empty_state;
    private ArrayList<Shops> shopList;
    /**
     * lastresult stops scroll paging once a short page arrives; it is cleared whenever a new
     * search starts.
     */
    private boolean lastresult, doubleBackToExitPressedOnce = false;
    private LinearLayout ll_layout, search;
    private RelativeLayout rl_toolbar, rl_search;
    private ShopAdapter adapter;
    /**
     * Keyword of the last search request; while it is empty, scroll paging calls getShops instead
     * of getShopSearch.
     */
    private String query = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into the inherited frame container rather than replacing the whole content
        // view.
        getLayoutInflater().inflate(R.layout.activity_shop, frame);
        initialise();
        // The first load uses offset 0 and isAuth true; later pages of the plain list come from
        // the scroll listener with isAuth false.
        getShops(true, currentPage);
    }

    private void getShops(boolean isAuth, int page) {
        // Offline, no request is made and the no-connection image is shown; the list keeps what it
        // had.
        if (Utils.isNetworkAvailable(activity)) {
            // Set before the request, so an empty state shown later by the listener uses the
            // no-result image rather than a leftover no-connection one.
            iv_empty_state.setImageResource(R.drawable.no_result);
            Product product = new Product();
            product.setLimit(20);
            product.setOffset(page);
            // isAuth only selects which ServiceUtils POST helper sends the same request body.
            if (isAuth)
                ServiceUtils.funcJsonObjectRequestPOST(context, ServiceConstants.LIST_SHOPS, webServiceListener, JsonUtils.getJsonString(product));
            else
                ServiceUtils.funcJsonObjectRequestNewPOSTWithout(context, ServiceConstants.LIST_SHOPS, webServiceListener, JsonUtils.getJsonString(product));
        } else {
            iv_empty_state.setImageResource(R.drawable.no_connection);
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    }

    private WebServiceListener webServiceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String response) {
            try {
                // A response for offset 0, whether list or search, starts a fresh list, so a new
                // query replaces the old results instead of adding to them.
                if (currentPage == 0) {
                    shopList = new ArrayList<>();
                }
                JSONObject jsonObj = new JSONObject(response);
                Log.d("--- SHOP RESPONSE ---", response);
                // getString throws when status is missing. The catch below then shows the empty
                // state over the list as it was.
                if (jsonObj.getString(ServiceConstants.STATUS) != null && jsonObj.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                    JSONArray jsonArray = jsonObj.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each element is turned back into a JSON string and mapped to Shops
                            // with Gson; items are appended, so later pages grow the same list
                            // object.
                            shopList.add(new Gson().fromJson(jsonArray.get(i).toString(), Shops.class));
                        }
                    }
                    // a short page means there is nothing more to load
                    if (currentPage != 1 && jsonArray != null && jsonArray.length() < 10) {
                        // For example, at offset 20 a reply with 7 items sets lastresult, and the
                        // scroll listener stops asking for more.
                        lastresult = true;
                    }
                }
                // When status is not success nothing is appended: at offset 0 the fresh empty list
                // leads to the empty state, at a later offset the earlier items are shown again.
                if (shopList != null && shopList.size() > 0) {
                    setAdapter(shopList);
                } else {
                    iv_empty_state.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                iv_empty_state.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onServiceError(VolleyError error) {
            // Network errors only show the empty-state image; the list and paging fields stay as
            // they were, with loading still true.
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    };

    private void initialise() {
        // The network and dialog helpers are given this instance.
        activity = this;
        context = this;

        iv_empty_state = (ImageView) findViewById(R.id.iv_empty_state);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(AppConstant.Title.STORES);

        search = (LinearLayout) findViewById(R.id.search);
        ll_layout = (LinearLayout) findViewById(R.id.ll_layout);

        rl_toolbar = (RelativeLayout) findViewById(R.id.rl_toolbar);
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);

        floating_search_view = (FloatingSearchView) findViewById(R.id.floating_search_view);
        floating_search_view.setSearchHint("Search stores...");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Kept in a field because the scroll listener reads the item count and the first visible
        // position from it.
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
        recyclerView.addOnScrollListener(scrollListener);

        fab.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        // These bottom tab views are inherited from MainActivity; ll_products is registered but
        // onClick has no case for it, so a tap there does nothing.
        ll_scanqr.setOnClickListener(this);
        ll_products.setOnClickListener(this);
        ll_orders.setOnClickListener(this);
        ll_wish.setOnClickListener(this);
        ll_more.setOnClickListener(this);
        search.setOnClickListener(this);
        floating_search_view.setOnHomeActionClickListener(this);
        floating_search_view.setOnQueryChangeListener(this);

        Utils.setFloatingSearchViewTheme(floating_search_view);

        setBottomTab();

        // hide the keyboard as soon as the list is scrolled
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetectorListenerAdapter() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Utils.hideSoftKeyboard(activity, ll_layout);
                // Returning false leaves the gesture unconsumed, so the list still scrolls.
                return false;
            }
        });

        recyclerView.addOnItemTouchListener(new OnItemTouchListenerAdapter() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                // Only feeds the detector; returning false lets the RecyclerView and its items
                // handle the touch as usual.
                return false;
            }
        });
    }

    /**
     * Marks the products tab as current by tinting its icon and label with the primary colour and
     * greying the other four tabs.
     */
    private void setBottomTab() {
        iv_scan.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_scan.setTextColor(getResources().getColor(R.color.grey_800));

        iv_product.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        tv_product.setTextColor(getResources().getColor(R.color.colorPrimary));

        iv_order.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_order.setTextColor(getResources().getColor(R.color.grey_800));

        iv_wish.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_wish.setTextColor(getResources().getColor(R.color.grey_800));

        iv_more.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_more.setTextColor(getResources().getColor(R.color.grey_800));
    }

    /**
     * Offset 0 installs a new adapter; a later page is appended to the list the adapter holds, so
     * the list keeps its scroll position.
     */
    private void setAdapter(ArrayList<Shops> shopList) {
        recyclerView.setVisibility(View.VISIBLE);
        iv_empty_state.setVisibility(View.GONE);
        if (currentPage == 0) {
            adapter = new ShopAdapter(activity, context, shopList, productListener);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) { //check for scroll down
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                if (loading) {
                    // Unlocks paging once the item count has grown past the total seen at the last
                    // unlock. If a page adds no items, the count never grows and no further page
                    // is requested until a search resets previousTotal.
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }

                // With 40 items and 8 on screen, the next page is requested once the first visible
                // position reaches 27, because 40 - 8 = 32 <= 27 + 5.
                // Offline, nothing changes and the next scroll tries again.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && !lastresult && Utils.isNetworkAvailable(activity)) {
                    // Steps by the request limit of 20; while searching, pages the search.
                    currentPage = (currentPage + 20);
                    if (query.isEmpty())
                        getShops(false, currentPage);
                    else
                        getShopSearch(currentPage, query);
                    // Locks further requests until a response grows the item count.
                    loading = true;
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                startActivity(new Intent(context, ScanQRActivity.class));
                break;
            case R.id.iv_back:
                // The back icon leads to the same navigation as the system back key.
                onBackPressed();
                break;
            case R.id.ll_scanqr:
                startActivity(new Intent(context, ScanQRActivity.class));
                break;
            case R.id.ll_orders:
                startActivity(new Intent(context, OrderActivity.class));
                break;
            case R.id.ll_wish:
                startActivity(new Intent(context, WishActivity.class));
                break;
            case R.id.ll_more:
                startActivity(new Intent(context, MoreActivity.class));
                break;
            case R.id.search:
                // Opens the search bar; the search view's home action closes it again through
                // onHomeClicked.
                toggleSearch(1);
                break;
        }
    }

    // 0 closes the search bar and reloads the full list, 1 opens it
    private void toggleSearch(int searchState) {
        switch (searchState) {
            case 0:
                rl_search.setVisibility(View.GONE);
                rl_toolbar.setVisibility(View.VISIBLE);
                floating_search_view.clearQuery();
                // Paging state is reset before the reload so the offset-0 response starts a fresh
                // list and scroll paging can run again.
                currentPage = 0;
                previousTotal = 0;
                loading = true;
                lastresult = false;
                // The empty keyword also clears the stored query, so later pages come from
                // getShops.
                getShopSearch(0, "");
                break;
            case 1:
                rl_search.setVisibility(View.VISIBLE);
                rl_toolbar.setVisibility(View.GONE);
                floating_search_view.setSearchFocused(true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen: it opens ScanQRActivity and finishes this
        // one.
        startActivity(new Intent(activity, ScanQRActivity.class));
        finish();
    }

    @Override
    public void onHomeClicked() {
        toggleSearch(0);
    }

    @Override
    public void onSearchTextChanged(String oldQuery, String newQuery) {
        // Runs on each text change, so every keystroke resets paging and sends a new offset-0
        // search whose response replaces the list.
        currentPage = 0;
        previousTotal = 0;
        loading = true;
        lastresult = false;
        getShopSearch(0, newQuery);
    }

    /**
     * The request body carries the keyword and, like getShops, offset and limit. It is sent
     * without authentication. The query is kept for the next pages.
     */
    private void getShopSearch(int offset, String query) {
        this.query = query;
        if (Utils.isNetworkAvailable(activity)) {
            iv_empty_state.setImageResource(R.drawable.no_result);
            Product product = new Product();
            product.setKeyword(query);
            product.setLimit(20);
            product.setOffset(offset);
            ServiceUtils.funcJsonObjectRequestNewPOSTWithout(context, ServiceConstants.SEARCH_SHOPS, webServiceListener, JsonUtils.getJsonString(product));
        } else {
            iv_empty_state.setImageResource(R.drawable.no_connection);
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passed to ShopAdapter; when the adapter fires onListened, the search bar closes and the list
     * is reloaded with an empty keyword.
     */
    private SearchProductListener productListener = new SearchProductListener() {
        @Override
        public void onListened() {
            toggleSearch(0);
        }
    };
}
