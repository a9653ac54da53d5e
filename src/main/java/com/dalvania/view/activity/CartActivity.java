/*
 * Shows one order's receipt as a list and lets the user pay its unpaid balance. onCreate binds the
 * views, then newIntent takes the order id from a VIEW deep link (when a person_id is stored) or
 * from the "param" extra, and getCart posts an ORDER_DETAIL request. Each request method stores
 * its kind in CALL_API before sending, and the listener that receives the answer switches on that
 * field to route it. cartDetailResponse builds header, item and footer rows and keeps the unpaid
 * amount in finalAmount, which createOrder and pay reuse when the pay button creates the order and
 * opens WebViewActivity. The static from field records how the screen was opened and decides where
 * back leads.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.AppConstant;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.controller.constants.ServiceUtility;
import com.dalvania.listener.DialogListener;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Cart;
import com.dalvania.model.CreateOrder;
import com.dalvania.model.Orders;
import com.dalvania.model.PayTm;
import com.dalvania.view.adapter.CartAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CartActivity extends AppCompatActivity  implements View.OnClickListener {

    /**
     * Row type tags written into Cart through setType; the rows built by getHeader and getFooter
     * carry HEADER and FOOTER, so the list can tell them apart from the item rows.
     */
    public static final String NORMAL = "normal";
    public static final String HEADER = "header";
    public static final String FOOTER = "footer";
    /**
     * Static, so it outlives this activity and is shared by every instance; newIntent sets it to
     * "deeplink" or to the "param1" extra, and onBackPressed reads it and then resets it to
     * "list".
     */
    public static String from;

    private Button btn_twitter;
    //request types
    private final int SHARE_TWITTER = 1;
    private final int PAYMENT = 2;
    private final int PAYTM_PAYMENT = 3;
    private final int CHECK_STATUS = 4;
    private final int CREATE_ORDER = 5;
    private final int CART_DETAIL = 6;

    /**
     * Kind of the request last sent. It starts at 0, which matches no case, so a response arriving
     * before any request is ignored by every listener switch. Because one field routes all
     * answers, only one request should be in flight at a time, or an earlier answer is handled as
     * the later kind.
     */
    private int CALL_API = 0;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set by newIntent; getCart parses it with Integer.valueOf, so a non-numeric id throws, and
     * onCreate's catch then shows the empty state.
     */
    private String orderId;

    private Activity activity;
    private Context context;
    private String personId;
    private boolean isLogin = true;

    private LinearLayout ll_button;
    private LinearLayout ll_empty_state;
    private RelativeLayout rl_main;
    private Button btn_pay;

    private ImageView iv_empty_state;
    /**
     * The amount_unpaid string from the last successful detail response; it stays null until one
     * arrives and is sent as the amount by createOrder, payPayTm and pay.
     */
    private String finalAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialise must run before newIntent, because getCart and the empty-state path use the
        // views it binds.
        setContentView(R.layout.activity_cart);
        initialise();
        try {
            newIntent(getIntent());
        } catch (final Exception e1) {
            e1.printStackTrace();
            // Any failure while reading the intent or starting the load, such as a bad order id,
            // leaves the user on the empty state instead of a blank screen.
            ll_empty_state.setVisibility(View.VISIBLE);
        }
    }

    /*Get cart items*/
    private void getCart(boolean isSingleProd) {
        // Without a network, the empty-state image switches to no_connection and is shown; no
        // request is made.
        if (Utils.isNetworkAvailable(activity)) {
            CALL_API = CART_DETAIL;
            // The no_result image is set before sending, so if the detail response later turns out
            // empty, the empty state already shows the right picture.
            iv_empty_state.setImageResource(R.drawable.no_result);
            String person_id = PreferenceHelper.getFromPreference(context, "person_id", "");
            Orders orders = new Orders();
            orders.setOrder_id(Integer.valueOf(orderId));
            orders.setCustomer_id(person_id);

            // Chooses between the authenticated POST helper and funcJsonObjectRequestPOST1; both
            // calls in newIntent pass true.
            if (isSingleProd) {
                ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.ORDER_DETAIL, webServiceListener, JsonUtils.getJsonString(orders));
            } else {
                ServiceUtils.funcJsonObjectRequestPOST1(context, ServiceConstants.ORDER_DETAIL, webServiceListener, JsonUtils.getJsonString(orders));
            }
        } else {
            iv_empty_state.setImageResource(R.drawable.no_connection);
            ll_empty_state.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the header row from the first item's created string, split into a date and a time; if
     * either conversion throws, it logs and returns null.
     */
    private Cart getHeader(String date) {
        try {
            String account_date = getDate(date);
            String account_time = convertTime(date);


            Cart cartHeader = new Cart();
            cartHeader.setCreated(account_date);
            cartHeader.setTime(account_time);
            cartHeader.setType(HEADER);

            return cartHeader;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String convertTime(String date) {
        // Given these patterns, a created value whose time part is 14:05:00 becomes "02:05 PM".
        return Utils.parseDate(date, "yyyy-MM-dd HH:mm:ss", "hh:mm a");
    }

    private static String getDate(String date) {
        return Utils.formattedDate(date);
    }

    /**
     * Carries the three totals from the response into the footer row as strings, unchanged.
     */
    private Cart getFooter(String total_amount, String amount_paid, String amount_unpaid) {

        try {
            Cart cart = new Cart();
            cart.setTotalPrice(total_amount);
            cart.setAmount_paid(amount_paid);
            cart.setAmount_unpaid(amount_unpaid);
            cart.setType(FOOTER);
            return cart;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /*initialise*/
    private void initialise() {
        // Both fields point at this activity; personId is read once here, while getCart and
        // createOrder read person_id again at call time.
        activity = this;
        context = this;
        personId = PreferenceHelper.getFromPreference(context, "person_id", "");
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(AppConstant.Title.RECEIPT);
        rl_main = (RelativeLayout) findViewById(R.id.rl_main);
        ll_empty_state = (LinearLayout) findViewById(R.id.ll_empty_state);
        ll_button = (LinearLayout) findViewById(R.id.ll_button);
        btn_pay = (Button) findViewById(R.id.btn_pay);
        btn_twitter = (Button) findViewById(R.id.btn_twitter);
        iv_empty_state = (ImageView) findViewById(R.id.iv_empty_state);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        // Adds a vertical divider between the rows.
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        iv_back.setOnClickListener(this);
        btn_pay.setOnClickListener(this);
        btn_twitter.setOnClickListener(this);
    }

    /**
     * Makes the list, its container and the button bar visible and attaches a new CartAdapter over
     * the given rows, replacing any earlier adapter.
     */
    private void setAdapter(ArrayList<Cart> list) {
        rl_main.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        ll_button.setVisibility(View.VISIBLE);
        CartAdapter adapter = new CartAdapter(activity, list, context);
        recyclerView.setAdapter(adapter);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the layout's custom fonts apply.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.btn_twitter:
                // Opens the Twitter intent with fixed text, using SHARE_TWITTER as the request
                // code.
                startActivityForResult(Utils.getTwitterIntent(context, "Text that will be tweeted"), SHARE_TWITTER);
                break;

            case R.id.btn_pay:
                // Pay first creates the order; the payment page opens only after
                // createOrderResponse receives a txn_id.
                createOrder();
                break;
        }

    }

    /*create order*/
    private void createOrder() {
        // Posts the order as type "product" with the unpaid amount; CALL_API is set first so
        // webServiceListener routes the answer to createOrderResponse.
        if (Utils.isNetworkAvailable(activity)) {
            CALL_API = CREATE_ORDER;
            String personId = PreferenceHelper.getFromPreference(context, "person_id","");
            CreateOrder createOrder = new CreateOrder();
            createOrder.setOrder_id(orderId);
            createOrder.setCustomer_id(personId);
            createOrder.setOrder_type("product");
            createOrder.setAmount(finalAmount);
            ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.CREATE_ORDER, webServiceListener, JsonUtils.getJsonString(createOrder));
        } else {
            Utils.showAlert(context, "Error", "Please check your internet connectivity!");
        }
    }

    /*-------Service Task-------*/
    private void payPayTm() {
        // Posts the customer, order and amount to GENERATE_CHECKSUM through serviceListener, which
        // routes the answer on PAYTM_PAYMENT.
        if (Utils.isNetworkAvailable(activity)) {
            CALL_API = PAYTM_PAYMENT;
            PayTm payTm = new PayTm();
            payTm.setCUST_ID(String.valueOf(personId));
            payTm.setORDER_ID(String.valueOf(orderId));
            payTm.setTXN_AMOUNT(finalAmount);
            ServiceUtils.funcJsonObjectRequestPOSTPaytm(context, ServiceConstants.GENERATE_CHECKSUM, serviceListener, JsonUtils.getJsonString(payTm));
        } else {
            Utils.showAlert(context, "Error", "Please check your internet connectivity!");
        }
    }

    /**
     * Builds the WebViewActivity intent for the card payment. The txnID from the create-order
     * response becomes "order_id", while the screen's own order id goes in "was_order_id"; the
     * local orderId shadows the field, which is why this.orderId is written below.
     */
    private void pay(String txnID) {

        String currency = "INR";
        String amount = finalAmount;
        String orderId = Long.valueOf(System.currentTimeMillis() / 1000).toString();

        String firstName = PreferenceHelper.getFromPreference(context, "first_name","");
        String lastName = PreferenceHelper.getFromPreference(context, "last_name","");
        String mobileNumber = PreferenceHelper.getFromPreference(context, "mobile","");

        String accessCode = ServiceUtility.chkNull("YOUR_ACCESS_CODE").toString().trim();
        String merchantId = ServiceUtility.chkNull("YOUR_MERCHANT_ID").toString().trim();

        String currencyCode = ServiceUtility.chkNull(currency).toString().trim();
        String amountValue = ServiceUtility.chkNull(amount).toString().trim();


        // The page opens only if access code, merchant id, currency and amount are all non-empty
        // after trimming; otherwise nothing happens and no message is shown.
        if (!accessCode.equals("") && !merchantId.equals("") && !currencyCode.equals("") && !amountValue.equals("")) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("access_code", ServiceUtility.chkNull("YOUR_ACCESS_CODE").toString().trim());
            intent.putExtra("merchant_id", ServiceUtility.chkNull("YOUR_MERCHANT_ID").toString().trim());
            intent.putExtra("order_id", ServiceUtility.chkNull(txnID).toString().trim());
            intent.putExtra("currency", ServiceUtility.chkNull(currency).toString().trim());
            intent.putExtra("amount", ServiceUtility.chkNull(amount).toString().trim());
            intent.putExtra("billing_name", ServiceUtility.chkNull(firstName).toString().trim());
            intent.putExtra("billing_tel", ServiceUtility.chkNull(mobileNumber).toString().trim());
            intent.putExtra("billing_country", ServiceUtility.chkNull("India").toString().trim());
            // Redirect and cancel both return to the same product response script on
            // ServiceConstants.SERVER, and the RSA key is fetched from the same server.
            intent.putExtra("redirect_url", ServiceUtility.chkNull(ServiceConstants.SERVER + "wsale/CCAVResponseProduct.php").toString().trim());
            intent.putExtra("cancel_url", ServiceUtility.chkNull(ServiceConstants.SERVER + "wsale/CCAVResponseProduct.php").toString().trim());
            intent.putExtra("rsa_key_url", ServiceUtility.chkNull(ServiceConstants.SERVER + "wsale/GetRSA.php").toString().trim());
            intent.putExtra("was_order_id", ServiceUtility.chkNull(this.orderId).toString().trim());
            // Marks the payment as started from the cart screen.
            intent.putExtra("param", "cart");

            startActivity(intent);
        }
    }

    /**
     * On a success status it opens the orders screen and finishes this one, so back does not
     * return to a paid receipt. A missing status key throws, and the catch only logs it.
     */
    private void twitterResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString(ServiceConstants.STATUS) != null && jsonObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                //on success open orders
                startActivity(new Intent(activity, OrderActivity.class));
                finish();
            } else {
                Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles answers for CART_DETAIL and CREATE_ORDER; any other CALL_API value is dropped. Every
     * network error shows the same generic alert, whatever the request was.
     */
    private WebServiceListener webServiceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String response) {

            switch (CALL_API) {

                case CART_DETAIL:
                    cartDetailResponse(response);
                    break;

                case CREATE_ORDER:
                    createOrderResponse(response);
                    break;


            }

        }

        @Override
        public void onServiceError(VolleyError error) {
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    };

    /**
     * Routes answers for the PAYTM_PAYMENT and CHECK_STATUS kinds, with the same generic alert on
     * error.
     */
    private WebServiceListener serviceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String response) {

            switch (CALL_API) {

                case PAYTM_PAYMENT:
                    paytmPaymentResponse(response);
                    break;

                case CHECK_STATUS:
                    checkStatusResponse(response);
                    break;
            }

        }

        @Override
        public void onServiceError(VolleyError error) {
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    };

    /**
     * Routes answers for the SHARE_TWITTER and PAYMENT kinds, with the same generic alert on
     * error.
     */
    private WebServiceListener listener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String response) {

            switch (CALL_API) {

                case SHARE_TWITTER:
                    twitterResponse(response);
                    break;

                case PAYMENT:
                    paymentResponse(response);
                    break;
            }

        }

        @Override
        public void onServiceError(VolleyError error) {
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    };


    private void checkStatusResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getString throws when the status key is missing, so such a response ends in the
            // catch and only logs, with no alert.
            if (jsonObject.getString(ServiceConstants.STATUS) != null && jsonObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                Log.d("-- CHECK STATUS RESP --", response);
                Toast.makeText(activity, "Checkstatus success", Toast.LENGTH_SHORT).show();
            } else {
                Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*paytm response*/
    private void paytmPaymentResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject != null) {
                // Maps the whole response onto a PayTm object with Gson.
                PayTm paytm = new Gson().fromJson(jsonObject.toString(), PayTm.class);
            } else {
                Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*response from create order*/
    private void createOrderResponse(String response) {
        try {
            Log.d("---CREATEORDER RESP---", response);
            JSONObject jsonObject = new JSONObject(response);
            // On a success status the txn_id is passed to pay, which opens the payment page; a
            // missing txn_id throws and is only logged.
            if (jsonObject.getString("status") != null && jsonObject.getString("status").equalsIgnoreCase("success")) {
                pay(jsonObject.getString("txn_id"));
            } else {
                Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*response from cart detail*/
    private void cartDetailResponse(String response) {
        try {
            // With a success status and two items in data, the list becomes four rows: header,
            // item, item, footer.
            Log.d("--- CART RESPONSE ---", response);

            ArrayList<Cart> cartList = new ArrayList<>();

            JSONObject jsonObject = new JSONObject(response);

            String amount_paid = "";
            String amount_unpaid = "";
            String total_amount = "";
            if (jsonObject.getString("status") != null && jsonObject.getString("status").equalsIgnoreCase("success")) {


                total_amount = jsonObject.getString("total_amount");
                amount_paid = jsonObject.getString("amount_paid");
                amount_unpaid = jsonObject.getString("amount_unpaid");
                // finalAmount changes only on a success status, so a failed reload keeps the
                // previous amount.
                finalAmount = amount_unpaid;


                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element of data is mapped onto a Cart with Gson, keeping the
                        // server's order.
                        Cart cart = new Gson().fromJson(jsonArray.get(i).toString(), Cart.class);
                        cartList.add(cart);
                    }
                }
            }


            // An empty data array or a non-success status hides the list, the buttons and the
            // Twitter button and shows the empty state.
            if (cartList != null && cartList.size() > 0) {
                // The header takes its date and time from the first item's created value.
                Cart headerCart = getHeader(cartList.get(0).getCreated());
                Cart cartFooterTotal = getFooter(total_amount, amount_paid, amount_unpaid);
                // The header goes in at index 0 and the footer is appended last, so the item rows
                // stay between them.
                cartList.add(0, headerCart);
                cartList.add(cartFooterTotal);
                setAdapter(cartList);

            } else {
                recyclerView.setVisibility(View.GONE);
                ll_button.setVisibility(View.GONE);
                rl_main.setVisibility(View.GONE);
                btn_twitter.setVisibility(View.GONE);
                ll_empty_state.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*payment response*/
    private void paymentResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString(ServiceConstants.STATUS) != null && jsonObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                // The success alert gets dialogListener, so confirming it moves on to the orders
                // screen.
                Utils.showAlert(context, "Order Placed", "Your Order has been placed successfully.", dialogListener);
            } else {
                Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*dialog listener*/
    private DialogListener dialogListener = new DialogListener() {

        @Override
        public void onClicked() {
            // Opens the orders screen and finishes this one.
            Intent intent = new Intent(activity, OrderActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    public void onBackPressed() {

        // A screen opened by deep link has nothing in the app behind it, so back opens
        // ScanQRActivity first; otherwise it just finishes. from is reset to "list" in both
        // branches so a later instance does not inherit the deep link state.
        if ("deeplink".equalsIgnoreCase(from)) {
            from = "list";
            startActivity(new Intent(activity, ScanQRActivity.class));
            finish();
        } else {
            from = "list";
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the UI setup to the root layout on each resume.
        Utils.setupUI(rl_main, activity, true);
    }

    /**
     * For a VIEW intent with data, the order id is everything after the last slash: a data string
     * ending in "/123" gives "123", and a string with no slash is used whole.
     */
    private void newIntent(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            //deeplink
            String person_id = PreferenceHelper.getFromPreference(context, "person_id", "");
            // Without a stored person_id the user is sent to LoginActivity and this screen
            // finishes; the deep link's order id is not kept.
            if(person_id != null && !TextUtils.isEmpty(person_id)) {
                //logged in: order id is the last path segment
                this.orderId = data.substring(data.lastIndexOf("/") + 1);
                from = "deeplink";
                getCart(true);
            } else {
                //not logged in
                Intent deeplinkIntent = new Intent(CartActivity.this, LoginActivity.class);
                startActivity(deeplinkIntent);
                finish();
            }

        } else {
            //from app
            if (getIntent().getExtras() != null) {
                // Without extras, nothing is loaded and the screen stays as laid out.
                this.orderId = getIntent().getExtras().getString("param");
                from = getIntent().getExtras().getString("param1");

                getCart(true);
            }
        }
    }
}
