/*
 * Robolectric tests of the order screens, run against the server's JSON state. Each test logs in
 * and may edit that state through find before building an activity. It then checks the rendered
 * RecyclerView rows, dialogs, toasts and the intents the screens start. Order rows lead to the
 * unpaid receipt or the paid bill, the receipt leads to the payment page, and the bill leads to
 * refund requests. Payment pages are checked by reading the form that the PostingWebView shadow
 * captured, sending it to the server, and replaying the page-finished callbacks a browser would
 * cause.
 */
package com.dalvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvania.view.activity.CartActivity;
import com.dalvania.view.activity.LoginActivity;
import com.dalvania.view.activity.OrderActivity;
import com.dalvania.view.activity.PaidDetailActivity;
import com.dalvania.view.activity.ScanQRActivity;
import com.dalvania.view.activity.WebViewActivity;
import com.dalvania.view.adapter.OrderAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Orders, the unpaid receipt and its payment page, the paid bill and refund requests. */
@Config(shadows = PostingWebView.class)
public class OrderJobsTest extends StandInTest {

    @Test
    public void ordersListShowsEachOrderAndATapOpensItByState() {
        logIn();
        // Set before the activity is built so the first load already carries it; the in-review
        // order then shows Processing... as its price in row 1, and a tap on it alerts.
        find("orders", "id", "41").addProperty("in_review", "1");
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);

        // Five orders are in the state; row 0 is order 42 and row 2 is order 40.
        assertEquals(5, list.getAdapter().getItemCount());
        View unpaid = row(list, 0);
        assertEquals("#000042", text(unpaid, R.id.tv_orderId));
        assertEquals("₹ 325.00", text(unpaid, R.id.tv_price));
        assertEquals("Sunday, Jun 01", text(unpaid, R.id.tv_date));
        assertEquals("unpaid", text(unpaid, R.id.tv_status));
        assertEquals("Processing...", text(row(list, 1), R.id.tv_price));
        assertEquals("paid", text(row(list, 2), R.id.tv_status));
        assertEquals("₹ 337.00", text(row(list, 2), R.id.tv_price));

