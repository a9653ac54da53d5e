/*
 * Lists a shop's products in a paged RecyclerView and can switch to a keyword search on the same
 * screen. onCreate reads the shop, category, subcategory, entry mode and product id from intent
 * extras, builds the views and asks for the first 20 products. Plain-list and search requests both
 * send a Product object as JSON and share one WebServiceListener. CALL_API records the kind of the
 * latest request, and the listener uses it to choose the parser. The scroll listener, the search
 * callbacks and toggleSearch all move the shared paging fields currentPage, previousTotal, loading
 * and lastresult.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.AppConstant;
import com.dalvania.controller.constants.ServiceConstants;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.util.adapter.GestureDetectorListenerAdapter;
import com.arlib.floatingsearchview.util.adapter.OnItemTouchListenerAdapter;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Product;
import com.dalvania.view.adapter.ProductAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProductActivity extends Activity implements View.OnClickListener, FloatingSearchView.OnHomeActionClickListener, FloatingSearchView.OnQueryChangeListener, FloatingSearchView.OnClearSearchActionListener {
    /**
     * Request kinds stored in CALL_API. They are only compared with each other, and CALL_API
     * starts at 0 before any request is sent.
     */
    private final int PRODUCTS = 2;
    private final int SEARCH_PRODUCTS = 3;
    public static Product prod;
    public static int orderId;
    private Context context;
    private Activity activity;
    private RecyclerView recyclerView;
    private ImageView iv_empty_state;
    private ProductAdapter adapter;
    private ArrayList<Product> productList;
    private RelativeLayout rl_search;
    private RelativeLayout rl_toolbar;
    private FloatingSearchView floating_search_view;
    private LinearLayout search;
    private String from;
    /**
     * visibleItemCount, totalItemCount and firstVisibleItem are refreshed on each downward scroll
     * and only read inside that callback.
     */
    private int CALL_API = 0, visibleItemCount = 0, totalItemCount = 0, firstVisibleItem = 0;
    /**
     * loading stays true from sending a page request until the list has grown past previousTotal.
     * lastresult stops paging once a later page returns fewer than 20 items.
     */
    private boolean lastresult, loading = true;
    /**
     * currentPage is an item offset, not a page number. It moves in steps of 20 to match the limit
     * sent with each request. visibleThreshold is how close to the end, in items, a scroll must
     * come before the next page is requested.
     */
    private int previousTotal = 0, visibleThreshold = 5, currentPage = 0;
    private String shopId, categoryId, subCategoryId, mProductId;
    /**
     * Keyword of the latest search. It is handed to each new adapter and reused for later search
     * pages, and starts empty.
     */
    private String query = "";
    private LinearLayoutManager mLayoutManager;
    private LinearLayout ll_layout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        getIntentData();
        initialise();
        getProducts(true, currentPage);
    }

    private void getIntentData() {
        // These defaults survive only when the intent has no extras. With extras, each field takes
        // what the intent holds, and getString gives null for a missing key. param3 decides in
        // initialise whether the screen opens in search mode.
        mProductId = "";
        shopId = "0";
        try {
            if (getIntent().getExtras() != null) {
                shopId = getIntent().getExtras().getString("param");
                categoryId = getIntent().getExtras().getString("param1");
                subCategoryId = getIntent().getExtras().getString("param2");
                from = getIntent().getExtras().getString("param3");
                mProductId = getIntent().getExtras().getString("param4");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * header chooses the request helper. The first load from onCreate passes true and uses the
     * WithAuth POST, while paging and reloads pass false and use the other helper. Both post to
     * the same list endpoint for 20 items starting at offset.
     */
    private void getProducts(boolean header, int offset) {
        if (Utils.isNetworkAvailable(activity)) {
            // CALL_API is set before sending, so the reply is parsed as a plain list even if a
            // search went out earlier.
            CALL_API = PRODUCTS;
            iv_empty_state.setImageResource(R.drawable.no_result);
            String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
            Product product = new Product();
            // Precondition: shopId must be an integer string. parseInt throws otherwise, and
            // nothing here catches it.
            product.setShop_id(Integer.parseInt(shopId));
            product.setOffset(offset);
            product.setCustomer_id(personId);
            product.setCat_id(categoryId);
            product.setLimit(20);

            if(header)
                ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.PRODUCT_LIST, webServiceListener, JsonUtils.getJsonString(product));
            else
                ServiceUtils.funcJsonObjectRequestNewPOSTWithout(context, ServiceConstants.PRODUCT_LIST, webServiceListener, JsonUtils.getJsonString(product));

        } else {
            // Offline, no request is sent and no paging field changes. Only the no-connection
            // image is shown.
            iv_empty_state.setImageResource(R.drawable.no_connection);
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Replies are routed by CALL_API as it stands when they arrive, so the most recently sent kind
     * of request decides the parser.
     */
    private WebServiceListener webServiceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String result) {
            switch (CALL_API) {
                case PRODUCTS:
                    productsResponse(result);
                    break;
                case SEARCH_PRODUCTS:
                    productsSearchResponse(result);
                    break;
            }
        }

        @Override
        public void onServiceError(VolleyError error) {
            // A failed request shows the empty state only on the first page. A failed later page
            // leaves the current list visible and is asked for again on the next scroll.
            if (currentPage == 0)
                iv_empty_state.setVisibility(View.VISIBLE);
            else {
                // Example: a request for offset 40 fails, currentPage drops back to 20 and loading
                // clears, so the next qualifying scroll adds 20 and asks for offset 40 again.
                currentPage = currentPage - 20;
                loading = false;
            }
        }
    };

    /**
     * Starts a new list at offset 0 and otherwise appends to the existing one, turning each
     * element of the data array into a Product with Gson. A status other than success adds nothing
     * but still reaches the display step. A missing key makes getString throw JSONException, which
     * the catch only prints.
     */
    private void productsResponse(String result) {
        try {
            if (currentPage == 0) {
                productList = new ArrayList<Product>();
            }
            JSONObject jsonObject = new JSONObject(result);
            Log.d("--- ORDER RESPONSE ---", result);
            if (jsonObject.getString(ServiceConstants.STATUS) != null && jsonObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");

                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        productList.add(new Gson().fromJson(jsonArray.get(i).toString(), Product.class));
                    }
                }

                // The end is marked only for later pages. For example, the page at offset 40
                // returning 7 items sets lastresult and scrolling stops asking, while a first page
                // of 7 leaves it false.
                if (currentPage != 0) {
                    if (jsonArray != null) {
                        if (jsonArray.length() < 20) {
                            lastresult = true;
                        }
                    }
                }
            }
            // An empty later page changes nothing on screen. Only offset 0 brings up the empty
            // image.
            if (productList != null && productList.size() > 0) {
                setAdapter(productList);
            } else {
                if (currentPage == 0) {
                    iv_empty_state.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses exactly as productsResponse does. The one difference is that an empty first page also
     * hides the RecyclerView, so an earlier list cannot show behind the empty image.
     */
    private void productsSearchResponse(String result) {
        try {
            if (currentPage == 0) {
                productList = new ArrayList<Product>();
            }
            JSONObject jsonObject = new JSONObject(result);
            Log.d("--- ORDER RESPONSE ---", result);
            if (jsonObject.getString(ServiceConstants.STATUS) != null && jsonObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");

                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        productList.add(new Gson().fromJson(jsonArray.get(i).toString(), Product.class));
                    }
                }

                if (currentPage != 0) {
                    if (jsonArray != null) {
                        if (jsonArray.length() < 20) {
                            lastresult = true;
                        }
                    }
                }
            }
            if (productList != null && productList.size() > 0) {
                setAdapter(productList);
            } else {
                if (currentPage == 0) {
                    recyclerView.setVisibility(View.GONE);
                    iv_empty_state.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initialise() {
        activity = this;
        context = this;
        ll_layout = (LinearLayout) findViewById(R.id.ll_layout);
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        iv_empty_state = (ImageView) findViewById(R.id.iv_empty_state);
        search = (LinearLayout) findViewById(R.id.search);
        rl_toolbar = (RelativeLayout) findViewById(R.id.rl_toolbar);
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);
        floating_search_view = (FloatingSearchView) findViewById(R.id.floating_search_view);
        floating_search_view.setSearchHint("Search products...");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(mDividerItemDecoration);
        recyclerView.addOnScrollListener(scrollListener);
        tv_title.setText(AppConstant.Title.PRODUCTS);
        iv_back.setOnClickListener(this);
        search.setOnClickListener(this);
        floating_search_view.setOnHomeActionClickListener(this);
        floating_search_view.setOnQueryChangeListener(this);
        floating_search_view.setOnClearSearchActionListener(this);
        Utils.setFloatingSearchViewTheme(floating_search_view);
        // from is read here, so getIntentData must run first, as it does in onCreate. The
        // products_search mode opens with the search bar focused.
        if (from.equalsIgnoreCase("products_search"))
            toggleSearch(1);

        // Dragging the list hides the soft keyboard. Both the gesture callback and the touch
        // interceptor return false, so touches still reach the RecyclerView and its items.
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetectorListenerAdapter() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Utils.hideSoftKeyboard(activity, ll_layout);
                return false;
            }
        });

        recyclerView.addOnItemTouchListener(new OnItemTouchListenerAdapter() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                return false;
            }
        });
    }

    /**
     * At offset 0, a new adapter is built with the current query and shop. Later pages only notify
     * the existing adapter, so the appended items reach the screen through the list that adapter
     * was given.
     */
    private void setAdapter(ArrayList<Product> list) {
        if (currentPage == 0) {
            recyclerView.setVisibility(View.VISIBLE);
            iv_empty_state.setVisibility(View.GONE);
            adapter = new ProductAdapter(activity, list, context, query, shopId);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) //check for scroll down
            {
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                // loading clears only once the item count grows past the count seen at the last
                // request. This way a burst of scroll events cannot send the same offset twice.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Example: 20 items, 8 on screen, first visible at 7 gives 20 - 8 = 12 and 7 + 5 =
                // 12, so the request for offset 20 is sent, a search page while the list shows a
                // search. Offline, nothing changes and the next scroll tries again.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && !lastresult && Utils.isNetworkAvailable(activity)) {
                    currentPage = currentPage + 20;
                    // The next page follows the kind of the last request, and search pages reuse
                    // the stored query.
                    if (CALL_API == SEARCH_PRODUCTS)
                        getProductSearch(currentPage, query);
                    else
                        getProducts(false, currentPage);
                    // Set after sending, so later scroll events wait until this page has arrived
                    // and the list has grown.
                    loading = true;
                }
            }
        }
    };

    /**
     * In initialise, only iv_back and search are given this listener.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.ll_orders:
                startActivity(new Intent(context, OrderActivity.class));
                break;
            case R.id.ll_wish:
                startActivity(new Intent(context, WishActivity.class));
                break;
            case R.id.search:
                toggleSearch(1);
                break;
            case R.id.ll_scanqr:
                startActivity(new Intent(context, ScanQRActivity.class));
                break;
            case R.id.ll_more:
                startActivity(new Intent(context, MoreActivity.class));
                break;
        }
    }

    /**
     * While the search bar has focus, back leaves search mode, which also reloads with an empty
     * keyword. Otherwise it finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (floating_search_view.isSearchBarFocused()) {
            toggleSearch(0);
        } else {
            finish();
        }
    }

    /**
     * In products mode this leaves search, which sends an empty-keyword search, and then requests
     * the plain list, so two offset-0 requests go out. CALL_API ends at PRODUCTS, so either reply
     * is parsed as a plain list. In any other mode the home action closes the screen.
     */
    @Override
    public void onHomeClicked() {
        Utils.hideSoftKeyboard(activity, ll_layout);

        if (from.equalsIgnoreCase("products")) {
            toggleSearch(0);
            getProducts(false, 0);
        } else {
            finish();
        }
    }

    /**
     * Every text change resets all four paging fields and sends a new offset-0 search, one request
     * per change.
     */
    @Override
    public void onSearchTextChanged(String oldQuery, String newQuery) {
        currentPage = 0;
        previousTotal = 0;
        loading = true;
        lastresult = false;
        getProductSearch(0, newQuery);
    }

    /**
     * 0 leaves search mode, clears the query and reloads
     * with an empty keyword. 1 shows and focuses the search bar.
     */
    private void toggleSearch(int searchState) {
        switch (searchState) {
            case 0:
                rl_search.setVisibility(View.GONE);
                rl_toolbar.setVisibility(View.VISIBLE);
                floating_search_view.clearQuery();
                currentPage = 0;
                previousTotal = 0;
                loading = true;
                lastresult = false;
                // The empty-keyword search sets CALL_API to search, so pages loaded after leaving
                // search are still search pages.
                getProductSearch(0, "");
                break;

            case 1:
                rl_search.setVisibility(View.VISIBLE);
                rl_toolbar.setVisibility(View.GONE);
                floating_search_view.setSearchFocused(true);
                break;
        }
    }

    /**
     * Keeps the query for the next adapter and next pages, and empties the list before sending
     * offset 0. Unlike
     * getProducts, this adds subcategory and keyword and always uses the unauthenticated request.
     */
    private void getProductSearch(int offset, String query) {
        // The query is stored before the network check, so even offline the next search page uses
        // it.
        this.query = query;
        if (Utils.isNetworkAvailable(activity)) {
            CALL_API = SEARCH_PRODUCTS;
            iv_empty_state.setImageResource(R.drawable.no_result);
            String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
            if (offset == 0)
                productList = new ArrayList<>();

            Product product = new Product();
            product.setShop_id(Integer.parseInt(shopId));
            product.setOffset(offset);
            product.setCustomer_id(personId);
            product.setCat_id(categoryId);
            product.setSubcat_id(subCategoryId);
            product.setKeyword(query);
            product.setLimit(20);

            ServiceUtils.funcJsonObjectRequestNewPOSTWithout(context, ServiceConstants.SEARCH_PRODUCTS, webServiceListener, JsonUtils.getJsonString(product));
        } else {
            iv_empty_state.setImageResource(R.drawable.no_connection);
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the plain list at offset 0 through the helper without auth. The paging fields are
     * left as they are.
     */
    @Override
    public void onClearSearchClicked() {
        getProducts(false, 0);
    }


}
