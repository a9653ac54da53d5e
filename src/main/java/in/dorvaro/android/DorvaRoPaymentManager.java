/*
 * Starts the payment screen for a result, copying each DorvaRoParams field into its own Intent
 * extra.
 */
package in.dorvaro.android;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

public final class DorvaRoPaymentManager {

    public static final int PAYMENT_REQUEST = 1563;
    public static final String PAYMENT_RESPONSE = "extra_payment_response";

    public static void startPayment(@NonNull Activity activity, @NonNull DorvaRoParams params) {

        Intent dorvaRoIntent = new Intent(activity, DorvaRoWebPaymentActivity.class);
        dorvaRoIntent.putExtra("extra_mcode", params.mcode);
        dorvaRoIntent.putExtra("extra_encdata", params.encData);
        dorvaRoIntent.putExtra("extra_checksum", params.checksum);
        dorvaRoIntent.putExtra("extra_payment_url", params.paymentUrl);

        // The outcome comes back to the calling activity's onActivityResult under request code
        // 1563, with the response stored under PAYMENT_RESPONSE.
        activity.startActivityForResult(dorvaRoIntent, PAYMENT_REQUEST);
    }
}
