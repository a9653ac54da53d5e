/*
 * Lets page JavaScript end the payment screen: each bridge method wraps a status code and message
 * in a PaymentResponse, stores it in a shared result Intent, sets the result and finishes the
 * activity.
 */
package in.dorvaro.android;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

final class PaymentCallBack {

    private Activity activity;
    private Intent resultIntent;

    PaymentCallBack(Activity activity){
        this.activity = activity;
        resultIntent = new Intent();
    }

    @JavascriptInterface
    public void success() {
        // The no-argument forms report an empty message, and a later call overwrites the same
        // extra key.
        PaymentResponse response = new PaymentResponse(200, "");
        resultIntent.putExtra(DorvaRoPaymentManager.PAYMENT_RESPONSE, response);
        // The result code is RESULT_OK even on failure, so callers tell outcomes apart by the
        // response's 200 or 400 code.
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    @JavascriptInterface
    public void failure() {
        PaymentResponse response = new PaymentResponse(400, "");
        resultIntent.putExtra(DorvaRoPaymentManager.PAYMENT_RESPONSE, response);
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    @JavascriptInterface
    public void success(String msg) {
        PaymentResponse response = new PaymentResponse(200, msg);
        resultIntent.putExtra(DorvaRoPaymentManager.PAYMENT_RESPONSE, response);
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    @JavascriptInterface
    public void failure(String msg) {
        PaymentResponse response = new PaymentResponse(400, msg);
        resultIntent.putExtra(DorvaRoPaymentManager.PAYMENT_RESPONSE, response);
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }
}
