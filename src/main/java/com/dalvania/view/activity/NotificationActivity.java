/*
 * Shows three fixed notifications (an offer, an unpaid order and a paid order) in a RecyclerView
 * and opens a different screen for each type when a row is tapped. onCreate inflates the layout
 * into the inherited frame, then initialise wires the list, the scroll listener, the tap handler
 * and the bottom tabs before setDummyData fills the list. Scrolling down near the end calls
 * getWishList, which posts a wish-list request. Its response callback leaves the screen unchanged,
 * and an error only rewrites the empty-state text. The paging counters are shared between the
 * scroll listener and the request code.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.RecyclerItemClickListener;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.AppConstant;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Notification;
import com.dalvania.model.Wish;
import com.dalvania.view.adapter.NotificationAdapter;
import com.dalvania.view.adapter.WishAdapter;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Extends MainActivity, which supplies frame and the bottom-tab views (ll_*, iv_*, tv_*) used
 * below without being declared here.
 */
public class NotificationActivity extends MainActivity implements View.OnClickListener {
    private Context context;
    private Activity activity;
    private RecyclerView recyclerView;
    private TextView tv_empty_state;
    /**
     * Filled only by setDummyData. The tap handler reads rows from it by adapter position, so it
     * must stay in the same order as the list given to the adapter.
     */
    private ArrayList<Notification> notificationList;
    private LinearLayoutManager mLayoutManager;

    private int visibleItemCount = 0;
    private int totalItemCount = 0;
    private int firstVisibleItem = 0;
    /**
     * loading is true while a page is assumed to be on its way. It turns false once the layout
     * manager reports more items than previousTotal, and turns true again each time a new page is
     * asked for.
     */
    private boolean loading = true;
    /**
     * Nothing in this class sets lastresult, so it stays false and never blocks paging here.
     */
    private boolean lastresult;
    private int previousTotal = 0;
    /**
     * How many rows from the end the user may be before the next page is asked for.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    public static int orderId;
    public static boolean isChanged;

    /**
     * Web Service Listener to get response from service
     */
    private WebServiceListener webServiceListener=new WebServiceListener() {
        @Override
        public void onServiceResponse(String jsonResponse) {

        }

        @Override
        public void onServiceError(VolleyError volleyError) {
            // The error text overwrites the "No items found" text that getWishList set just before
            // sending the request.
            tv_empty_state.setText("Oops ! An error occured while fetching data. Please try again.");
            tv_empty_state.setVisibility(View.VISIBLE);
        }
    };


