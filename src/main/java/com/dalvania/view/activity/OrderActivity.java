/*
 * Lists the signed-in customer's orders, fetched page by page from the ORDERS service, with
 * pull-to-refresh and endless scrolling. onCreate inflates the layout, wires the views in
 * initialise and then asks for page 0. Later pages come from the scroll listener, and a refresh
 * resets the paging fields and asks for page 0 again. Every request reports to webServiceListener,
 * which parses the data array into orderList and then either shows the list through setAdapter or
 * shows the empty-state image. Tapping an order shows a notice if it is in review, and otherwise
 * opens the paid detail or the cart.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.RecyclerItemClickListener;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Orders;
import com.dalvania.view.adapter.OrderAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OrderActivity extends MainActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private Context context;
    /**
     * This screen; network checks and intents in this class read it.
     */
    private Activity activity;
    private ImageView iv_empty_state;
    private RecyclerView recyclerView;
    /**
     * Replaced by a new list when a response arrives while on page 0, and appended to on later
     * pages. The tap handler reads it by adapter position.
     */
    private ArrayList<Orders> orderList;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout refreshLayout;

    private AlertDialog.Builder builder;

    private int visibleItemCount = 0;
    private int totalItemCount = 0;
    private int firstVisibleItem = 0;
    /**
     * loading is true while a page is assumed to be on its way. It turns false once the item count
     * grows past previousTotal, and turns true again each time the scroll listener asks for a
     * page.
     */
    private boolean loading = true;
    /**
     * Once true, it stops the scroll listener from asking for more pages until onRefresh clears
     * it.
     */
    private boolean lastresult;
    private int previousTotal = 0;
    private int visibleThreshold = 5;
    private int currentPage = 0;
    /**
     * Static, so every instance shares it. This class only resets it to 0, in onRefresh.
     */
    public static int orderId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_order, frame);
        initialise();
        // Must come after initialise, because getOrders reads activity, context, iv_empty_state
        // and refreshLayout.
        getOrders(true, currentPage);
    }

    /**
     * Web Service Listener to get response from service
     */
    private WebServiceListener webServiceListener=new WebServiceListener() {
        @Override
        public void onServiceResponse(String jsonResponse) {
            try {
                // Reads the currentPage field when the response arrives, so a page-0 response
                // starts a fresh list and later pages append to the existing one.
                if (currentPage == 0) {
                    orderList = new ArrayList<>();
                }

                // Done before parsing, so a malformed response that throws into the catch below
                // still ends the refresh spinner.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                JSONObject jsonObject = new JSONObject(jsonResponse);
                Log.d("--- ORDER RESPONSE ---", jsonResponse);
                Gson gson = new Gson();

                // A missing STATUS key makes getString throw, which ends in the catch with the
                // screen left as it was.
                if (jsonObject.getString(ServiceConstants.STATUS) != null && jsonObject
                        .getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {

                    JSONArray responseJsonArray = jsonObject.getJSONArray("data");

                    if (responseJsonArray != null && responseJsonArray.length() > 0) {

                        for (int i = 0; i < responseJsonArray.length(); i++) {
                            // Each element is turned back into a JSON string and mapped onto
                            // Orders by Gson.
                            Orders order = gson.fromJson(responseJsonArray.get(i)
                                    .toString(), Orders.class);
                            orderList.add(order);
                        }
                    }

                    // Example: page 0 returning 4 orders sets lastresult. Page 1 returning 4 does
                    // not, because of the currentPage != 1 test. Page 2 returning 7 does. A page
                    // of 10 or more orders never sets it.
                    if (currentPage != 1 && responseJsonArray != null && responseJsonArray.length() < 10) {
                        lastresult = true;
                    }

                }

                // On a non-success status nothing is added, so on page 0 the list stays empty and
                // the empty-state image shows, while on a later page the rows already held are
                // shown again.
                if (orderList != null && orderList.size() > 0) {
                    setAdapter(orderList);
                } else {
                    iv_empty_state.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceError(VolleyError volleyError) {
            // Reveals the image, whose picture getOrders chose before the request, and ends a
            // pull-to-refresh spinner.
            iv_empty_state.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
        }
    };

    /**
     * A callback method, invoked when user scroll on the products item to load 10 more items again and again.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            if (dy > 0) {
                // Example: after page 0 loads 10 rows, a downward scroll sees 10 > previousTotal
                // 0, so loading goes false and previousTotal becomes 10.
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // With 10 rows and 6 on screen starting at row 0, 10 - 6 = 4 <= 0 + 5, so page 1
                // is asked for. loading then stays true until the list grows past 10 rows.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold) && !lastresult) {

                    // End has been reached
                    currentPage = currentPage + 1;
                    // currentPage has already advanced, so when offline that page number is
                    // skipped rather than retried.
                    if (Utils.isNetworkAvailable(activity)) {
                        getOrders(false, currentPage);
                    }
                    loading = true;
                }
            }
        }
    };

    /**
     * Builds the request from the stored person_id, shop "1" and the page number, and posts it to
     * ORDERS. The first flag picks which ServiceUtils request method is used.
     */
    private void getOrders(boolean first, int currentPage) {

        if (Utils.isNetworkAvailable(activity)) {
            iv_empty_state.setImageResource(R.drawable.no_result);
            String personId = PreferenceHelper.getFromPreference(context, "person_id",
                    "");
            Orders orderRequest = new Orders();

            orderRequest.setCustomer_id(personId);
            orderRequest.setShop_id("1");
            orderRequest.setPage(currentPage);

            if (first) {
                ServiceUtils.funcJsonObjectRequestPOST(context, ServiceConstants.ORDERS, webServiceListener,
                        JsonUtils.getJsonString(orderRequest));
            } else {
                ServiceUtils.funcJsonObjectRequestPOST1(context, ServiceConstants.ORDERS, webServiceListener,
                        JsonUtils.getJsonString(orderRequest));
            }

        } else {
            // Offline, no response will come, so the no-connection picture is shown at once and
            // any refresh spinner is stopped here.
            iv_empty_state.setImageResource(R.drawable.no_connection);
            iv_empty_state.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
        }
    }

    private void initialise() {
        activity = this;
        context = this;
        iv_empty_state = findViewById(R.id.iv_empty_state);
        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button is hidden, although its click is still routed to onClick's fab case.
        fab.setVisibility(View.GONE);
        ImageView iv_cart = findViewById(R.id.iv_cart);
        ImageView iv_back = findViewById(R.id.iv_back);
        recyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        recyclerView.addOnScrollListener(scrollListener);
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        // Starts with no spinner shown. setEnabled(true) lets a pull gesture call onRefresh.
        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(true);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        fab.setOnClickListener(this);
        iv_cart.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        ll_scanqr.setOnClickListener(this);
        ll_products.setOnClickListener(this);
        ll_orders.setOnClickListener(this);
        ll_wish.setOnClickListener(this);
        ll_more.setOnClickListener(this);
        // An order whose in_review is "1" only gets a notice that cannot be cancelled and is
        // dismissed with Ok. Otherwise an order_status of "1" opens the paid detail and any other
        // status opens the cart. Both screens receive the order id as "param" and "list" as
        // "param1".
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (orderList.get(position).getIn_review().equalsIgnoreCase("1")) {
                            builder = new AlertDialog.Builder(context);
                            builder.setMessage("System is taking more time to process this order.")
                                    .setTitle("")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            if (orderList.get(position).getOrder_status().equalsIgnoreCase("1")) {
                                Intent intent = new Intent(activity, PaidDetailActivity.class);
                                intent.putExtra("param",
                                        String.valueOf(orderList.get(position).getId()));
                                intent.putExtra("param1",
                                        "list");
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(activity, CartActivity.class);
                                intent.putExtra("param",
                                        String.valueOf(orderList.get(position).getId()));
                                intent.putExtra("param1",
                                        "list");
                                startActivity(intent);
                            }
                        }

                    }

                    @Override
                    public void onLongItemClick(View view, int position) {

                    }
                }));

        setBottomTab();

    }

    /**
     * Tints the orders tab's icon and label with colorPrimary and the other four tabs grey.
     */
    private void setBottomTab() {

        iv_scan.setColorFilter(
                ContextCompat.getColor(context, R.color.grey_600),
                PorterDuff.Mode.SRC_IN);
        tv_scan.setTextColor(getResources().getColor(R.color.grey_800));

        iv_product.setColorFilter(
                ContextCompat.getColor(context, R.color.grey_600),
                PorterDuff.Mode.SRC_IN);
        tv_product.setTextColor(getResources().getColor(R.color.grey_800));

        iv_order.setColorFilter(
                ContextCompat.getColor(context, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        tv_order.setTextColor(getResources().getColor(R.color.colorPrimary));

        iv_wish.setColorFilter(
                ContextCompat.getColor(context, R.color.grey_600),
                PorterDuff.Mode.SRC_IN);
        tv_wish.setTextColor(getResources().getColor(R.color.grey_800));

        iv_more.setColorFilter(
                ContextCompat.getColor(context, R.color.grey_600),
                PorterDuff.Mode.SRC_IN);
        tv_more.setTextColor(getResources().getColor(R.color.grey_800));
    }

    private void setAdapter(ArrayList<Orders> orderList) {
        // Always shows the list and hides the empty-state image before filling the list.
        recyclerView.setVisibility(View.VISIBLE);
        iv_empty_state.setVisibility(View.GONE);
        // A later page goes into the adapter already shown, which holds the same list, so the
        // list keeps its place.
        if (currentPage > 0 && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        } else {
            // Page 0, or a list with no adapter yet, gets a new OrderAdapter. After a refresh this
            // replaces the old adapter with one over the new list.
            OrderAdapter adapter = new OrderAdapter(activity, orderList);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onRefresh() {
        // Clears every paging field, so the scroll listener and the response handler behave as on
        // first load and page 0 builds a new list. The request uses the second ServiceUtils
        // method, not the one onCreate uses.
        currentPage = 0;
        previousTotal = 0;
        loading = true;
        lastresult = false;
        orderId=0;
        getOrders(false, currentPage);
    }



    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.iv_cart:
                Intent intent = new Intent(context, CartActivity.class);
                startActivity(intent);
                break;

            case R.id.fab:
                Intent scanqr = new Intent(context, ScanQRActivity.class);
                startActivity(scanqr);
                break;

            case R.id.ll_scanqr:
                startActivity(new Intent(context, ScanQRActivity.class));
                break;

            case R.id.ll_products:
                startActivity(new Intent(context, ShopActivity.class));
                break;

            // The orders tab starts nothing. The other tabs each open their own screen.
            case R.id.ll_orders:
                break;

            case R.id.ll_wish:
                startActivity(new Intent(context, WishActivity.class));
                break;

            case R.id.ll_more:
                startActivity(new Intent(context, MoreActivity.class));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Instead of returning to the previous screen, back starts the scan screen and finishes
        // this one.
        Intent intent = new Intent(activity, ScanQRActivity.class);
        startActivity(intent);
        finish();
    }
}
