/*
 * Work runs in two stages. initialise installs a WebViewClient that watches every finished page,
 * then starts PaymentFormTask. The task's background step does the network and crypto work, and
 * its onPostExecute posts the form on the main thread. Because the client is in place before the
 * post, the gateway's return page is always seen. All request data comes from intent extras; the
 * two stages share only the webView and progress fields.
 */
package com.dalvania.view.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvania.R;
import com.dalvania.controller.constants.ServiceConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Card payment page. Fetches the gateway's RSA public key from rsa_key_url, seals
 * "amount=..&currency=.." with it and posts the form to ServiceConstants.GATEWAY_URL. When the
 * gateway sends the WebView on to redirect_url or cancel_url, its order_status is toasted and the
 * outcome screen opens: the order (CartActivity, in place of the one that paid) for "cart", the
 * wallet (WalletActivity) for "addmoney".
 */
public class WebViewActivity extends AppCompatActivity {
    private Context context;
    private WebView webView;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initialise();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Must run after setContentView, because it finds webView and progress in the inflated layout.
     */
    private void initialise() {
        context = this;
        webView = (WebView) findViewById(R.id.webView);
        progress = (ProgressBar) findViewById(R.id.progress);
        final Intent intent = getIntent();
        // Both return URLs are matched as prefixes, so a return such as redirect_url followed by
        // "?order_status=Success" still matches.
        final String redirectUrl = intent.getStringExtra("redirect_url");
        final String cancelUrl = intent.getStringExtra("cancel_url");

        // Lets the gateway's pages run their scripts inside this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished page hides the bar, so it shows only until the first page
                // finishes, normally the one the form post loads.
                progress.setVisibility(View.GONE);
                // isFinishing stops a second matching page, loading after finish, from toasting
                // and opening the outcome screen again.
                if (!isFinishing() && (url.startsWith(redirectUrl) || url.startsWith(cancelUrl))) {
                    // Only an order_status of "Success" in any letter case counts. For example,
                    // order_status=success toasts "Payment Success", while order_status=Aborted or
                    // a missing parameter (null) toasts "Payment Failed".
                    Toast.makeText(context, "Success".equalsIgnoreCase(Uri.parse(url).getQueryParameter("order_status"))
                            ? "Payment Success" : "Payment Failed", Toast.LENGTH_LONG).show();
                    // The param extra picks the outcome screen: "cart" opens the order, and any
                    // other value or none opens the wallet.
                    if ("cart".equals(intent.getStringExtra("param"))) {
                        Intent cartIntent = new Intent(context, CartActivity.class);
                        // CLEAR_TOP finishes the screens above a CartActivity already in the task,
                        // this page included. It then starts CartActivity afresh with the extras
                        // below.
                        cartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // was_order_id is handed on as CartActivity's "param", and "list" as its
                        // "param1".
                        cartIntent.putExtra("param", intent.getStringExtra("was_order_id"));
                        cartIntent.putExtra("param1", "list");
                        startActivity(cartIntent);
                    } else {
                        startActivity(new Intent(context, WalletActivity.class));
                    }
                    // Finishing removes the gateway page, so back from the outcome screen does not
                    // return to it.
                    finish();
                }
            }
        });
        // Started last, so the client set above is already installed before any page can load.
        new PaymentFormTask().execute();
    }

    /**
     * Gets the key and builds the form body off the main thread, then posts the form in the
     * WebView. On any failure nothing is posted and the progress bar stays up.
     */
    private class PaymentFormTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // A missing extra comes back as null and makes URLEncoder.encode throw. The catch
            // below then turns that into a null result, so nothing is posted.
            Intent intent = getIntent();
            try {
                // With rsa_key_url K, access_code "AB 1" and order_id "42", the key request is
                // K?access_code=AB+1&order_id=42, each value form-encoded.
                String keyUrl = intent.getStringExtra("rsa_key_url")
                        + "?access_code=" + URLEncoder.encode(intent.getStringExtra("access_code"), "UTF-8")
                        + "&order_id=" + URLEncoder.encode(intent.getStringExtra("order_id"), "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(keyUrl).openConnection();
                StringBuilder key = new StringBuilder();
                // Lines are joined without separators, so a key split over several lines becomes
                // one Base64 string.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        key.append(line);
                    }
                } finally {
                    // Closing in finally releases the reader and the connection even when reading
                    // fails partway through.
                    reader.close();
                    connection.disconnect();
                }

                // The joined text is trimmed, Base64-decoded and read as an X.509-encoded RSA
                // public key. A malformed key throws here and the task returns null.
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.decode(key.toString().trim(), Base64.DEFAULT)));
                // PKCS#1 v1.5 padding allows at most the key size in bytes minus 11 per block, for
                // example 245 bytes with a 2048-bit key. If plain is longer, doFinal throws and
                // nothing is posted.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                // Only amount and currency are sealed. For example, amount "100.00" and currency
                // "INR" give "amount=100.00&currency=INR".
                String plain = "amount=" + intent.getStringExtra("amount") + "&currency=" + intent.getStringExtra("currency");
                // NO_WRAP keeps the ciphertext's Base64 on one line, so it goes out as a single
                // form value.
                String encVal = Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);

                // The plain fields travel beside enc_val, each form-encoded. redirect_url and
                // cancel_url tell the gateway where to return, and those are the prefixes the
                // client above watches for.
                return "access_code=" + URLEncoder.encode(intent.getStringExtra("access_code"), "UTF-8")
                        + "&merchant_id=" + URLEncoder.encode(intent.getStringExtra("merchant_id"), "UTF-8")
                        + "&order_id=" + URLEncoder.encode(intent.getStringExtra("order_id"), "UTF-8")
                        + "&redirect_url=" + URLEncoder.encode(intent.getStringExtra("redirect_url"), "UTF-8")
                        + "&cancel_url=" + URLEncoder.encode(intent.getStringExtra("cancel_url"), "UTF-8")
                        + "&billing_name=" + URLEncoder.encode(intent.getStringExtra("billing_name"), "UTF-8")
                        + "&billing_tel=" + URLEncoder.encode(intent.getStringExtra("billing_tel"), "UTF-8")
                        + "&billing_country=" + URLEncoder.encode(intent.getStringExtra("billing_country"), "UTF-8")
                        + "&enc_val=" + URLEncoder.encode(encVal, "UTF-8");
            } catch (Exception e) {
                // Any failure in fetching, decoding, encrypting or encoding is logged and becomes
                // null, which onPostExecute treats as nothing to post.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String body) {
            // isFinishing skips the post if the user left while the key was being fetched.
            if (body != null && !isFinishing()) {
                // The body is already URL-encoded and therefore pure ASCII, so the default charset
                // in getBytes does not change its bytes.
                webView.postUrl(ServiceConstants.GATEWAY_URL, body.getBytes());
            }
        }
    }
}
