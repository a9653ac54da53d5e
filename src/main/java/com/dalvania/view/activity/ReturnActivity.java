/*
 * Lets a signed-in customer pick one of their orders and send a message about it as a ticket
 * request. On start it posts the stored customer id to fetch orders and fills a spinner from the
 * reply. On submit it validates the email and the message, then posts the ticket. Both requests
 * share one WebServiceListener, and the CALLAPI field, set just before each request, decides
 * whether a reply goes to orderResponse or reqResponse. A successful ticket saves the email and
 * requester id to preferences, and its alert leads to restarting SupportActivity and closing this
 * screen.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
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
import com.dalvania.listener.DialogListener;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Orders;
import com.dalvania.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ReturnActivity extends AppCompatActivity implements View.OnClickListener {

    private Activity activity;
    private Context context;

    /**
     * Read from preferences once in initialise. If the user had to type an email, submit
     * overwrites email with it. fullname joins the first and last name with a space.
     */
    private String personId, fullname, email, mobile;

    private TextView tv_empty_state;
    private Spinner sp_order;
    private EditText et_email, et_msg;
    private LinearLayout ll_email, ll_orders, ll_main;
    private ScrollView scrollView;

    /**
     * Request codes stored in CALLAPI so the shared listener can tell which reply it is handling.
     */
    private final int GET_ORDER = 1;
    private final int REQUEST = 2;

    /**
     * Starts at 0, which no listener case matches. Each request sets it just before sending, so a
     * reply is routed by whichever code was set last; this relies on one request being in flight
     * at a time.
     */
    private int CALLAPI = 0;
    /**
     * Parallel lists built by orderResponse. orderlist holds the labels shown in the spinner and
     * orderIdlist holds the raw ids at the same positions, so a spinner position indexes straight
     * into orderIdlist. Both stay null until the first order reply is parsed.
     */
    ArrayList<String> orderIdlist;
    List<String> orderlist;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_return);

        initialise();
        // Runs after initialise because it needs the activity, the context and tv_empty_state,
        // which are all set there.
        getOrders();

    }

    /**
     * Posts a JSON Orders body that carries only the customer id to the orders endpoint. Without
     * network it shows the connectivity message in tv_empty_state and sends nothing.
     */
    private void getOrders() {
        if (Utils.isNetworkAvailable(activity)) {
            String person_id = PreferenceHelper.getFromPreference(context, "person_id", "");
            // Set before the request so the listener routes the reply to orderResponse.
            CALLAPI = GET_ORDER;
            Orders orders = new Orders();
            orders.setCustomer_id(person_id);
            String requestString = JsonUtils.getJsonString(orders);
            ServiceUtils.funcJsonObjectRequestPOST1(context, ServiceConstants.ORDERS_ID, webServiceListener, requestString);
        } else {
            tv_empty_state.setVisibility(View.VISIBLE);
            tv_empty_state.setText("Please check your internet connectivity!");
        }
    }

    /**
     * Handles the ticket reply. Success needs the status to equal the success value, ignoring
     * case; then message and requester_id are read. A missing key makes org.json throw, which
     * lands in the catch and shows the generic error alert instead.
     */
    private void reqResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.d("--- ORDER RESPONSE ---", response);
            if (jsonObject.getString(ServiceConstants.STATUS) != null
                    && jsonObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                String message = jsonObject.getString(ServiceConstants.MESSAGE);
                String requester_id = jsonObject.getString("requester_id");
                // Saving the email means a later visit finds it in preferences, so initialise
                // keeps the email field hidden.
                PreferenceHelper.putToPreference(context, "email", email);
                PreferenceHelper.putToPreference(context, "fresh_desk_id", requester_id);
                // Only this success alert passes dialogListener; the error alerts are shown
                // without one.
                Utils.showAlert(context, "Success", message, dialogListener);
            } else {
                String message = jsonObject.getString(ServiceConstants.MESSAGE);
                Utils.showAlert(context, "Error", message);
            }
        } catch (Exception e) {
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
            e.printStackTrace();
        }
    }

    /**
     * Turns the order reply into spinner entries. A non-success status or an empty data array
     * shows the no-purchases message. Any parse failure, including a non-numeric id, shows the
     * generic error text.
     */
    private void orderResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.d("--- ORDER RESPONSE ---", response);
            // Rebuilt on every reply, so labels and ids start empty and stay aligned.
            orderlist = new ArrayList<>();
            orderIdlist = new ArrayList<>();
            if (jsonObject.getString(ServiceConstants.STATUS) != null
                    && jsonObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray != null && jsonArray.length() > 0) {
                    scrollView.setVisibility(View.VISIBLE);
                    int i;
                    for (i = 0; i < jsonArray.length(); i++) {

                        Gson gson = new Gson();
                        Product product = gson.fromJson(jsonArray.get(i).toString(), Product.class);

                        // Ids are zero-padded to six digits: id "42" becomes "#000042". A longer
                        // id such as "1234567" stays "#1234567", because %06d only pads and never
                        // truncates.
                        int j = Integer.valueOf(product.getId());
                        String orderid = "#" + String.format("%06d", j);

                        orderlist.add(orderid);
                        orderIdlist.add(product.getId());
                    }
                    ll_orders.setVisibility(View.VISIBLE);
                    // The placeholder goes in at index 0 of both lists, with id "0", after the
                    // loop so the real orders shift together. For ids 7 and 15 the labels become
                    // the placeholder, "#000007" and "#000015", and the ids become "0", "7" and
                    // "15"; spinner position 2 selects "15".
                    orderlist.add(0, "Select Your Order Number");
                    orderIdlist.add(0, "0");
                    ArrayAdapter<String> dataAdapterStatus;
                    dataAdapterStatus = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, orderlist);
                    dataAdapterStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp_order.setAdapter(dataAdapterStatus);
                } else {
                    tv_empty_state.setVisibility(View.VISIBLE);
                    tv_empty_state.setText("You havn't purchased any product from our store yet.");
                }
            } else {
                ll_orders.setVisibility(View.GONE);
                tv_empty_state.setVisibility(View.VISIBLE);
                tv_empty_state.setText("You havn't purchased any product from our store yet.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            tv_empty_state.setVisibility(View.VISIBLE);
            tv_empty_state.setText("Oops ! An error occured while fetching data. Please try again.");
        }
    }

    /**
     * Shared by both requests; each callback branches on CALLAPI to decide what the reply or error
     * belongs to.
     */
    private WebServiceListener webServiceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String response) {
            switch (CALLAPI) {
                case GET_ORDER:
                    orderResponse(response);
                    break;
                case REQUEST:
                    reqResponse(response);
                    break;
            }
        }

        @Override
        public void onServiceError(VolleyError volleyError) {
            // A failed order load is shown in tv_empty_state. A failed ticket pops an alert and
            // leaves the form as it was.
            switch (CALLAPI) {
                case GET_ORDER:
                    tv_empty_state.setVisibility(View.VISIBLE);
                    tv_empty_state.setText("Oops ! An error occured while fetching data. Please try again.");
                    break;
                case REQUEST:
                    Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
                    break;
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Caches the context and the signed-in user's details and binds the views. It must run before
     * getOrders and before any click is handled.
     */
    private void initialise() {

        activity = ReturnActivity.this;
        context = ReturnActivity.this;

        personId = PreferenceHelper.getFromPreference(context, "person_id", "");
        String first_name = PreferenceHelper.getFromPreference(context, "first_name", "");
        String last_name = PreferenceHelper.getFromPreference(context, "last_name", "");
        mobile = PreferenceHelper.getFromPreference(context, "mobile", "");

        // When both names are missing this is a single space, not an empty string.
        fullname = first_name + " " + last_name;

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        TextView submit = (TextView) findViewById(R.id.submit);

        tv_title.setText(AppConstant.Title.REPORT);

        tv_empty_state = (TextView) findViewById(R.id.tv_empty_state);
        ll_main = (LinearLayout) findViewById(R.id.ll_main);
        ll_email = (LinearLayout) findViewById(R.id.ll_email);
        ll_orders = (LinearLayout) findViewById(R.id.ll_orders);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        et_email = (EditText) findViewById(R.id.et_email);
        email = PreferenceHelper.getFromPreference(context, "email", "");
        // The email field is shown only when no email is stored. submit checks this visibility to
        // decide where the email comes from.
        if (email == null || TextUtils.isEmpty(email)) {
            ll_email.setVisibility(View.VISIBLE);
        }
        sp_order = (Spinner) findViewById(R.id.sp_order);
        et_msg = (EditText) findViewById(R.id.et_msg);

        submit.setOnClickListener(this);
        iv_back.setOnClickListener(this);


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.submit:
                submit();
                break;

        }
    }

    private void submit() {
        // The spinner position maps directly into orderIdlist because both lists share the
        // placeholder at index 0; choosing the placeholder yields "0".
        String order_id = orderIdlist.get(sp_order.getSelectedItemPosition());
        String msg = et_msg.getText().toString().trim();

        if (ll_email.getVisibility() == View.VISIBLE) {
            email = et_email.getText().toString().trim();
        }

        // Checks run in order and stop at the first failure: email present, email well-formed,
        // message present, then network.
        if (email == null || TextUtils.isEmpty(email)) {
            Utils.showAlert(context, "Error", "Please enter email id.");
        } else if (!Utils.isValidEmail(email)) {
            Utils.showAlert(context, "Error", "Please enter valid email id.");
        } else if (msg == null || TextUtils.isEmpty(msg)) {
            Utils.showAlert(context, "Error", "Please enter message.");
        } else {
            if (Utils.isNetworkAvailable(activity)) {
                // Marks the coming reply for reqResponse before posting.
                CALLAPI = REQUEST;
                Orders orders = new Orders();
                orders.setOrder_id(Integer.valueOf(order_id));
                orders.setMessage(msg);
                orders.setSender_id(personId);
                orders.setEmail(email);
                orders.setName(fullname);
                orders.setPhone(mobile);
                String requestString = JsonUtils.getJsonString(orders);
                ServiceUtils.funcJsonObjectRequestPOST(context, ServiceConstants.CREATE_TICKET, webServiceListener, requestString);
            } else {
                Utils.showAlert(context, "Error", "Please check your internet connectivity!");
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, not just the first, with the root layout ll_main.
        Utils.setupUI(ll_main, activity, true);
    }

    /**
     * After the success alert, this finishes the SupportActivity instance held in its static
     * activity field. It then starts a new SupportActivity and closes this screen.
     */
    private DialogListener dialogListener = new DialogListener() {
        @Override
        public void onClicked() {
            SupportActivity.activity.finish();
            Intent intent = new Intent(context, SupportActivity.class);
            startActivity(intent);
            finish();
        }
    };

}