    /**
     * A callback method, invoked when the user scrolls the list, to load the next page near its end.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // Only downward scrolls are checked, so upward scrolls and layout passes with dy 0
            // never trigger paging.
            if (dy > 0) {
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // Example: with the three fixed rows, the first downward scroll sees
                // totalItemCount 3 > previousTotal 0, so loading goes false and previousTotal
                // becomes 3.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Continuing the example: with all three rows on screen, 3 - 3 = 0 <= 0 + 5, so
                // page 1 is requested and loading goes back to true. The response adds no rows, so
                // totalItemCount never exceeds 3 again and no further page is asked for.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold) && !lastresult) {

                    // End has been reached
                    currentPage = currentPage + 1;
                    // currentPage has already advanced, so when offline that page number is
                    // skipped rather than retried.
                    if (Utils.isNetworkAvailable(activity)) {
                        getWishList(false, currentPage);
                    }
                    // Set whether or not a request went out, which blocks further triggers until
                    // the item count grows past previousTotal.
                    loading = true;
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must go into the frame from MainActivity before initialise, because
        // initialise finds its views by id and would otherwise get null.
        getLayoutInflater().inflate(R.layout.activity_notification, frame);
        initialise();
    }

    /**
     * Posts a wish-list request for the stored customer and shop 1 through webServiceListener. The
     * first flag picks which ServiceUtils request method is used. The currentPage argument is not
     * put into the request body.
     */
    private void getWishList(boolean first, int currentPage) {

        if (Utils.isNetworkAvailable(activity)) {
            // Resets the empty-state text before sending, so an earlier offline message does not
            // linger. The view's visibility is left as it was.
            tv_empty_state.setText("No items found");
            String personId = PreferenceHelper.getFromPreference(context, "person_id",
                    "");
            Wish wishRequest = new Wish();

            // If no person_id is stored, the "" default reaches Integer.valueOf, which throws
            // NumberFormatException.
            wishRequest.setCustomer_id(Integer.valueOf(personId));
            wishRequest.setShop_id(1);

            if (first) {
                ServiceUtils.funcJsonObjectRequestPOST(context, ServiceConstants.WISH_LIST, webServiceListener,
                        JsonUtils.getJsonString(wishRequest));
            } else {
                ServiceUtils.funcJsonObjectRequestPOST1(context, ServiceConstants.WISH_LIST, webServiceListener,
                        JsonUtils.getJsonString(wishRequest));
            }
        } else {
            tv_empty_state.setText("Please check your internet connectivity!");
            tv_empty_state.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores this as both activity and context and then binds the views. setDummyData must run
     * after recyclerView is assigned, because it sets the adapter on it.
     */
    private void initialise() {
        activity = this;
        context = this;
        ImageView iv_back = findViewById(R.id.iv_back);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(AppConstant.Title.NOTIFICATION);
        tv_empty_state = findViewById(R.id.tv_empty_state);
        recyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        recyclerView.addOnScrollListener(scrollListener);
        // Taps are routed by the row's notification type, compared without regard to case: "paid"
        // opens the paid-order detail, "unpaid" opens the cart, and any other type opens the
        // product screen.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (notificationList.get(position).getNotificationType().equalsIgnoreCase("paid")) {
                            Intent intent = new Intent(activity, PaidDetailActivity.class);
                            // Both order screens receive the order id as "param" and the string
                            // "list" as "param1".
                            intent.putExtra("param",
                                    String.valueOf(notificationList.get(position).getOrderId()));
                            intent.putExtra("param1",
                                    "list");
                            startActivity(intent);
                        } else if (notificationList.get(position).getNotificationType().equalsIgnoreCase("unpaid")) {
                            Intent intent = new Intent(activity, CartActivity.class);
                            intent.putExtra("param",
                                    String.valueOf(notificationList.get(position).getOrderId()));
                            intent.putExtra("param1",
                                    "list");
                            startActivity(intent);
                        } else {
                            // Other types pass the store and category ids as extras. The product
                            // id set on the row is not passed, and "param4" is a fixed string.
                            Intent intent = new Intent(activity, ProductActivity.class);
                            intent.putExtra("param", notificationList.get(position).getStoreId());
                            intent.putExtra("param1", notificationList.get(position).getCategoryId());
                            intent.putExtra("param2", "0");
                            intent.putExtra("param3", "products");
                            intent.putExtra("param4", "578");
                            context.startActivity(intent);
                        }

                    }

                    @Override
                    public void onLongItemClick(View view, int position) {

                    }
                }));

        // The five bottom tabs and the back arrow all share this activity's onClick.
        ll_scanqr.setOnClickListener(this);
        ll_products.setOnClickListener(this);
        ll_orders.setOnClickListener(this);
        ll_wish.setOnClickListener(this);
        ll_more.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        setDummyData();
        setBottomTab();
    }

    /**
     * Builds three hard-coded rows, one for each notification type the tap handler tells apart,
     * and hands them to a new NotificationAdapter. Any exception is printed and the list is left
     * without an adapter.
     */
    private void setDummyData() {

        try {
            notificationList = new ArrayList<>();

            /** Offer Notification data */
            Notification notification = new Notification();
            notification.setNotificationType("offer");
            notification.setStoreId("1");
            notification.setProductId("578");
            notification.setCategoryId("3");
            notification.setNotificationText("Chill with Pepsi ! 10% discount for pepsi in our lakeside snack box. Hurry up before the offer ends.");
            notification.setNotificationDate("2019-03-05 17:00:12");
            notificationList.add(notification);

            /** Unpaid order Notification data */
            notification = new Notification();
            notification.setNotificationType("unpaid");
            notification.setOrderId("2830");
            notification.setNotificationText("Thanks for shopping with quickmart. You have an unpaid order #2830.");
            notification.setNotificationDate("2019-03-05 19:20:42");
            notificationList.add(notification);

            /** Paid order Notification data */
            notification = new Notification();
            notification.setNotificationType("paid");
            notification.setOrderId("2838");
            notification.setNotificationText("Thanks for shopping with quickmart. Payment for order #2838 is successful.");
            notification.setNotificationDate("2019-03-05 21:10:02");
            notificationList.add(notification);

            recyclerView.setVisibility(View.VISIBLE);
            NotificationAdapter adapter = new NotificationAdapter(activity, context, notificationList);
            recyclerView.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tints the wish tab's icon and label with colorPrimary and the other four tabs grey.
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
                ContextCompat.getColor(context, R.color.grey_600),
                PorterDuff.Mode.SRC_IN);
        tv_order.setTextColor(getResources().getColor(R.color.grey_800));

        iv_wish.setColorFilter(
                ContextCompat.getColor(context, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        tv_wish.setTextColor(getResources().getColor(R.color.colorPrimary));

        iv_more.setColorFilter(
                ContextCompat.getColor(context, R.color.grey_600),
                PorterDuff.Mode.SRC_IN);
        tv_more.setTextColor(getResources().getColor(R.color.grey_800));
    }

    /**
     * Makes the list visible and replaces whatever adapter it has with a WishAdapter over the
     * given wishes.
     */
    private void setAdapter(ArrayList<Wish> wishList) {
        recyclerView.setVisibility(View.VISIBLE);
        WishAdapter adapter = new WishAdapter(activity, wishList, context);
        recyclerView.setAdapter(adapter);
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

            case R.id.ll_scanqr:
                startActivity(new Intent(context, ScanQRActivity.class));
                break;

            case R.id.ll_products:
                startActivity(new Intent(context, ShopActivity.class));
                break;

            case R.id.ll_orders:
                startActivity(new Intent(context, OrderActivity.class));
                break;

            // The wish tab starts nothing. The other tabs each open their own screen.
            case R.id.ll_wish:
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
