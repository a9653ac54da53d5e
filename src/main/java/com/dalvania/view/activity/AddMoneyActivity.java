/*
 * Lets the user top up a wallet: on creation it loads the current balance, a TextWatcher and three
 * quick-add buttons keep the amount field within five whole digits and two decimals, and the add
 * button posts a create-fund request. A successful reply carries txn_id, which pay() packs with
 * the gateway codes, stored billing details and server URLs into an Intent for WebViewActivity.
 * CALL_API records which request is pending so the shared listener routes each reply, and finalAmt
 * carries the amount from the request to its reply.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.AppConstant;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.controller.constants.ServiceUtility;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.RechargeOrder;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddMoneyActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText et_amt;
    private TextView tv_avail_balance;
    private Activity activity;
    private Context context;
    private LinearLayout ll_main;


    final private int ADD_MONEY = 1, GET_BALANCE = 2, CREATE_ORDER = 3;
    /**
     * Set just before each request; the listener handles ADD_MONEY and GET_BALANCE and ignores
     * other values.
     */
    private int CALL_API = 0;
    /**
     * Amount string last sent to the create-fund call, reused when the reply arrives because pay()
     * needs it and the reply handler only reads txn_id from the server.
     */
    private String finalAmt = "0";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);
        initialise();
        // Runs after initialise because its reply writes to tv_avail_balance.
        getBalance();
    }

    // getting user balance
    private void getBalance() {
        // Posts the stored customer id to the balance endpoint; when offline nothing is sent and
        // the balance text stays as laid out.
        if (Utils.isNetworkAvailable(activity)) {
            CALL_API = GET_BALANCE;
            String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
            RechargeOrder rechargeOrder = new RechargeOrder();
            rechargeOrder.setCustomer_id(personId);
            ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.CHECK_BALANCE,
                    webServiceListener, JsonUtils.getJsonString(rechargeOrder));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Utils.setupUI(ll_main, this, true);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void initialise() {
        activity = this;
        context = this;
        ll_main = findViewById(R.id.ll_main);
        et_amt = findViewById(R.id.et_amt);
        tv_avail_balance = findViewById(R.id.tv_avail_balance);

        TextView tv_add100 = findViewById(R.id.tv_add100);
        TextView tv_add200 = findViewById(R.id.tv_add200);
        TextView tv_add500 = findViewById(R.id.tv_add500);
        Button btn_addmoney = findViewById(R.id.btn_addmoney);

        ImageView ivBack = findViewById(R.id.iv_back);
        TextView tv_title = findViewById(R.id.tv_title);

        tv_title.setText(AppConstant.Title.ADD_MONEY);

        // Listeners
        ivBack.setOnClickListener(this);
        btn_addmoney.setOnClickListener(this);
        tv_add100.setOnClickListener(this);
        tv_add200.setOnClickListener(this);
        tv_add500.setOnClickListener(this);

        // Edittext validations
        et_amt.addTextChangedListener(new TextWatcher() {

            // Runs after every edit, including the ones it makes itself with setText; the re-entry
            // sees the trimmed text and falls through unchanged. A lone 0 or dot is cleared, so
            // the amount cannot start with either; with a dot the cap is 8 characters and more
            // than two decimals drop the last character, e.g. 12.345 has tail .345 of length 4 and
            // becomes 12.34; without a dot a sixth digit is dropped, e.g. 123456 becomes 12345,
            // wherever the cursor was.
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 1) {
                    if (s.toString().equalsIgnoreCase("0") || s.toString().equalsIgnoreCase(".")) {
                        et_amt.setText("");
                    }
                } else if (s.toString().contains(".")) {
                    // Eight fits five whole digits, the dot and two decimals.
                    setEditTextMaxLength(8);
                    String textAfterdot = s.toString().substring(s.toString().indexOf("."));
                    if (textAfterdot.length() > 3) {
                        String finalString = s.toString().substring(0, s.toString().length() - 1);
                        et_amt.setText(finalString);
                        // Cursor moved to the end so typing continues after the trimmed text.
                        et_amt.setSelection(finalString.length());
                    }
                } else if (s.toString().length() > 5) {
                    String finalString = s.toString().substring(0, s.toString().length() - 1);
                    et_amt.setText(finalString);
                    et_amt.setSelection(finalString.length());
                } else {
                    // Six lets one extra digit through so the branch above can trim it; a plain
                    // amount thus tops out at 99999.
                    setEditTextMaxLength(6);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

    }


    // Onclicks
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back: {
                onBackPressed();
                break;
            }
            case R.id.tv_add100: {
                // Adds 100 to the current value as a float and only updates when the sum stays
                // below 100000; otherwise the field is left as is. Float.toString prints a dot for
                // these values, so a whole result such as 250 + 100 = 350.0 has its zero fraction
                // stripped to show 350, while 12.5 + 100 shows 112.5.
                if (et_amt.getText().toString().length() > 0) {
                    float amt = Float.valueOf(et_amt.getText().toString()) + 100;
                    if (amt < 100000) {
                        if (String.valueOf(amt).contains(".")) {
                            setEditTextMaxLength(8);
                            // Digits after the dot parsed as an int; zero means the sum is whole.
                            int count = Integer.valueOf(String.valueOf(amt).substring(String.valueOf(amt).indexOf(".") + 1));
                            if (count == 0) {
                                String finaM = String.valueOf(amt).substring(0, String.valueOf(amt).indexOf("."));
                                et_amt.setText(finaM);
                                et_amt.setSelection(finaM.length());
                            } else {
                                et_amt.setText(String.valueOf(amt));
                                et_amt.setSelection(String.valueOf(amt).length());
                            }
                        }

                    }
                } else {
                    // An empty field simply takes the button's amount.
                    et_amt.setText("100");
                }
                break;
            }
            case R.id.tv_add200: {
                if (et_amt.getText().toString().length() > 0) {
                    // Same steps as the 100 button with 200 added.
                    float amt = Float.valueOf(et_amt.getText().toString()) + 200;
                    if (amt < 100000) {
                        if (String.valueOf(amt).contains(".")) {
                            setEditTextMaxLength(8);
                            int count = Integer.valueOf(String.valueOf(amt).substring(String.valueOf(amt).indexOf(".") + 1));
                            if (count == 0) {
                                String finaM = String.valueOf(amt).substring(0, String.valueOf(amt).indexOf("."));
                                et_amt.setText(finaM);
                                et_amt.setSelection(finaM.length());
                            } else {
                                et_amt.setText(String.valueOf(amt));
                                et_amt.setSelection(String.valueOf(amt).length());
                            }
                        }

                    }
                } else {
                    et_amt.setText("200");
                }
                break;
            }
            case R.id.tv_add500: {
                if (et_amt.getText().toString().length() > 0) {
                    // Same steps as the 100 button with 500 added.
                    float amt = Float.valueOf(et_amt.getText().toString()) + 500;
                    if (amt < 100000) {
                        if (String.valueOf(amt).contains(".")) {
                            setEditTextMaxLength(8);
                            int count = Integer.valueOf(String.valueOf(amt).substring(String.valueOf(amt).indexOf(".") + 1));
                            if (count == 0) {
                                String finaM = String.valueOf(amt).substring(0, String.valueOf(amt).indexOf("."));
                                et_amt.setText(finaM);
                                et_amt.setSelection(finaM.length());
                            } else {
                                et_amt.setText(String.valueOf(amt));
                                et_amt.setSelection(String.valueOf(amt).length());
                            }
                        }
                    }
                } else {
                    et_amt.setText("500");
                }
                break;
            }
            case R.id.btn_addmoney: {
                if (Utils.isNetworkAvailable(activity)) {
                    if (!TextUtils.isEmpty(et_amt.getText().toString())) {
                        // The text is normalised through Float before sending, so 150 is sent as
                        // 150.0 and 12.5 stays 12.5.
                        getOrderId(String.valueOf(Float.valueOf(et_amt.getText().toString()).floatValue()));
                    } else {
                        // Empty field: reported as invalid without any request.
                        Utils.showAlert(this, "Invalid", "Please enter valid amount");
                    }
                } else {
                    Utils.showAlert(context, "Error", "Please check your internet connectivity!");
                }
                break;
            }

            default:
                break;
        }
    }


    // getting order id
    private void getOrderId(String amt) {
        // Builds a RechargeOrder of type recharge for the stored customer, keeps the amount in
        // finalAmt for the reply, and posts it with auth to the create-fund endpoint.
        if (Utils.isNetworkAvailable(activity)) {
            CALL_API = ADD_MONEY;
            String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
            RechargeOrder rechargeOrder = new RechargeOrder();
            rechargeOrder.setCustomer_id(personId);
            rechargeOrder.setOrder_type("recharge");
            rechargeOrder.setAmount(amt);
            finalAmt = amt;
            ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.CREATE_FUND, webServiceListener,
                    JsonUtils.getJsonString(rechargeOrder));
        } else {
            Utils.showAlert(this, "Error", "Please check your internet connectivity!");
        }
    }

    // wallet balance response
    private void getBalanceResponse(String response) {
        // On success, reads wallet_balance from the data object as a string and parses it as a
        // double; positive balances show two decimals after the rupee sign, e.g. 1234.5 as
        // 1234.50, with the separator following the default locale, while zero or negative shows
        // 0. A non-success status leaves the text unchanged.
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(response);
            Log.d("--- ORDER RESPONSE ---", response);
            if (jObj.getString(ServiceConstants.STATUS) != null && jObj.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                JSONObject data = jObj.getJSONObject("data");
                double bal = Double.valueOf(data.getString("wallet_balance"));
                if (bal > 0)
                    tv_avail_balance.setText("Available balance: \u20B9 " + (String.format("%.2f", bal)));
                else {
                    tv_avail_balance.setText("Available balance: \u20B9 0");
                }
            }
        } catch (Exception e) {
            // Parse failures, including a non-numeric balance, are printed and swallowed.
            e.printStackTrace();
        }
    }

    // verify order id
    private void addMoneyResponse(String response) {
        // A success status starts payment with the amount kept in finalAmt and the server's txn_id
        // as order id; otherwise the server message is shown. A reply that fails to parse, or
        // lacks txn_id, shows a generic error.
        JSONObject jObj;
        try {
            jObj = new JSONObject(response);
            Log.d("--- ORDER RESPONSE ---", response);
            if (jObj.getString(ServiceConstants.STATUS) != null && jObj.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                  pay(finalAmt, jObj.getString("txn_id"));
            } else {
                Utils.showAlert(this, "Error", jObj.getString(ServiceConstants.MESSAGE));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showAlert(this, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    }



    // Web service listener dispatching responses by the pending call
    private WebServiceListener webServiceListener = new WebServiceListener() {

        @Override
        public void onServiceResponse(String response) {
            // Routes by the request kind recorded before sending.
            switch (CALL_API) {
                case ADD_MONEY: {
                    addMoneyResponse(response);
                    break;
                }
                case GET_BALANCE: {
                    getBalanceResponse(response);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onServiceError(VolleyError e) {
            // Only a failed create-fund call alerts the user; a failed balance lookup is silent.
            if (CALL_API == ADD_MONEY) {
                Utils.showAlert(AddMoneyActivity.this, "Error",
                        "Oops ! An error occured while fetching data. Please try again.");
            }

        }
    };


    @Override
    public void onBackPressed() {
        // Closes the screen directly.
        finish();
    }


    // Pay for generated order
    private void pay(String amount, String orderId) {
        // Collects the gateway codes, currency, the amount formatted by Utils.formatPrice and
        // billing details from preferences, and opens WebViewActivity only when access code,
        // merchant id, currency and amount are all non-empty after chkNull and trim; otherwise it
        // returns without any message.
        String formatPrice = String.valueOf(Utils.formatPrice(amount));

        String tStamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();

        String firstName = PreferenceHelper.getFromPreference(context, "first_name", "");
        String lastName = PreferenceHelper.getFromPreference(context, "last_name", "");
        String contact = PreferenceHelper.getFromPreference(context, "mobile", "");

        String vAccessCode = ServiceUtility.chkNull("YOUR_ACCESS_CODE").toString().trim();
        String vMerchantId = ServiceUtility.chkNull("YOUR_MERCHANT_ID").toString().trim();
        String vCurrency = ServiceUtility.chkNull("INR").toString().trim();
        String vAmount = ServiceUtility.chkNull(formatPrice).toString().trim();

        // Guard over the four values the gateway request needs.
        if (!vAccessCode.equals("") && !vMerchantId.equals("") && !vCurrency.equals("") && !vAmount.equals("")) {
            Intent intent = new Intent(this, WebViewActivity.class);
            // Each extra is passed through chkNull and trimmed again rather than reusing the
            // checked locals.
            intent.putExtra("access_code", ServiceUtility.chkNull("YOUR_ACCESS_CODE").toString().trim());
            intent.putExtra("merchant_id", ServiceUtility.chkNull("YOUR_MERCHANT_ID").toString().trim());
            intent.putExtra("order_id", ServiceUtility.chkNull(orderId).toString().trim());
            intent.putExtra("currency", ServiceUtility.chkNull("INR").toString().trim());
            intent.putExtra("amount", ServiceUtility.chkNull(formatPrice).toString().trim());


            // The billing name carries only the stored first name.
            intent.putExtra("billing_name", ServiceUtility.chkNull(firstName).toString().trim());

            intent.putExtra("billing_tel", ServiceUtility.chkNull(contact).toString().trim());
            intent.putExtra("billing_country", ServiceUtility.chkNull("India").toString().trim());


            // Redirect and cancel both point to the same response handler under
            // ServiceConstants.SERVER; the key URL sits beside it.
            intent.putExtra("redirect_url", ServiceUtility.chkNull(ServiceConstants.SERVER + "pay/ccavResponseHandler.php").toString().trim());
            intent.putExtra("cancel_url", ServiceUtility.chkNull(ServiceConstants.SERVER + "pay/ccavResponseHandler.php").toString().trim());
            intent.putExtra("rsa_key_url", ServiceUtility.chkNull(ServiceConstants.SERVER + "pay/GetRSA.php").toString().trim());

            // The txn_id is sent twice, as order_id and was_order_id.
            intent.putExtra("was_order_id", ServiceUtility.chkNull(orderId).toString().trim());
            // Marks this flow as addmoney for the receiving activity.
            intent.putExtra("param", "addmoney");
            // This activity is not finished, so it remains beneath the web view.
            startActivity(intent);
        }
    }

    /**
     * Replaces the field's whole filter array with a single LengthFilter, so any filter set
     * earlier is dropped. Shrinking the cap does not cut text already in the field.
     */
    private void setEditTextMaxLength(int length) {
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(length);
        et_amt.setFilters(fArray);
    }

}
