/*
 * onCreate builds its WebView in code, with no layout. It registers the callback interface and
 * then posts the form in one pass. The caller receives a canceled result under
 * DorvaRoPaymentManager.PAYMENT_RESPONSE only from onBackPressed here; any other outcome is left
 * to PaymentCallBack.
 */
package in.dorvaro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Posts mcode, encData and checksum to the payment URL in a WebView. The page reports the outcome
 * through the "DorvaRo" JavaScript interface (PaymentCallBack); leaving with back returns
 * RESULT_CANCELED with status 800.
 */
public class DorvaRoWebPaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);

        Intent intent = getIntent();
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before postUrl, so the payment page's scripts can reach it from their first
        // run. It is handed this activity.
        webView.addJavascriptInterface(new PaymentCallBack(this), "DorvaRo");
        // A plain WebViewClient keeps navigation inside this WebView instead of passing links to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        try {
            // Each value is form-encoded; for example, an encData ending in "==" is sent ending in
            // "%3D%3D".
            String postData = "mcode=" + URLEncoder.encode(intent.getStringExtra("extra_mcode"), "UTF-8")
                    + "&encData=" + URLEncoder.encode(intent.getStringExtra("extra_encdata"), "UTF-8")
                    + "&checksum=" + URLEncoder.encode(intent.getStringExtra("extra_checksum"), "UTF-8");
            webView.postUrl(intent.getStringExtra("extra_payment_url"), postData.getBytes());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not reached in practice. If it were, no
            // page would be loaded.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        // 800 is the status this class gives a cancel made with back.
        resultIntent.putExtra(DorvaRoPaymentManager.PAYMENT_RESPONSE, new PaymentResponse(800, "Payment cancelled by user"));
        setResult(Activity.RESULT_CANCELED, resultIntent);
        // finish delivers the result just set to the activity that started this one for a result.
        finish();
    }
}
