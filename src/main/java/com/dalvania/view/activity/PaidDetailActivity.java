/*
 * Shows the detail of one paid order. It reads an order id and a caller tag from the launching
 * intent, then posts the id with the stored person id to the order-detail service. The response
 * listener turns the "data" array into Orders rows and reduces "payment_details" to a wallet
 * amount, a non-wallet amount and a tracking id. It then puts a synthetic header row in front of
 * the rows and a footer row after them, and hands the list with the server's current time to
 * PaidDetailAdapter. An empty, failed or unreadable reply shows iv_empty_state instead. onCreate
 * must run getIntentData and initialise before getOrdersDetail, because the request needs orderId,
 * activity and iv_empty_state.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dalvania.R;
import com.dalvania.controller.DividerItemDecorator;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.AppConstant;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Orders;
import com.dalvania.model.PaymentDetail;
import com.dalvania.view.adapter.PaidDetailAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PaidDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private Activity activity;
    private Context context;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Both come from the intent. orderId must hold a decimal integer and type must be non-null,
     * because they reach Integer.valueOf and equalsIgnoreCase without checks.
     */
    private String orderId,type;
    /**
     * Filled by the response listener: currentTime goes to the adapter and txnId goes to the
     * header row.
     */
    private String currentTime, txnId;
    private ArrayList<Orders> orderList;
    private ImageView iv_empty_state;

    /**
     * Row-type tags stored in Orders.type; getHeader and getFooter write HEADER and FOOTER onto
     * the rows they build.
     */
    public static final String NORMAL = "normal";
    public static final String HEADER = "header";
    public static final String FOOTER = "footer";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid_detail);
        getIntentData();
        initialise();
        getOrdersDetail();
    }

    /**
     * Extras "param" and "param1" carry the order id and the caller tag; with no extras both
     * fields stay null.
     */
    private void getIntentData() {
       try{
           if (getIntent().getExtras() != null) {
               orderId = getIntent().getExtras().getString("param");
               type = getIntent().getExtras().getString("param1");
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
    }

    /**
     * With a connection it sets the no-result image before sending, so a later empty reply shows
     * that picture. Offline it shows the no-connection image at once and sends nothing.
     */
    private void getOrdersDetail() {
        if (Utils.isNetworkAvailable(activity)) {
            iv_empty_state.setImageResource(R.drawable.no_result);
            String person_id = PreferenceHelper.getFromPreference(context,
                    "person_id", "");
            // The request body is an Orders object carrying only the order id and customer id,
            // serialised to JSON by JsonUtils.
            Orders orders = new Orders();
            orders.setOrder_id(Integer.valueOf(orderId));
            orders.setCustomer_id(person_id);
            ServiceUtils.funcJsonObjectRequestPOST(context,
                    ServiceConstants.ORDER_DETAIL, webServiceListener,
                    JsonUtils.getJsonString(orders));
        } else {
            iv_empty_state.setImageResource(R.drawable.no_connection);
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    }

    private WebServiceListener webServiceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String responseString) {
            try {
                JSONObject respJson = new JSONObject(responseString);
                Log.d("--- ORDER RESPONSE ---", responseString);
                // A fresh list per reply, so a repeated response does not append to old rows.
                orderList = new ArrayList<>();
                // These stay "0" when the status is not success or no payments are listed, so the
                // footer still gets values.
                String totalAmount = "0", amountPaid = "0", amountUnpaid = "0";
                // Only a success status fills the list. Any other status leaves it empty and falls
                // to the empty-state branch below, and a missing status key throws into the catch.
                if (respJson.getString(ServiceConstants.STATUS) != null && respJson.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                    totalAmount = respJson.getString("total_amount");
                    currentTime = respJson.getString("current_time");
                    JSONArray jsonArray = respJson.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length()>0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject orderJson = jsonArray.getJSONObject(i);
                            Orders order = new Gson().fromJson(orderJson.toString(), Orders.class);
                            orderList.add(order);
                        }
                    }
                    JSONArray paymentArray = respJson.getJSONArray("payment_details");
                    ArrayList<PaymentDetail> paymentDetail = new ArrayList<>();
                    // Each payment overwrites rather than adds. With Wallet 300 then Card 200 the
                    // result is paid 300 and unpaid 200, and txnId is the tracking id of whichever
                    // payment came last.
                    if (paymentArray != null && paymentArray.length()>0) {
                        amountPaid = "0"; amountUnpaid = "0";
                        for (int i = 0; i < paymentArray.length(); i++) {
                            JSONObject paymentJson = paymentArray.getJSONObject(i);
                            PaymentDetail payment = new Gson().fromJson(paymentJson.toString(), PaymentDetail.class);
                            if (payment.getPayment_mode().equalsIgnoreCase("Wallet")) {
                                amountPaid = payment.getAmount();
                                txnId = payment.getTracking_id();
                            } else {
                                amountUnpaid = payment.getAmount();
                                txnId = payment.getTracking_id();
                            }
                        }
                    }
                }
                // For two orders the adapter gets four rows: the header at 0, the two orders, and
                // the footer at 3.
                if (orderList != null && orderList.size() > 0) {
                    Orders header = getHeader(orderList);
                    Orders footer = getFooter(totalAmount, amountPaid, amountUnpaid);
                    orderList.add(0,header);
                    orderList.add(footer);
                    setAdapter(orderList);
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
            iv_empty_state.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The amounts stay as the server's strings; the footer row carries only the totals, with no
     * order fields.
     */
    private Orders getFooter(String totalAmount, String amountPaid, String amountUnpaid) {
        Orders footer = null;
        try {
            footer = new Orders();
            footer.setTotalAmount(String.valueOf(totalAmount));
            footer.setAmount_paid(amountPaid);
            footer.setAmount_unpaid(amountUnpaid);
            footer.setType(FOOTER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return footer;
    }

    /**
     * Reformats the created timestamp of the first order from "yyyy-MM-dd HH:mm:ss" to "dd MMMM
     * yyyy, hh:mm a" and pairs it with txnId and the intent's order id. It returns null if
     * anything in the block throws, and it needs a non-empty list.
     */
    private Orders getHeader(ArrayList<Orders> orderList) {
        Orders header = null;
        try {
            String formattedDate = Utils.parseDate(orderList.get(0).getCreated(), "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy, hh:mm a");
            header = new Orders();
            header.setCreated(formattedDate);
            header.setTxn(txnId);
            header.setOrder_id(Integer.valueOf(orderId));
            header.setType(HEADER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return header;
    }

    /**
     * activity and context must be set here before getOrdersDetail runs, since the network check
     * and the preference read use them.
     */
    private void initialise() {
        activity = this;
        context = this;
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(AppConstant.Title.DETAIL);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecorator(ContextCompat.getDrawable(context, R.drawable.divider)));
        iv_empty_state = (ImageView) findViewById(R.id.iv_empty_state);
        iv_back.setOnClickListener(this);
    }

    /**
     * A new adapter is built on each call rather than refreshing an existing one; currentTime must
     * already be set by the reply.
     */
    private void setAdapter(ArrayList<Orders> orderList) {
        recyclerView.setVisibility(View.VISIBLE);
        PaidDetailAdapter paidDetailAdapter = new PaidDetailAdapter(activity, orderList, context, currentTime);
        recyclerView.setAdapter(paidDetailAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * The tag "list" just closes this screen, revealing the one beneath. Any other tag opens
     * OrderActivity first, so the user lands on the order list.
     */
    @Override
    public void onBackPressed() {
        if (type.equalsIgnoreCase("list")) {
            finish();
        } else {
            startActivity(new Intent(activity, OrderActivity.class));
            finish();
        }
    }

    /**
     * Wrapping the base context with Calligraphy lets its configured fonts apply to the views
     * inflated here.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }
}