        tap(list, 0);
        Intent cart = awaitStarted();
        assertEquals(CartActivity.class.getName(), cart.getComponent().getClassName());
        // The receipt gets the order id in param and "list" in param1, the same extras that
        // receiptIntent and openBill build.
        assertEquals("42", cart.getStringExtra("param"));
        assertEquals("list", cart.getStringExtra("param1"));
        tap(list, 2);
        Intent bill = awaitStarted();
        assertEquals(PaidDetailActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals("40", bill.getStringExtra("param"));
        tap(list, 1);
        assertEquals("System is taking more time to process this order.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Null means the in-review tap left no activity start queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void scrollingLoadsTheNextPageAndRefreshStartsOver() throws Exception {
        logIn();
        // Adds nine copies of order 40 with ids 30 to 38, bringing the state to 14 orders; id 30
        // gets entry time 2025-04-01 09:30:00 and id 38 gets 09:38:00, so each copy is distinct.
        for (int id = 30; id < 39; id++) {
            JsonObject o = find("orders", "id", "40").deepCopy();
            o.addProperty("id", id);
            o.addProperty("entry_time", "2025-04-01 09:" + id + ":00");
            server.state().getAsJsonArray("orders").add(o);
        }
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);
        // The first page stops at 10 of the 14 orders.
        assertEquals(10, list.getAdapter().getItemCount());

        scrollDown(list);
        await(() -> list.getAdapter().getItemCount() != 10);
        // The second page appends the remaining four, 10 + 4 = 14, and row 11 is order 30.
        assertEquals(14, list.getAdapter().getItemCount());
        // A first visible row above 0 shows the append kept the scroll position instead of jumping
        // to the top.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        assertEquals("#000030", text(row(list, 11), R.id.tv_orderId));

        // A one-element array lets the anonymous observer set a flag, which the effectively-final
        // rule would otherwise forbid.
        boolean[] changed = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        // Scrolling past the end again, with every order already loaded, still notifies the
        // adapter but adds no rows.
        scrollDown(list);
        await(() -> changed[0]);
        assertEquals(14, list.getAdapter().getItemCount());

        JsonObject newest = find("orders", "id", "42").deepCopy();
        newest.addProperty("id", 43);
        newest.addProperty("entry_time", "2025-06-02 08:00:00");
        server.state().getAsJsonArray("orders").add(newest);
        // Kept so the await can spot the new adapter a refresh installs; the count then drops back
        // to a first page of 10, with the newly added order 43 on top.
        RecyclerView.Adapter<?> before = list.getAdapter();
        orders.onRefresh();
        await(() -> list.getAdapter() != before);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("#000043", text(row(list, 0), R.id.tv_orderId));

        // A pull that fails, or that finds no network, ends its spinner.
        SwipeRefreshLayout pull = orders.findViewById(R.id.refresh);
        whileDown(() -> {
            pull.setRefreshing(true);
            orders.onRefresh();
            await(() -> !pull.isRefreshing());
        });
        // With no active network the spinner is already off when onRefresh returns, without any
        // wait.
        pull.setRefreshing(true);
        shadowOf((ConnectivityManager) orders.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        orders.onRefresh();
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void receiptShowsHeaderItemsAndFooter() {
        logIn();
        RecyclerView list = openReceipt("42").findViewById(R.id.recyclerView);

        // Six rows: the date header, four items and the totals footer.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("01 June 2025", text(row(list, 0), R.id.date));
        assertEquals("05:05 PM", text(row(list, 0), R.id.time));
        View tomatoes = row(list, 1);
        assertEquals("2 Items", text(tomatoes, R.id.qty));
        assertEquals("Tomatoes (1 kg)", text(tomatoes, R.id.item_name));
        assertEquals("₹ 80.00", text(tomatoes, R.id.price));
        // tv_misplaced is hidden on the tomato row and shown on row 4, so the flag is set per
        // item.
        assertEquals(View.GONE, tomatoes.findViewById(R.id.tv_misplaced).getVisibility());
        assertEquals(View.VISIBLE, row(list, 4).findViewById(R.id.tv_misplaced).getVisibility());
        View footer = row(list, 5);
        assertEquals("₹ 325.00", text(footer, R.id.subtotal));
        assertEquals("-₹ 200.00", text(footer, R.id.tv_paid));
        // Unpaid is subtotal minus paid: 325.00 - 200.00 = 125.00.
        assertEquals("₹ 125.00", text(footer, R.id.tv_unpaid));
    }

    @Test
    public void receiptHidesThePaidRowWhenNothingIsPaidAndShowsEmptyForAnUnknownOrder() {
        logIn();
        // Removing the first payment entry before loading leaves nothing paid, so the paid line is
        // hidden and unpaid equals the whole 325.00.
        find("orders", "id", "42").getAsJsonArray("payment_details").remove(0);
        RecyclerView list = openReceipt("42").findViewById(R.id.recyclerView);
        View footer = row(list, 5);
        assertEquals(View.GONE, footer.findViewById(R.id.ll_paid).getVisibility());
        assertEquals("₹ 325.00", text(footer, R.id.tv_unpaid));

        // Order 99 is not in the state; the receipt shows its empty layout and hides the buttons.
        CartActivity unknown = Robolectric.buildActivity(CartActivity.class, receiptIntent("99")).setup().get();
        await(() -> unknown.findViewById(R.id.ll_empty_state).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, unknown.findViewById(R.id.ll_button).getVisibility());
    }

    @Test
    public void deepLinkOpensTheReceiptOrLoginFirst() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "order/42"));
        // Checks that the manifest itself routes the server's order link to CartActivity.
        assertEquals(CartActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);

        // When logged out, the cart starts the login screen and finishes itself.
        CartActivity loggedOut = Robolectric.buildActivity(CartActivity.class, link).setup().get();
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(loggedOut.isFinishing());

