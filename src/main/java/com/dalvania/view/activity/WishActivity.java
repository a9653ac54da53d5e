/*
 * Shows the signed-in customer's wish list in a RecyclerView and loads it one page at a time with
 * POST requests. onCreate builds the views and asks for page 0. The scroll listener asks for the
 * next page when the user nears the end. The web service listener parses each response into the
 * static wishList, and setAdapter then installs or refreshes the adapter. currentPage is shared by
 * all three, so the scroll listener bumps it before the request whose response will read it. An
 * empty result, a failed call or no network shows iv_empty_state.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Wish;
import com.dalvania.view.adapter.WishAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WishActivity extends MainActivity implements View.OnClickListener {
    public static boolean isChanged;
    public static int orderId;
    /**
     * Static, so it outlives a single activity instance; onCreate resets it, and the response
     * handler either replaces it for page 0 or appends to it.
     */
    public static ArrayList<Wish> wishList;
    private Activity activity;
    private Context context;
    private ImageView iv_empty_state;
    private boolean lastresult;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;

    private int visibleItemCount = 0;
    private int totalItemCount = 0;
    private int firstVisibleItem = 0;
    /**
     * Starts true so the first downward scroll only records previousTotal and does not request
     * page 1 before page 0 has filled the list.
     */
    private boolean loading = true;
    private int previousTotal = 0;
    /**
     * Number of rows left below the first visible one at which the next page is requested.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private WebServiceListener webServiceListener = new WebServiceListener() {

        @Override
        public void onServiceResponse(String response) {
            try {
                // Page 0 starts a fresh list; a later page is appended to the list the adapter
                // already holds.
                if (currentPage == 0) {
                    wishList = new ArrayList<>();
                }
                JSONObject responseObj = new JSONObject(response);
                Log.d("--- ORDER RESPONSE ---", response);
                // getString throws JSONException when the status key is missing. The catch below
                // then shows the empty state.
                if (responseObj.getString(ServiceConstants.STATUS) != null && responseObj.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                    // getJSONArray throws when "data" is missing; the catch below then shows the
                    // empty state.
                    JSONArray jsonArray = responseObj.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array element is turned back into JSON text and mapped by Gson
                            // onto a Wish.
                            Wish wish = new Gson().fromJson(jsonArray.get(i).toString(), Wish.class);
                            wishList.add(wish);
                        }
                    }
                }
                // On a later page that brings no new items, wishList still holds the earlier
                // pages, so the adapter is only refreshed and the empty state stays hidden.
                if (wishList != null && wishList.size() > 0) {
                    setAdapter(wishList);
                } else {
                    iv_empty_state.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                iv_empty_state.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onServiceError(VolleyError volleyError) {
            // A failed call leaves currentPage and the list as they are and only shows the empty
            // image.
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into MainActivity's frame, so the bottom tab bar from MainActivity stays on
        // screen.
        getLayoutInflater().inflate(R.layout.activity_wish, frame);
        // Must run before getWishList, which uses activity, context and iv_empty_state set here.
        initialise();

        wishList = new ArrayList<>();
        getWishList(true, currentPage);
    }

    /**
     * Sends customer id, shop 1 and the page, counting from 0, as the request body.
     */
    private void getWishList(boolean isFirst, int currentPage) {
        if (Utils.isNetworkAvailable(activity)) {
            // Set before the request so that an empty response shows the no-result image and not a
            // no-connection image left from an earlier attempt.
            iv_empty_state.setImageResource(R.drawable.no_result);

            String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
            Wish wish = new Wish();
            // The stored person_id parses as an integer; with none stored, customer 0 has no wishes.
            wish.setCustomer_id(personId.isEmpty() ? 0 : Integer.valueOf(personId));
            wish.setShop_id(1);
            wish.setPage(currentPage);
            // The first page goes through funcJsonObjectRequestPOST and later pages through
            // funcJsonObjectRequestPOST1. Both deliver to webServiceListener.
            if (isFirst) {
                ServiceUtils.funcJsonObjectRequestPOST(context, ServiceConstants.WISH_LIST, webServiceListener, JsonUtils.getJsonString(wish));
            } else {
                ServiceUtils.funcJsonObjectRequestPOST1(context, ServiceConstants.WISH_LIST, webServiceListener, JsonUtils.getJsonString(wish));
            }
        } else {
            iv_empty_state.setImageResource(R.drawable.no_connection);
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    }

    private void initialise() {
        activity = this;
        context = this;

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(AppConstant.Title.WISH);

        iv_empty_state = (ImageView) findViewById(R.id.iv_empty_state);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        recyclerView.addOnScrollListener(scrollListener);

        // ll_wish gets this listener too, but onClick has no case for it, so tapping the current
        // tab does nothing.
        ll_scanqr.setOnClickListener(this);
        ll_products.setOnClickListener(this);
        ll_orders.setOnClickListener(this);
        ll_wish.setOnClickListener(this);
        ll_more.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        setBottomTab();

    }

    /**
     * Greys out every tab icon and label except the wish tab, which takes colorPrimary.
     */
    private void setBottomTab() {
        iv_scan.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_scan.setTextColor(getResources().getColor(R.color.grey_800));

        iv_product.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_product.setTextColor(getResources().getColor(R.color.grey_800));

        iv_order.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_order.setTextColor(getResources().getColor(R.color.grey_800));

        iv_wish.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        tv_wish.setTextColor(getResources().getColor(R.color.colorPrimary));

        iv_more.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_more.setTextColor(getResources().getColor(R.color.grey_800));
    }

    /**
     * Page 0 installs a new adapter; a later page only notifies it, so the list keeps its place.
     */
    private void setAdapter(ArrayList<Wish> wishList) {
        recyclerView.setVisibility(View.VISIBLE);
        if (currentPage == 0) {
            WishAdapter adapter = new WishAdapter(activity, wishList, context);
            recyclerView.setAdapter(adapter);
        } else {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to views in this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back: {
                onBackPressed();
                break;
            }
            case R.id.ll_products: {
                startActivity(new Intent(context, ShopActivity.class));
                break;
            }
            case R.id.ll_orders: {
                startActivity(new Intent(context, OrderActivity.class));
                break;
            }
            case R.id.ll_more: {
                startActivity(new Intent(context, MoreActivity.class));
                break;
            }
            case R.id.ll_scanqr: {
                startActivity(new Intent(context, ScanQRActivity.class));
                break;
            }

        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            //Update the count of the visible items
            if (dy > 0) {

                // Counts only the child views currently attached, which is roughly the rows on
                // screen.
                visibleItemCount = recyclerView.getChildCount();

                totalItemCount = mLayoutManager.getItemCount();

                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                //If loading is true and total items are increased then we update the total visible items variable (previousTotal)
                if (loading && totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }


                //Checking whether we reached the end of list or not
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && !lastresult) {
                    // End has been reached
                    currentPage = currentPage + 1;
                    if (Utils.isNetworkAvailable(activity)) {
                        getWishList(false, currentPage);
                    }
                    // Blocks further requests until a response raises the item count above
                    // previousTotal.
                    loading = true;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back always opens ScanQRActivity and closes this screen, whatever screen came before.
        Intent intent = new Intent(activity, ScanQRActivity.class);
        startActivity(intent);
        finish();
    }
}
