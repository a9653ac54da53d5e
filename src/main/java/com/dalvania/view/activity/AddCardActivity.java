/*
 * Shows a titled screen with a card list and an empty-state message, and on creation at once
 * raises a non-cancelable mandate dialog whose AGREE button opens ScanQRActivity. It also holds a
 * paged product fetch: getProducts and getProductSearch build a Product request with shop,
 * category, subcategory, stored customer id, an offset and a limit of 20, record the request kind
 * in CALL_API and post it. The shared webServiceListener routes each reply by CALL_API to
 * productsResponse, which rebuilds or extends productList depending on currentPage. The scroll
 * listener drives later pages by advancing currentPage in steps of 20.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.dalvania.controller.constants.ServiceConstants;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Product;
import com.dalvania.view.adapter.ProductAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddCardActivity extends Activity implements View.OnClickListener {

    private Activity activity;
    private Context context;
    private RecyclerView recyclerView;
    private ProductAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    private LinearLayout ll_layout, search;

    private RelativeLayout rl_search, rl_toolbar;
    private FloatingSearchView floating_search_view;
    private AlertDialog.Builder builder;

    private TextView tv_empty_state;

    private String categoryId, shopId, from, subCategoryId;


    /**
     * Request kinds stored in CALL_API; both are routed to the same response parser, so a search
     * reply and a product reply are read the same way.
     */
    final private int PRODUCTS = 2, SEARCH_PRODUCTS = 3;
    /**
     * Kind of the request most recently sent; the listener reads it when a reply arrives, so if
     * two requests overlap each reply is handled as the later kind.
     */
    private int CALL_API = 0;
    private ArrayList<Product> productList;

    public static int orderId ;
    /**
     * Snapshot of the list state taken on each downward scroll, used only inside the scroll
     * listener's paging check.
     */
    private int visibleItemCount = 0, totalItemCount = 0, firstVisibleItem = 0;
    /**
     * loading stays true from the moment a page is requested until the adapter's item count grows;
     * lastresult turns true once a later page returns fewer than 20 items and stops all further
     * paging.
     */
    private boolean loading = true, lastresult;
    /**
     * Item count seen when the last load was recognised as finished; a larger count means a new
     * page has arrived.
     */
    private int previousTotal = 0;

    /**
     * How many items before the end of the list the next page is requested.
     */
    private int visibleThreshold = 5;
    /**
     * An item offset rather than a page index: 0 for the first page, then 20, 40 and so on,
     * matching the request limit.
     */
    private int currentPage = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addcard);
        initialise();
    }


    // Web service listener dispatching responses by the pending call
    private WebServiceListener webServiceListener = new WebServiceListener() {

        @Override
        public void onServiceResponse(String response) {
            // Both request kinds share productsResponse; any other value of CALL_API, such as the
            // initial 0, drops the reply.
            switch (CALL_API) {
                case PRODUCTS: {
                    productsResponse(response);
                    break;
                }
                case SEARCH_PRODUCTS: {
                    productsResponse(response);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onServiceError(VolleyError error) {
            // An error is only shown for the first page; a failed later page leaves the list
            // already shown untouched.
            if (currentPage == 0) {
                tv_empty_state.setText("Oops ! An error occured while fetching data. Please try again.");
                tv_empty_state.setVisibility(View.VISIBLE);
            }
        }
    };

    // getting products
    private void getProducts(boolean getLocation, int offset) {
        // Records PRODUCTS in CALL_API before posting, so the listener parses the reply as a
        // product page.
        if (Utils.isNetworkAvailable(activity)) {
            CALL_API = PRODUCTS;
            // Preset so that, if the reply brings no items, productsResponse reveals this text
            // rather than the earlier one.
            tv_empty_state.setText("No Products found");
            String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
            Product product = new Product();
            product.setShop_id(Integer.valueOf(shopId));
            product.setOffset(offset);
            product.setCustomer_id(personId);
            product.setCat_id(categoryId);
            product.setSubcat_id(subCategoryId);
            // Page size of 20 must stay in step with the offset step in the scroll listener and
            // the short-page check in productsResponse.
            product.setLimit(20);
            // getLocation picks the authenticated POST helper when true and the other helper when
            // false; the scroll listener always passes false.
            if (getLocation) {
                ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.PRODUCTS, webServiceListener, JsonUtils.getJsonString(product));
            } else {
                ServiceUtils.funcJsonObjectRequestNewPOSTWithout(context, ServiceConstants.PRODUCTS, webServiceListener, JsonUtils.getJsonString(product));
            }
        } else {
            // Offline: no request is sent and the message is shown at once.
            tv_empty_state.setText("Please check your internet connectivity!");
            tv_empty_state.setVisibility(View.VISIBLE);
        }
    }

    // getting products list
    private void productsResponse(String response) {
        // A first-page reply (currentPage 0) starts a fresh list; later replies append. Items are
        // only added when the status field equals the success value. For a later page a short
        // batch marks the end: at offset 40 a reply of 12 items sets lastresult, while 20 items
        // leaves paging open. The first page is never checked this way.
        JSONObject jObj = null;
        try {
            if ( currentPage == 0) {
                productList = new ArrayList<>();
            }
            jObj = new JSONObject(response);
            Log.d("--- ORDER RESPONSE ---", response);
            if (jObj.getString(ServiceConstants.STATUS) != null && jObj.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                JSONArray data = jObj.getJSONArray("data");
                if (data != null && data.length() > 0) {
                    for (int i = 0; i < data.length(); i++) {
                        // Each array element is turned back into a JSON string and mapped field by
                        // field onto Product by Gson.
                        Product product = new Gson().fromJson(data.get(i).toString(),
                                Product.class);
                        productList.add(product);
                    }
                }

                if (currentPage != 0) {
                    if (data != null && data.length() < 20) {
                        lastresult = true;
                    }
                }
            }
            // Any non-empty list goes to setAdapter; an empty result only reveals the empty-state
            // text on the first page.
            if (productList != null && productList.size() > 0) {
                setAdapter(productList);
            } else {
                if (currentPage == 0) {
                    tv_empty_state.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // Parse or key errors are printed and swallowed, leaving the screen as it was.
            e.printStackTrace();
        }
    }

    // Initialise
    private void initialise() {
        // Binds the views, sets a vertical LinearLayoutManager with dividers and the paging scroll
        // listener, shows the empty-state text, then builds and shows the mandate dialog in one
        // chain.
        activity = AddCardActivity.this;
        context = AddCardActivity.this;
        ll_layout = findViewById(R.id.ll_layout);
        ImageView ivBack = findViewById(R.id.iv_back);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("SI Mandate");
        tv_empty_state = findViewById(R.id.tv_empty_state);
        recyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayout.VERTICAL));
        // The scroll listener reads mLayoutManager, so the manager must be set before scrolling
        // can start.
        recyclerView.addOnScrollListener(scrollListener);
        tv_empty_state.setText("No cards added yet");
        tv_empty_state.setVisibility(View.VISIBLE);

        //alert
        builder = new AlertDialog.Builder(context);
        // Built once and declared final so the anonymous AGREE handler can capture it. The dialog
        // chain below uses setCancelable(false), so neither back press nor an outside tap closes
        // it; the user must pick AGREE or DISAGREE.
        final Intent finalIntent = new Intent(activity,ScanQRActivity.class);

        //Setting mandate message and title
        builder.setMessage("I Alex Sample hereby authorize Example Retail Pvt Ltd to debit my VISA/Mastercard Credit Card  everytime I make a purchase from any Example Store for the total bill amount of the purchase.")
                .setTitle("")

                .setCancelable(false)
                //Setting up PositiveButton
                .setPositiveButton("AGREE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // AGREE opens ScanQRActivity without finishing this one, so it stays on
                        // the back stack.
                        startActivity(finalIntent);

                    }
                })

                //Setting Negative Button
                .setNegativeButton("DISAGREE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // DISAGREE only closes the dialog; the screen stays with its empty-state
                        // text.
                        dialogInterface.dismiss();
                    }
                })
                .show();
        // Show the dialog box when the page loads


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    // Onclicks
    @Override
    public void onClick(View view) {
        // Routes taps by view id; unknown ids fall through to default and do nothing.
        switch (view.getId()) {

            case R.id.ll_wish:
                startActivity(new Intent(context, WishActivity.class));
                break;
            case R.id.search:
                // Opens the search bar rather than starting a request.
                toggleSearch(1);
                break;
            case R.id.ll_orders:
                startActivity(new Intent(context, OrderActivity.class));
                break;
            case R.id.ll_more:
                startActivity(new Intent(context, MoreActivity.class));
                break;
            case R.id.ll_scanqr:
                startActivity(new Intent(context, ScanQRActivity.class));
                break;


            case R.id.iv_back: {
                onBackPressed();
                break;
            }


            default:
                break;
        }
    }

    // For searching
    private void toggleSearch(int i) {
        // Mode 1 shows the search bar and focuses it; mode 0 hides it, clears the query, resets
        // currentPage to 0 and requests a search with an empty keyword, so the next reply rebuilds
        // the list from the first page. Other values do nothing.
        switch (i) {
            case 1: {
                rl_search.setVisibility(View.VISIBLE);
                rl_toolbar.setVisibility(View.GONE);
                floating_search_view.setSearchFocused(true);
                break;
            }
            case 0: {
                rl_search.setVisibility(View.GONE);
                rl_toolbar.setVisibility(View.VISIBLE);
                floating_search_view.clearQuery();
                currentPage = 0;
                getProductSearch(0, "");
                break;
            }
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // A focused search bar is closed first and the list reloaded; only a later back press
        // finishes the activity.
        if (floating_search_view != null && floating_search_view.isSearchBarFocused()) {
            toggleSearch(0);
        } else {
            finish();
        }
    }

    // Search products from web service
    private void getProductSearch(int offset, String key) {
        // Same request body as getProducts plus the keyword, always sent through the
        // non-authenticated helper to the search endpoint, with CALL_API set to SEARCH_PRODUCTS.
        if (Utils.isNetworkAvailable(activity)) {
            CALL_API = SEARCH_PRODUCTS;
            tv_empty_state.setText("No Products found");
            String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
            Product product = new Product();
            product.setShop_id(Integer.valueOf(shopId));
            product.setOffset(offset);
            product.setCustomer_id(personId);
            product.setCat_id(categoryId);
            product.setSubcat_id(subCategoryId);
            product.setKeyword(key);
            product.setLimit(20);
            ServiceUtils.funcJsonObjectRequestNewPOSTWithout(context, ServiceConstants.SEARCH_PRODUCTS,
                    webServiceListener, JsonUtils.getJsonString(product));
        } else {
            tv_empty_state.setText("Please check your internet connectivity!");
            tv_empty_state.setVisibility(View.VISIBLE);
        }
    }

    // Setting adapter
    private void setAdapter(ArrayList<Product> productList) {

    }


    // Scroll listener
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Requests the next page when the user nears the end. Example: 20 items loaded, 8 on
        // screen, first visible at 8: 20 - 8 = 12 is at most 8 + 5 = 13, so offset 20 is requested
        // and loading stays true until the count passes 20.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Upward and horizontal-only scrolls are ignored.
            if (dy > 0) //check for scroll down
            {
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                if (loading) {
                    // A larger item count means the previous page has landed, so a new request is
                    // allowed.
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold) && !lastresult) {
                    // Advance by the page size; the new offset is what getProducts sends.
                    currentPage = currentPage + 20;
                    // Fetching next data
                    if (Utils.isNetworkAvailable(activity)) {
                        // Later pages always go to the product endpoint, even after a search.
                        getProducts(false, currentPage);
                    }
                    loading = true;
                }
            }
        }
    };

}