        logIn();
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, link).setup().get();
        RecyclerView list = cart.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);
        assertEquals("Tomatoes (1 kg)", text(row(list, 1), R.id.item_name));
        // Back from a cart reached by the link starts the QR scanner rather than a list.
        cart.onBackPressed();
        assertEquals(ScanQRActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void payingTheRemainderAtTheDecliningGatewayLeavesTheOrderUnpaid() throws Exception {
        logIn();
        CartActivity cart = openReceipt("42");
        cart.findViewById(R.id.btn_pay).performClick();
        Intent page = awaitStarted();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page gets transaction T1007 and the receipt's unpaid remainder of 125.00 rather than
        // the 325.00 total, with the order id in was_order_id.
        assertEquals("T1007", page.getStringExtra("order_id"));
        assertEquals("125.00", page.getStringExtra("amount"));
        assertEquals("42", page.getStringExtra("was_order_id"));
        String redirect = server.baseUrl() + "wsale/CCAVResponseProduct.php";
        assertEquals(redirect, page.getStringExtra("redirect_url"));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.webView);
        await(() -> PostingWebView.of(view).postedUrl != null);
        assertEquals(server.baseUrl() + "gateway/transaction", PostingWebView.of(view).postedUrl);
        // The test makes the post the page would make; the server declines and answers with a 302
        // back to the redirect URL carrying order_status=Failure.
        HttpURLConnection gateway = PostingWebView.sendPostedForm(view);
        assertEquals(302, gateway.getResponseCode());
        String back = gateway.getHeaderField("Location");
        assertEquals(redirect + "?order_id=T1007&order_status=Failure", back);

        WebViewClient client = shadowOf(view).getWebViewClient();
        // Finishing the gateway page itself must not close the activity; only reaching the
        // redirect URL does.
        client.onPageFinished(view, PostingWebView.of(view).postedUrl);
        assertFalse(web.isFinishing());
        // Fetching the redirect does what a browser would do after the 302; once it is done, the
        // state records T1007 as FAILED.
        assertTrue(fetch(back).contains("failed"));
        assertEquals("FAILED", find("transactions", "txn_id", "T1007").get("payment_status").getAsString());
        client.onPageFinished(view, back);
        assertTrue(web.isFinishing());
        assertEquals("Payment Failed", ShadowToast.getTextOfLatestToast());
        Intent outcome = awaitStarted();
        assertEquals(CartActivity.class.getName(), outcome.getComponent().getClassName());
        assertEquals("42", outcome.getStringExtra("param"));
        // Masking tests only the CLEAR_TOP bit, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, outcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        CartActivity after = Robolectric.buildActivity(CartActivity.class, outcome).setup().get();
        RecyclerView list = after.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);
        // A declined payment leaves the remainder at 125.00 and order_status at 0.
        assertEquals("₹ 125.00", text(row(list, 5), R.id.tv_unpaid));
        assertEquals("0", find("orders", "id", "42").get("order_status").getAsString());
    }

    @Test
    public void shareStartsAPlainTextIntentWithTheText() {
        logIn();
        CartActivity cart = openReceipt("42");
        cart.findViewById(R.id.btn_twitter).performClick();
        // The share is started for a result, so it is read from the result queue rather than from
        // getNextStartedActivity.
        Intent share = shadowOf(cart).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Text that will be tweeted", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void paidBillShowsHeaderItemsWithTheirRefundStateAndTotal() {
        logIn();
        RecyclerView list = openBill("40").findViewById(R.id.recyclerView);

        // Five rows: the header, three items and the total.
        assertEquals(5, list.getAdapter().getItemCount());
        View header = row(list, 0);
        assertEquals("#000040", text(header, R.id.tv_orderId));
        assertEquals("02 May 2025, 10:15 AM", text(header, R.id.tv_date));
        assertEquals("TxnID : T1003", text(header, R.id.tv_txnid));
        View apples = row(list, 1);
        assertEquals("1 Item", text(apples, R.id.qty));
        assertEquals("₹ 180.00", text(apples, R.id.price));
        // Row 1 can still be refunded and shows the request button; row 2 already has request
        // RF1001, so it shows the token text and hides the button, and row 3 hides it as well.
        assertEquals(View.VISIBLE, apples.findViewById(R.id.tv_req).getVisibility());
        View milk = row(list, 2);
        assertEquals("Refund Requested\nRefund Token : RF1001", text(milk, R.id.tv_req_txt));
        assertEquals(View.GONE, milk.findViewById(R.id.tv_req).getVisibility());
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.tv_req).getVisibility());
        assertEquals("₹ 337.00", text(row(list, 4), R.id.tv_subtotal));
    }

    @Test
    public void refundAsksTheEmailThenAReasonAndReopensTheBillWithTheToken() {
        logIn();
        PaidDetailActivity bill = openBill("40");
        RecyclerView list = bill.findViewById(R.id.recyclerView);
        // Opens the email dialog first, since no email is stored for this login.
        row(list, 1).findViewById(R.id.tv_req).performClick();

        AlertDialog emailDialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = emailDialog.findViewById(R.id.edt_email);
        TextView ok = emailDialog.findViewById(R.id.tv_dialog_ok);
        email.setText("asha@");
        // A partial address leaves OK unclickable, and clicking it anyway keeps the dialog open.
        assertFalse(ok.isClickable());
        ok.performClick();
        assertTrue(emailDialog.isShowing());
        email.setText("asha@example.com");
        assertTrue(ok.isClickable());
        ok.performClick();

        AlertDialog reasons = awaitDialogAfter(emailDialog);
        // By the time the reasons list appears, the confirmed address is saved on customer 7.
        assertEquals("asha@example.com", find("customers", "id", "7").get("email").getAsString());
        pick(reasons, "Damaged product");

        AlertDialog done = awaitDialogAfter(reasons);
        assertEquals("Success", shadowOf(done).getTitle().toString());
        // RF1002 is the next token after the stored RF1001, and row 1 of the still-open bill
        // already shows it.
        assertEquals("Your refund request has been received. Refund token: RF1002", shadowOf(done).getMessage().toString());
        assertEquals("Refund Requested\nRefund Token : RF1002", text(row(list, 1), R.id.tv_req_txt));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the bill's finish and the restart become visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bill.isFinishing());
        Intent reopened = awaitStarted();
        assertEquals("40", reopened.getStringExtra("param"));
        RecyclerView again = Robolectric.buildActivity(PaidDetailActivity.class, reopened).setup().get()
                .findViewById(R.id.recyclerView);
        await(() -> again.getAdapter() != null);
        // The reopened bill reads the token back from the server.
        assertEquals("Refund Requested\nRefund Token : RF1002", text(row(again, 1), R.id.tv_req_txt));
    }

    @Test
    public void refundWithAStoredEmailGoesToReasonsOtherAsksTextAndARefusalIsAlerted() {
        logIn();
        // With an email already stored, the email dialog is skipped and the tap goes straight to
        // the reasons.
        put("email", "asha@example.com");
        RecyclerView list = openBill("41").findViewById(R.id.recyclerView);

        // Changed after the bill has loaded, so row 1 still offers the request but the server
        // refuses it when asked.
        find("orders", "id", "41").getAsJsonArray("items").get(0).getAsJsonObject().addProperty("is_refund", "false");
        // The latest dialog is captured now so awaitDialogAfter can tell the reasons list apart
        // from it.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        row(list, 1).findViewById(R.id.tv_req).performClick();
        AlertDialog reasons = awaitDialogAfter(loading);
        pick(reasons, "Damaged product");
        AlertDialog refused = awaitDialogAfter(reasons);
        assertEquals("Error", shadowOf(refused).getTitle().toString());
        assertEquals("This item cannot be refunded", shadowOf(refused).getMessage().toString());

        row(list, 2).findViewById(R.id.tv_req).performClick();
        AlertDialog reasons2 = awaitDialogAfter(refused);
        // Other opens a second dialog for typed text instead of sending at once.
        pick(reasons2, "Other");
        AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) other.findViewById(R.id.edt_reason)).setText("Bottle was open");
        other.findViewById(R.id.tv_dialog_ok).performClick();
        AlertDialog done = awaitDialogAfter(other);
        assertEquals("Success", shadowOf(done).getTitle().toString());
        JsonObject juice = find("orders", "id", "41").getAsJsonArray("items").get(1).getAsJsonObject();
        assertEquals("Bottle was open", juice.get("refund_reason").getAsString());
        // The refusal did not use up a token, so this request still gets RF1002, and the typed
        // text is stored as refund_reason on item 1.
        assertEquals("Refund Requested\nRefund Token : RF1002", text(row(list, 2), R.id.tv_req_txt));
    }

    @Test
    public void aRowReusedForAnOrderOfAnotherStatusShowsNoStatus() {
        logIn();
        find("orders", "id", "2830").addProperty("order_status", "2");
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);
        View paid = row(list, 2);
        assertEquals("paid", text(paid, R.id.tv_status));
        ((OrderAdapter) list.getAdapter()).onBindViewHolder((OrderAdapter.ViewHolder) list.getChildViewHolder(paid), 4);
        assertEquals("", text(paid, R.id.tv_status));
        assertNull(((ImageView) paid.findViewById(R.id.tv_status_img)).getDrawable());
    }

    @Test
    public void aFailedEmailUpdateClosesTheEmailDialog() throws Exception {
        logIn();
        RecyclerView list = openBill("40").findViewById(R.id.recyclerView);
        row(list, 1).findViewById(R.id.tv_req).performClick();
        AlertDialog emailDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) emailDialog.findViewById(R.id.edt_email)).setText("asha@example.com");
        // Inside whileDown the email update fails, and the OK click is expected to bring up an
        // Error dialog.
        whileDown(() -> {
            emailDialog.findViewById(R.id.tv_dialog_ok).performClick();
            assertEquals("Error", shadowOf(awaitDialogAfter(emailDialog)).getTitle().toString());
        });
        // The failure closes the email dialog instead of leaving it open for another try.
        assertFalse(emailDialog.isShowing());
    }

    /**
     * A linear scan comparing get(key) as strings, so a numeric id 40 matches "40". It returns the
     * live object, so edits change what later screens load, or null when nothing matches; every
     * element must have the key.
     */
    private static JsonObject find(String list, String key, String value) {
        for (JsonElement e : server.state().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * The same extras the order list passes when an unpaid row is tapped.
     */
    private static Intent receiptIntent(String orderId) {
        return new Intent(RuntimeEnvironment.getApplication(), CartActivity.class)
                .putExtra("param", orderId).putExtra("param1", "list");
    }

    /**
     * Returns once the receipt's list has an adapter, so callers can read rows at once.
     */
    private static CartActivity openReceipt(String orderId) {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, receiptIntent(orderId)).setup().get();
        RecyclerView list = cart.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);
        return cart;
    }

    /**
     * Mirrors openReceipt for the paid bill.
     */
    private static PaidDetailActivity openBill(String orderId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaidDetailActivity.class)
                .putExtra("param", orderId).putExtra("param1", "list");
        PaidDetailActivity bill = Robolectric.buildActivity(PaidDetailActivity.class, intent).setup().get();
        RecyclerView list = bill.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);
        return bill;
    }

    /**
     * Resets to the top and lets layout settle for 100 ms before a 3000 px scroll, so each call
     * starts from the same place.
     */
    private static void scrollDown(RecyclerView list) {
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.scrollBy(0, 3000);
    }

    private static AlertDialog awaitDialogAfter(AlertDialog previous) {
        // Compared by identity with the previous dialog, since the latest dialog stays set until a
        // new one shows.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the reason with this text in the reasons dialog. */
    private static void pick(AlertDialog reasons, String reason) {
        // Matches each adapter item with equals, builds that row with getView and passes the
        // position as both position and id; a missing reason fails the test with its name.
        ListView choices = reasons.findViewById(R.id.list_item);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (reason.equals(choices.getAdapter().getItem(i))) {
                choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
                return;
            }
        }
        throw new AssertionError("no reason " + reason);
    }
}
