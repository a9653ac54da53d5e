/*
 * Robolectric tests of the wallet and payment screens, run against the server's JSON state. The
 * wallet and add-money tests log in, seed or strip transactions, then read the rendered rows. The
 * gateway tests read the form captured by the PostingWebView shadow and send it to the server
 * themselves. They then replay the callback or script call a browser would make. The DorvaRo test
 * moves the result by hand from the library's web activity back to PayActivity with receiveResult,
 * and PaymentGateway is checked without logging in.
 */
package com.dalvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvania.view.activity.AddMoneyActivity;
import com.dalvania.view.activity.PayActivity;
import com.dalvania.view.activity.PaymentGateway;
import com.dalvania.view.activity.WalletActivity;
import com.dalvania.view.activity.WebViewActivity;
import com.google.gson.JsonObject;

import in.dorvaro.android.DorvaRoParams;
import in.dorvaro.android.DorvaRoPaymentManager;
import in.dorvaro.android.DorvaRoWebPaymentActivity;
import in.dorvaro.android.PaymentResponse;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallet, adding money through the payment page, the DorvaRo call, PayActivity and PaymentGateway. */
@Config(shadows = PostingWebView.class)
public class PaymentJobsTest extends StandInTest {

    @Test
    public void walletShowsTheBalanceAndTheHistoryByDayWithSignsAndState() {
        logIn();
        JsonObject pending = new JsonObject();
        // The pairs fill a pending top-up for customer 7, dated 01 Jun 2025 like the order payment
        // shown after it.
        for (String[] kv : new String[][]{{"txn_id", "T1007"}, {"tracking_id", "T1007"}, {"customer_id", "7"},
                {"order_type", "recharge"}, {"order_id", "0"}, {"amount", "100.00"}, {"payment_status", "PENDING"},
                {"transaction_time", "2025-06-01 18:00:00"}}) {
            pending.addProperty(kv[0], kv[1]);
        }
        server.state().getAsJsonArray("transactions").add(pending);
        RecyclerView list = openWallet(new Intent(RuntimeEnvironment.getApplication(), WalletActivity.class));

        // Eight rows: the balance card, then the history with the pending top-up first.
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("₹ 250.00", text(row(list, 0), R.id.tv_balance));
        View added = row(list, 1);
        assertEquals("01 Jun 2025", text(added, R.id.tv_header));
        assertEquals("Added to Watasale wallet", text(added, R.id.tv_orderType));
        // Money added carries a plus and a payment a minus, each with no space after the rupee
        // sign, unlike the balance.
        assertEquals("+ ₹100.00", text(added, R.id.tv_price));
        assertEquals("Transaction Pending", text(added, R.id.tv_status));
        assertEquals(View.VISIBLE, added.findViewById(R.id.tv_status).getVisibility());
        View paid = row(list, 2);
        // Same day as the row above, so its date header is hidden; row 3 starts a new day and
        // shows one.
        assertEquals(View.GONE, paid.findViewById(R.id.ll_date).getVisibility());
        assertEquals("Paid for order #000042", text(paid, R.id.tv_orderType));
        assertEquals("- ₹200.00", text(paid, R.id.tv_price));
        assertEquals("TxnID : T1006", text(paid, R.id.tv_txn));
        assertEquals("05:30 PM", text(paid, R.id.tv_date));
        // Status is shown for the pending row and hidden for the completed payment.
        assertEquals(View.GONE, paid.findViewById(R.id.tv_status).getVisibility());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.ll_date).getVisibility());

        row(list, 0).findViewById(R.id.ll_add).performClick();
        assertEquals(AddMoneyActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void aTransactionWithoutAStateShowsAsFailed() {
        logIn();
        // The transaction at index 5 of the state is the one in row 1; without payment_status it
        // reads as failed rather than pending or blank.
        server.state().getAsJsonArray("transactions").get(5).getAsJsonObject().remove("payment_status");
        RecyclerView list = openWallet(new Intent(RuntimeEnvironment.getApplication(), WalletActivity.class));
        assertEquals("Transaction Failed", text(row(list, 1), R.id.tv_status));
    }

    @Test
    public void addMoneyQuickAddsToTheTypedAmountAndAlertsAnEmptyOne() {
        logIn();
        AddMoneyActivity add = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        TextView balance = add.findViewById(R.id.tv_avail_balance);
        await(() -> balance.getText().length() > 0);
        assertEquals("Available balance: ₹ 250.00", balance.getText().toString());

        add.findViewById(R.id.btn_addmoney).performClick();
        // An empty amount raises an alert.
        assertEquals("Please enter valid amount", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        EditText amount = add.findViewById(R.id.et_amt);
        add.findViewById(R.id.tv_add100).performClick();
        add.findViewById(R.id.tv_add500).performClick();
        // Quick adds sum onto the field: empty + 100 + 500 = 600, and a typed 50.5 + 200 = 250.5,
        // keeping the decimal.
        assertEquals("600", amount.getText().toString());
        amount.setText("50.5");
        add.findViewById(R.id.tv_add200).performClick();
        assertEquals("250.5", amount.getText().toString());
    }

    @Test
    public void addMoneyAtTheDecliningGatewayShowsTheFailedTopUpInTheWallet() throws Exception {
        logIn();
        AddMoneyActivity add = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.et_amt)).setText("100");
        add.findViewById(R.id.btn_addmoney).performClick();
        Intent page = awaitStarted();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The typed 100 is sent as 100.00, with T1007 as the transaction id and addmoney marking
        // the flow.
        assertEquals("100.00", page.getStringExtra("amount"));
        assertEquals("T1007", page.getStringExtra("order_id"));
        assertEquals("addmoney", page.getStringExtra("param"));
        String redirect = server.baseUrl() + "pay/ccavResponseHandler.php";

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.webView);
        await(() -> PostingWebView.of(view).postedUrl != null);
        // The body opens with the fixed access and merchant codes, the transaction id, and the
        // redirect URL in form encoding.
        assertTrue(PostingWebView.of(view).postedBody.startsWith("access_code=YOUR_ACCESS_CODE&merchant_id=YOUR_MERCHANT_ID&order_id=T1007&redirect_url="
                + URLEncoder.encode(redirect, "UTF-8")));
        HttpURLConnection gateway = PostingWebView.sendPostedForm(view);
        assertEquals(302, gateway.getResponseCode());
        String back = gateway.getHeaderField("Location");
        assertEquals(redirect + "?order_id=T1007&order_status=Failure", back);
        // Requesting the redirect here plays the browser's part after the 302, before the
        // page-finished callback.
        fetch(back);
        shadowOf(view).getWebViewClient().onPageFinished(view, back);
        assertTrue(web.isFinishing());

        RecyclerView list = openWallet(awaitStarted());
        // The failed top-up leaves the balance at 250.00 and shows in row 1 with its id and a
        // failed state.
        assertEquals("₹ 250.00", text(row(list, 0), R.id.tv_balance));
        View topUp = row(list, 1);
        assertEquals("+ ₹100.00", text(topUp, R.id.tv_price));
        assertEquals("TxnID : T1007", text(topUp, R.id.tv_txn));
        assertEquals("Transaction Failed", text(topUp, R.id.tv_status));
    }

    @Test
    public void dorvaRoPageFailureAndLeavingEarlyComeBackToPayActivityAsToasts() throws Exception {
        logIn();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        ShadowActivity payShadow = shadowOf(pay);
        // startPayment records a start for result on PayActivity; the test then builds the
        // library's web activity from that intent itself.
        DorvaRoPaymentManager.startPayment(pay, new DorvaRoParams.Builder().setMcode("M42").setEncData("enc+data")
                .setCheckSum("sum").setPaymentUrl(server.baseUrl() + "dorvaro/pay").build());
        ShadowActivity.IntentForResult started = payShadow.getNextStartedActivityForResult();
        assertEquals(DorvaRoPaymentManager.PAYMENT_REQUEST, started.requestCode);

        DorvaRoWebPaymentActivity dorvaRo = Robolectric.buildActivity(DorvaRoWebPaymentActivity.class, started.intent).setup().get();
        // The library's WebView is the first child of the content frame, not a view with a layout
        // id.
        WebView view = (WebView) ((ViewGroup) dorvaRo.findViewById(android.R.id.content)).getChildAt(0);
        // The plus in enc+data is encoded as %2B in the posted form.
        assertEquals("mcode=M42&encData=enc%2Bdata&checksum=sum", PostingWebView.of(view).postedBody);
        String html;
        try (InputStream in = PostingWebView.sendPostedForm(view).getInputStream()) {
            html = new String(in.readAllBytes(), "UTF-8");
        }
        // Finds a script call in the page, so text such as window.DorvaRo.x('y') gives method x in
        // group 1 and argument y in group 2.
        Matcher call = Pattern.compile("window\\.DorvaRo\\.(\\w+)\\('([^']*)'\\)").matcher(html);
        assertTrue(call.find());
        Object callBack = shadowOf(view).getJavascriptInterface("DorvaRo");
        // No script runs under the shadow WebView, so the bridge method the page names is invoked
        // by reflection; setAccessible allows this when the bridge class is not public.
        Method method = callBack.getClass().getMethod(call.group(1), String.class);
        method.setAccessible(true);
        method.invoke(callBack, call.group(2));
        assertTrue(dorvaRo.isFinishing());
        ShadowActivity dorvaRoShadow = shadowOf(dorvaRo);
        assertEquals(Activity.RESULT_OK, dorvaRoShadow.getResultCode());
        PaymentResponse response = dorvaRoShadow.getResultIntent().getParcelableExtra(DorvaRoPaymentManager.PAYMENT_RESPONSE);
        // The page's call yields status 400 with Payment declined, which PayActivity turns into
        // the Payment Failed toast once it is given the result.
        assertEquals(400, response.getStatus());
        assertEquals("Payment declined", response.getMessage());
        payShadow.receiveResult(started.intent, dorvaRoShadow.getResultCode(), dorvaRoShadow.getResultIntent());
        assertEquals("Payment Failed", ShadowToast.getTextOfLatestToast());

        DorvaRoWebPaymentActivity left = Robolectric.buildActivity(DorvaRoWebPaymentActivity.class, started.intent).setup().get();
        // Leaving by back sets RESULT_CANCELED, which is shown as the user-cancelled toast.
        left.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
        payShadow.receiveResult(started.intent, shadowOf(left).getResultCode(), shadowOf(left).getResultIntent());
        assertEquals("Payment cancelled by user", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payActivityChecksEPayAndOpensAddMoneyAndTransactions() {
        logIn();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        pay.findViewById(R.id.tv_link_epay).performClick();
        // The e-pay check answers asynchronously, so the toast is awaited; this customer is
        // reported as not registered.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Customer not registered", ShadowToast.getTextOfLatestToast());
        pay.findViewById(R.id.btn_addmoney).performClick();
        assertEquals(AddMoneyActivity.class.getName(), awaitStarted().getComponent().getClassName());
        pay.findViewById(R.id.tv_view_trans).performClick();
        assertEquals(WalletActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void paymentGatewayPostsItsFormWithTheHashAndTheStandInDeclines() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentGateway.class)
                .putExtra("amount", "149.50").putExtra("id", "7");
        PaymentGateway gateway = Robolectric.buildActivity(PaymentGateway.class, intent).setup().get();
        WebView view = gateway.findViewById(R.id.webView);

        // Expected hash: SHA-1 over the fields joined by pipes, with amount 149.50 as 14950 and id
        // 7 after the NCASHWALLET prefix, then Base64.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest("YOUR_USER_CODE|YOUR_PASS_CODE|NCASHWALLET7|14950|A|YOUR_HASH_KEY".getBytes("ISO-8859-1")));
        assertEquals(server.baseUrl() + "gateway/easypayments", PostingWebView.of(view).postedUrl);
        // The hash is URL-encoded in the body because Base64 can contain +, / and =.
        assertEquals("user_code=YOUR_USER_CODE&pass_code=YOUR_PASS_CODE&hash_key=YOUR_HASH_KEY&tran_id=NCASHWALLET7"
                + "&amount=14950&charge_code=A&hash_value=" + URLEncoder.encode(hash, "UTF-8"), PostingWebView.of(view).postedBody);
        try (InputStream in = PostingWebView.sendPostedForm(view).getInputStream()) {
            // The server's reply names the transaction and the amount and declines it.
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Transaction NCASHWALLET7 for 14950 was declined."));
        }
    }

    private static RecyclerView openWallet(Intent intent) {
        // Fails early if the started intent is not the wallet.
        assertEquals(WalletActivity.class.getName(), intent.getComponent().getClassName());
        RecyclerView list = Robolectric.buildActivity(WalletActivity.class, intent).setup().get().findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);
        return list;
    }
}
