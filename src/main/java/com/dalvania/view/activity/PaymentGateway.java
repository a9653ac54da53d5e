/*
 * Opens a payment page in a WebView by posting a signed form. The amount and id extras become an
 * amount times 100 and a transaction id, which are joined with fixed codes and hashed with SHA-1
 * into hash_value. All fields are URL-encoded into one form body posted to EASY_PAYMENTS_URL. The
 * WebViewClient keeps later navigation inside the view and toggles a progress overlay.
 */
package com.dalvania.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvania.R;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.AppConstant;
import com.dalvania.controller.constants.ServiceConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PaymentGateway extends AppCompatActivity implements View.OnClickListener {


    WebView webview;
    private TextView tv_title;
    private ImageView iv_back;
    private LinearLayout ll_progress;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar returns null when the theme has no action bar; the catch keeps that
        // from stopping onCreate.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_payment_gateway);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(AppConstant.Title.PAYMENTS);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        webview = (WebView) findViewById(R.id.webView);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);

        // The amount extra must parse as a number, since parseDouble below sits outside any try; a
        // missing or non-numeric value stops onCreate.
        String amount="", id="";

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            amount = intent.getExtras().getString("amount");
            id = intent.getExtras().getString("id");
        }


        // Scales by 100, so "12.5" gives 1250.0, which is turned into text and passed through
        // Utils.formatStringAmount before hashing.
        double amountDouble = Double.parseDouble(amount)*100;

        final String USER_CODE = "YOUR_USER_CODE";
        final String PASS_CODE = "YOUR_PASS_CODE";
        final String HASH_KEY = "YOUR_HASH_KEY";


        // An id extra of 42 gives the tran_id "NCASHWALLET42".
        final String TRAN_ID = "NCASHWALLET"+ id;
        final String AMOUNT = Utils.formatStringAmount(String.valueOf(amountDouble));
        final String CHARGE_CODE = "A";
        final String HASH_VALUE, NORMAL_STRING;

        // The hash is taken over the pipe-joined request fields, ending with the hash key
        NORMAL_STRING = USER_CODE+"|"+PASS_CODE+"|"+TRAN_ID+"|"+AMOUNT+"|"+CHARGE_CODE+"|"+HASH_KEY;

        try {
            // Base64.DEFAULT ends its output with a newline, so trim strips it before the value
            // goes into the form; the 20-byte SHA-1 digest becomes 28 Base64 characters.
            HASH_VALUE = getSHA1(NORMAL_STRING).trim();

            String postString = "user_code="
                    + URLEncoder.encode(USER_CODE, "UTF-8") + "&pass_code="
                    + URLEncoder.encode(PASS_CODE, "UTF-8") + "&hash_key="
                    + URLEncoder.encode(HASH_KEY, "UTF-8") + "&tran_id="
                    + URLEncoder.encode(TRAN_ID, "UTF-8") + "&amount="
                    + URLEncoder.encode(AMOUNT, "UTF-8") + "&charge_code="
                    + URLEncoder.encode(CHARGE_CODE, "UTF-8") + "&hash_value="
                    + URLEncoder.encode(HASH_VALUE, "UTF-8");

            // JavaScript is switched on before the post, so scripts on the loaded pages can run.
            webview.getSettings().setJavaScriptEnabled(true);

            webview.postUrl(ServiceConstants.EASY_PAYMENTS_URL, postString.getBytes());
            webview.setWebViewClient(new WebViewClient(){

                // Loading each requested URL in this same view and returning true keeps redirects
                // inside the app instead of handing them to a browser.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    ll_progress.setVisibility(View.VISIBLE);
                }

                // The progress overlay shows while any page loads, and the WebView itself is made
                // visible only once a page finishes.
                @Override
                public void onPageFinished(WebView view, String url) {
                    ll_progress.setVisibility(View.GONE);
                    webview.setVisibility(View.VISIBLE);
                }
            });

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashes the ISO-8859-1 bytes of the input, in which characters outside that charset become
     * '?', and returns the digest Base64-encoded with Android's DEFAULT flags.
     */
    public String getSHA1(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
        byte[] result = mDigest.digest(input.getBytes("iso-8859-1"));
        return new String(Base64.encode(result, Base64.DEFAULT));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
