/*
 * A payment hub screen placed inside MainActivity's shared frame and bottom bar, with the wish tab
 * drawn as selected. Every tap goes through one onClick: most cases start other screens, while the
 * epay link sends a GET to the server's dorvaro user endpoint for the stored mobile number. The
 * shared webServiceListener dispatches replies by the CALL_API tag, which is set just before the
 * request. epayCheckCustomerResponse then toasts whether the customer is registered. Results
 * tagged DorvaRoPaymentManager.PAYMENT_REQUEST arrive through onActivityResult and are turned into
 * toasts by dorvaRoResponse.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dalvania.R;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.AppConstant;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.EPayModel;

import in.dorvaro.android.DorvaRoPaymentManager;
import in.dorvaro.android.PaymentResponse;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PayActivity extends MainActivity implements View.OnClickListener {

    private Context context;
    private Activity activity;
    /**
     * Read once from preferences in initialise, each defaulting to an empty string; of these, only
     * mobile is used by the requests here.
     */
    private String personId, firstName, lastName, mobile;

    /**
     * CALL_API holds the id of the request in flight, and the listener acts only when it equals
     * CHECK_CUST_EPAY.
     */
    private final int CHECK_CUST_EPAY = 1;
    private int CALL_API = 0;
    /**
     * Base for epay calls; the registration check appends "user/" and the mobile number, giving
     * SERVER + "dorvaro/user/" + mobile.
     */
    private String EPAY_BASE = ServiceConstants.SERVER + "dorvaro/";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into the parent's frame instead of calling setContentView, so the bottom bar
        // set up by MainActivity stays on screen.
        getLayoutInflater().inflate(R.layout.activity_pay, frame);
        initialise();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void initialise() {
        activity = this;
        context = this;
        personId = PreferenceHelper.getFromPreference(context,
                "person_id", "");
        firstName = PreferenceHelper.getFromPreference(context,
                "first_name", "");
        lastName = PreferenceHelper.getFromPreference(context,
                "last_name", "");
        mobile = PreferenceHelper.getFromPreference(context,
                "mobile", "");

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(AppConstant.Title.PAY);

        // Loaded from assets on each onCreate and set directly on the five payment link labels.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "SF-Pro-Display-Bold.ttf");
        TextView tv_lazy = (TextView) findViewById(R.id.tv_link_lazy);
        TextView tv_epay = (TextView) findViewById(R.id.tv_link_epay);
        TextView tv_sodexo = (TextView) findViewById(R.id.tv_link_sodexo);
        TextView tv_paytm = (TextView) findViewById(R.id.tv_link_paytm);
        TextView tv_amazon = (TextView) findViewById(R.id.tv_link_amazon);

        tv_lazy.setTypeface(typeface);
        tv_epay.setTypeface(typeface);
        tv_sodexo.setTypeface(typeface);
        tv_paytm.setTypeface(typeface);
        tv_amazon.setTypeface(typeface);

        TextView tv_view_trans = (TextView) findViewById(R.id.tv_view_trans);
        // The label is built as HTML so that it renders underlined.
        tv_view_trans.setText(Html.fromHtml("<span style=\"color:#F57F17\"><u>"+ "View Transactions" + "</u></span>"));
        Button btn_add_money = (Button) findViewById(R.id.btn_addmoney);

        iv_back.setOnClickListener(this);
        tv_view_trans.setOnClickListener(this);
        btn_add_money.setOnClickListener(this);
        tv_epay.setOnClickListener(this);
        tv_lazy.setOnClickListener(this);

        // These tab views are inherited from MainActivity and must exist before initialise runs,
        // which the super.onCreate call above provides.
        ll_scanqr.setOnClickListener(this);
        ll_products.setOnClickListener(this);
        ll_orders.setOnClickListener(this);
        ll_wish.setOnClickListener(this);
        ll_more.setOnClickListener(this);

        setBottomTab();
    }

    /**
     * Tints every bottom tab icon and label grey except the wish tab, which gets colorPrimary to
     * mark it as current.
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
     * Each navigation case starts a screen without finishing this one, so back returns here; the
     * epay link runs the registration check instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.btn_addmoney:
                startActivity(new Intent(context, AddMoneyActivity.class));
                break;
            case R.id.tv_view_trans:
                startActivity(new Intent(context, WalletActivity.class));
                break;
            case R.id.tv_link_epay:
                checkCustomerRegistered();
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
            case R.id.ll_more:
                startActivity(new Intent(context, MoreActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Sets the tag before sending so the shared listener knows which reply it receives; offline it
     * only shows an alert.
     */
    private void checkCustomerRegistered() {
        if (Utils.isNetworkAvailable(activity)) {
            CALL_API = CHECK_CUST_EPAY;
            String url = EPAY_BASE + "user/" + mobile;
            ServiceUtils.funcJsonObjectRequestGet(context, url, webServiceListener);
        } else {
            Utils.showAlert(context, "Error", "Please check your internet connectivity!");
        }
    }

    private WebServiceListener webServiceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String responseString) {
            // Replies arriving under any other tag are ignored.
            if (CALL_API == CHECK_CUST_EPAY) {
                epayCheckCustomerResponse(responseString);
            }
        }

        @Override
        public void onServiceError(VolleyError error) {
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    };

    /**
     * The reply is first parsed as a JSONObject, so text that is not an object throws before Gson
     * runs. A missing isRegistered value also throws, and the catch shows no toast. Values such as
     * "TRUE" or "True" count as registered.
     */
    private void epayCheckCustomerResponse(String responseString) {
        try {
            JSONObject epayJson = new JSONObject(responseString);
            EPayModel epay = new Gson().fromJson(epayJson.toString(), EPayModel.class);
            String is_registered = epay.getIsRegistered();
            if (is_registered.toLowerCase().equalsIgnoreCase("true")) {
                Toast.makeText(activity, "Registered customer", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "Customer not registered", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every interface and each of its addresses in enumeration order and returns the first
     * non-loopback one, IPv4 or IPv6. It returns null if there is none or if listing the
     * interfaces fails.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the superclass call above.
        if (requestCode == DorvaRoPaymentManager.PAYMENT_REQUEST) {
            dorvaRoResponse(resultCode, data);
        }
    }

    /**
     * Only statuses 200 and 400 under RESULT_OK, and 800 and 600 under RESULT_CANCELED, produce a
     * toast; the cancel cases show the response's own message. Any other status or result code, or
     * missing data or response, shows nothing.
     */
    private void dorvaRoResponse(int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                if (data != null) {
                    PaymentResponse paymentResponse = data.getParcelableExtra(DorvaRoPaymentManager.PAYMENT_RESPONSE);
                    if (paymentResponse != null) {
                        if (paymentResponse.getStatus() == 200) {
                            Toast.makeText(this, "Payment Success", Toast.LENGTH_SHORT).show();
                        } else if (paymentResponse.getStatus() == 400) {
                            Toast.makeText(this, "Payment Failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case RESULT_CANCELED:
                if (data != null) {
                    PaymentResponse paymentResponse = data.getParcelableExtra(DorvaRoPaymentManager.PAYMENT_RESPONSE);
                    if (paymentResponse != null) {
                        if (paymentResponse.getStatus() == 800) {
                            Toast.makeText(this, paymentResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        } else if (paymentResponse.getStatus() == 600) {
                            Toast.makeText(this, paymentResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Only finishes; unlike PaidDetailActivity it never opens another screen on the way out.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

}
