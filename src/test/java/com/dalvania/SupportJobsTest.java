package com.dalvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvania.view.activity.AboutUsActivity;
import com.dalvania.view.activity.ActivityTutorial;
import com.dalvania.view.activity.AddCardActivity;
import com.dalvania.view.activity.AddMoneyActivity;
import com.dalvania.view.activity.CartActivity;
import com.dalvania.view.activity.HelpUsActivity;
import com.dalvania.view.activity.MoreActivity;
import com.dalvania.view.activity.NotificationActivity;
import com.dalvania.view.activity.PaidDetailActivity;
import com.dalvania.view.activity.PrivacyActivity;
import com.dalvania.view.activity.ProductActivity;
import com.dalvania.view.activity.RefferalsActivity;
import com.dalvania.view.activity.ReturnActivity;
import com.dalvania.view.activity.ReturnPolicyActivity;
import com.dalvania.view.activity.RulesActivity;
import com.dalvania.view.activity.ScanQRActivity;
import com.dalvania.view.activity.StatusActivity;
import com.dalvania.view.activity.SupportActivity;
import com.dalvania.view.activity.SupportDetailActivity;
import com.dalvania.view.activity.TermsActivity;
import com.dalvania.view.activity.WalletActivity;
import com.datatheorem.android.trustkit.TrustKit;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SupportJobsTest extends StandInTest {

    /** A self-signed certificate (CN=localhost) that does not chain to res/raw/nayasalecom. */
    private static final String STRANGER_PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBpDCCAUugAwIBAgIUHTw3SOslEekXgTuZr6qDjw2P8QQwCgYIKoZIzj0EAwIw\n"
            + "JzERMA8GA1UECgwIU3RyYW5nZXIxEjAQBgNVBAMMCWxvY2FsaG9zdDAgFw0yNjEy\n"
            + "MTgyMjU0NTFaGA8yMTI2MTEyNDIyNTQ1MVowJzERMA8GA1UECgwIU3RyYW5nZXIx\n"
            + "EjAQBgNVBAMMCWxvY2FsaG9zdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHfJ\n"
            + "I8/wpjPHa6wNfWm+ekUZ9Jb16Cl+ODaGgNRWPiGZ72juWZ0VSnYmFq/kL6hXr7k2\n"
            + "KkhmrRrpDTgjGV6p1GWjUzBRMB0GA1UdDgQWBBQCqwY2sZvLtaSVA79l+co/Xw3q\n"
            + "6DAfBgNVHSMEGDAWgBQCqwY2sZvLtaSVA79l+co/Xw3q6DAPBgNVHRMBAf8EBTAD\n"
            + "AQH/MAoGCCqGSM49BAMCA0cAMEQCIBR4yjyzppnuOHKbIYE/QbDiqhl/gz1k6nah\n"
            + "rnSqb2MuAiBB+Es6f0Kgz7PRSjkiSpxSrN+JnceoNSJ7TqUNqihDPg==\n"
            + "-----END CERTIFICATE-----\n";

    // ---- jobs ----

    @Test
    public void ticketListShowsTicketsAndOpensConversation() {
        // The ticket list needs a stored fresh_desk_id as well as the login.
        logIn();
        put("fresh_desk_id", "5007");
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        RecyclerView list = support.findViewById(R.id.recyclerView);
        // One row, the seeded ticket; await keeps the looper running until the reply is bound.
        await(() -> list.getChildCount() == 1);
        assertEquals("Returns", text(support, R.id.tv_title));
        View row = list.getChildAt(0);
        assertEquals("Type: Refund", text(row, R.id.tv_orderId));
        assertEquals("#000012", text(row, R.id.tv_price));
        assertEquals("Saturday, May 03", text(row, R.id.tv_date));

        // tap sends real down and up events. getNextStartedActivity then pops the intent the
        // listener started.
        tap(list, 0);
        Intent open = shadowOf(support).getNextStartedActivity();
        assertEquals(SupportDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen is built from the captured intent, so it gets exactly the extras the
        // list put.
        SupportDetailActivity detail = Robolectric.buildActivity(SupportDetailActivity.class, open).setup().get();
        // The detail screen writes "Type : " with spaces, while the list row writes "Type: ".
        assertEquals("Type : Refund", text(detail, R.id.tv_token));
        assertEquals("#000012", text(detail, R.id.tv_order));
        assertEquals("Saturday, May 03", text(detail, R.id.tv_date));
    }

    @Test
    public void raiseTicketChecksFormThenReopensListWithIt() {
        logIn();
        put("fresh_desk_id", "5007");
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        support.findViewById(R.id.btn_report).performClick();
        Intent intent = shadowOf(support).getNextStartedActivity();
        ReturnActivity report = Robolectric.buildActivity(ReturnActivity.class, intent).setup().get();
        Spinner orders = report.findViewById(R.id.sp_order);
        // The spinner gets its adapter only once the orders reply has arrived.
        await(() -> orders.getAdapter() != null);
        assertEquals("Report", text(report, R.id.tv_title));
        assertTrue(report.findViewById(R.id.ll_email).isShown());
        // Six items are the prompt plus five orders, whose numbers fall as the position rises.
        assertEquals(6, orders.getAdapter().getCount());
        assertEquals("Select Your Order Number", orders.getAdapter().getItem(0));
        assertEquals("#000042", orders.getAdapter().getItem(1));
        assertEquals("#000040", orders.getAdapter().getItem(3));

        EditText email = report.findViewById(R.id.et_email), message = report.findViewById(R.id.et_msg);
        View submit = report.findViewById(R.id.submit);
        // The checks run in order: email present, email well formed, message not blank. Each new
        // value passes only the checks before the one that is asserted.
        submit.performClick();
        assertEquals("Please enter email id.", alertMessage());
        email.setText("asha@");
        submit.performClick();
        assertEquals("Please enter valid email id.", alertMessage());
        email.setText("asha@shop.example");
        // A message of spaces alone counts as empty.
        message.setText("   ");
        submit.performClick();
        assertEquals("Please enter message.", alertMessage());

        // Position 1 is the first real order, past the prompt.
        orders.setSelection(1);
        message.setText("The paneer was missing from my bag.");
        submit.performClick();
        // Earlier validation alerts stay the latest dialog until replaced, so the wait keys on the
        // Success title.
        await(() -> "Success".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Your ticket #000013 has been raised. We will get back to you soon.", alertMessage());
        // OK finishes both the list and the form and starts a fresh SupportActivity from the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(support.isFinishing());
        assertTrue(report.isFinishing());
        // The email typed in the form is stored, and the fresh_desk_id is left unchanged.
        assertEquals("asha@shop.example", pref("email"));
        assertEquals("5007", pref("fresh_desk_id"));
        Intent reopened = shadowOf(report).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), reopened.getComponent().getClassName());

        SupportActivity fresh = Robolectric.buildActivity(SupportActivity.class, reopened).setup().get();
        RecyclerView list = fresh.findViewById(R.id.recyclerView);
        // Two rows now, with the just-raised ticket #000013 first and shown as Received.
        await(() -> list.getChildCount() == 2);
        assertEquals("#000013", text(list.getChildAt(0), R.id.tv_price));
        assertEquals("Type: Order Issue", text(list.getChildAt(0), R.id.tv_orderId));
        assertEquals("Received", text(list.getChildAt(0), R.id.tv_status));
    }

    @Test
    public void conversationShowsLocalTimesAndLinksAndSendsReplies() {
        // The default time zone is JVM-wide, so it is restored in finally or later tests would
        // format times in Kolkata time.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            logIn();
            JsonArray conversation = ticket(0).getAsJsonArray("conversation");
            conversation.add(JsonParser.parseString("{\"id\":3,\"body\":\"<p>Read https://shop.example/help please</p>\","
                    + "\"created_at\":\"2025-05-03T12:00:00\",\"user_id\":\"support\"}"));
            SupportDetailActivity detail = Robolectric.buildActivity(SupportDetailActivity.class, ticketIntent()).setup().get();
            ListView chat = detail.findViewById(R.id.list);
            await(() -> chat.getAdapter() != null);
            // Four bubbles: the opening message built from the intent extras plus three
            // conversation entries.
            assertEquals(4, chat.getAdapter().getCount());
            View opening = bubble(chat, 0), first = bubble(chat, 1), link = bubble(chat, 3);
            assertEquals(View.VISIBLE, opening.findViewById(R.id.right_layout).getVisibility());
            // The param2 time of 08:30 plus Kolkata's five and a half hours gives 02:00 PM, so
            // stored times are read as UTC.
            assertEquals("03 May 2025 02:00 PM", text(opening, R.id.right_date));
            assertEquals(View.VISIBLE, first.findViewById(R.id.left_layout).getVisibility());
            assertEquals("Hello Asha, thanks for writing to us. We are looking into order #000040.", text(first, R.id.tvBody));
            assertEquals("03 May 2025 02:40 PM", text(first, R.id.left_date));
            // The HTML tags are stripped and the plain URL in the body becomes a link span, which
            // getUrls returns.
            TextView linked = link.findViewById(R.id.tvBody);
            assertEquals("Read https://shop.example/help please", linked.getText().toString());
            assertEquals("https://shop.example/help", linked.getUrls()[0].getURL());

            EditText box = detail.findViewById(R.id.msg_text);
            // A blank reply raises an alert and adds no bubble.
            box.setText("  ");
            detail.findViewById(R.id.btn_next).performClick();
            assertEquals("Please enter a message.", alertMessage());
            assertEquals(4, chat.getAdapter().getCount());

            box.setText("Thanks, the refund has arrived.");
            detail.findViewById(R.id.btn_next).performClick();
            assertEquals("", box.getText().toString());
            assertEquals(5, chat.getAdapter().getCount());
            View sent = bubble(chat, 4);
            assertEquals(View.VISIBLE, sent.findViewById(R.id.right_layout).getVisibility());
            assertEquals("Thanks, the refund has arrived.", text(sent, R.id.tvBodysend));
            assertFalse(text(sent, R.id.right_date).isEmpty());
            await(() -> conversation.size() == 4);
            assertEquals("Thanks, the refund has arrived.", conversation.get(3).getAsJsonObject().get("body").getAsString());
            assertEquals(5, chat.getAdapter().getCount());

            // A reply the server refuses goes away again.
            server.state().getAsJsonArray("tickets").remove(0);
            box.setText("Are you there?");
            detail.findViewById(R.id.btn_next).performClick();
            // The bubble first shows at once, making 6, then the refusal takes it away again.
            assertEquals(6, chat.getAdapter().getCount());
            await(() -> chat.getAdapter().getCount() == 5);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aReplyAfterAFailedLoadIsSentAndOneThatFailsGoesAway() throws Exception {
        logIn();
        // A one-slot array lets the lambda hand the activity out, since lambdas capture only
        // effectively final locals.
        SupportDetailActivity[] detail = new SupportDetailActivity[1];
        whileDown(() -> {
            detail[0] = Robolectric.buildActivity(SupportDetailActivity.class, ticketIntent()).setup().get();
            await(() -> "Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        });
        ListView chat = detail[0].findViewById(R.id.list);
        EditText box = detail[0].findViewById(R.id.msg_text);
        // The size before sending is kept, so the wait below checks that exactly one entry was
        // added.
        int sent = ticket(0).getAsJsonArray("conversation").size();
        box.setText("Any news?");
        detail[0].findViewById(R.id.btn_next).performClick();
        // Right after the send the adapter holds one bubble.
        assertEquals(1, chat.getAdapter().getCount());
        await(() -> ticket(0).getAsJsonArray("conversation").size() == sent + 1);

        whileDown(() -> {
            box.setText("Are you there?");
            detail[0].findViewById(R.id.btn_next).performClick();
            assertEquals(2, chat.getAdapter().getCount());
            await(() -> chat.getAdapter().getCount() == 1);
        });
    }

    @Test
    public void moreMenuRowsOpenTheirScreens() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals("More", text(more, R.id.tv_title));
        // Each pair maps a row's view id to the activity its click must start.
        Object[][] rows = {
                {R.id.ll_rules, SupportActivity.class}, {R.id.ll_help, HelpUsActivity.class},
                {R.id.ll_contact_us, AboutUsActivity.class}, {R.id.ll_add_money, AddMoneyActivity.class},
                {R.id.ll_wallet_trans, WalletActivity.class}, {R.id.ll_tutorial, ActivityTutorial.class},
                {R.id.ll_refer, RefferalsActivity.class}, {R.id.ll_terms, TermsActivity.class},
                {R.id.ll_privacy, PrivacyActivity.class}, {R.id.ll_return, ReturnPolicyActivity.class}};
        for (Object[] row : rows) {
            // performClick returns true only if a click listener handled the click, so a row
            // without a handler fails here.
            assertTrue(more.findViewById((Integer) row[0]).performClick());
            Intent started = shadowOf(more).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
            // The tutorial row is also told apart by its param extra.
            if (row[1] == ActivityTutorial.class) {
                assertEquals("tutorial", started.getStringExtra("param"));
            }
        }
    }

    @Test
    public void helpAndRulesShowTheirPages() {
        HelpUsActivity help = Robolectric.buildActivity(HelpUsActivity.class).setup().get();
        // The help screen shares the "Rules" title with RulesActivity.
        assertEquals("Rules", text(help, R.id.tv_title));
        assertTrue(shows(help, "How to shop"));
        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class).setup().get();
        assertEquals("Rules", text(rules, R.id.tv_title));
        assertTrue(text(rules, R.id.tv_help).contains("No misplacing please"));
        // The back arrow finishes the screen.
        rules.findViewById(R.id.iv_back).performClick();
        assertTrue(rules.isFinishing());
    }

    @Test
    public void contactUsShowsItsPage() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("Contact us", text(about, R.id.tv_title));
        assertTrue(shows(about, "Customer support"));
        about.findViewById(R.id.iv_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void policyPagesInitialiseTrustKitAndLoadFromStandIn() throws Exception {
        // Each entry holds the screen class, the page file it loads, and its expected heading.
        Object[][] pages = {
                {TermsActivity.class, "terms.html", "Terms & Conditions"},
                {PrivacyActivity.class, "privacy.html", "Privacy Policy"},
                {ReturnPolicyActivity.class, "return.html", "Return Policy"}};
        for (Object[] page : pages) {
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) page[0]).setup().get();
            // Opening each page must leave TrustKit initialised.
            assertNotNull(TrustKit.getInstance());
            assertEquals(page[2], text(screen, R.id.tv_title));
            WebView web = screen.findViewById(R.id.webView);
            // Robolectric's WebView fetches nothing and only records the URL it was asked to load.
            String url = shadowOf(web).getLastLoadedUrl();
            assertEquals(server.baseUrl() + "pages/" + page[1], url);
            assertTrue(fetch(url).contains("<h2>" + page[2] + "</h2>"));
            assertFalse(web.isShown());
            // The finish callback is fired by hand because no real load happens; it must show the
            // WebView and hide the progress view.
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            assertTrue(web.isShown());
            assertFalse(screen.findViewById(R.id.progress).isShown());
        }
    }

    @Test
    public void referralsCopyAndShareTheCode() {
        RefferalsActivity refer = Robolectric.buildActivity(RefferalsActivity.class).setup().get();
        assertEquals("Refer & Earn", text(refer, R.id.tv_title));
        assertTrue(text(refer, R.id.tv_refer_txt).startsWith("Refer a friend & we'll give your buddy ₹50 bonus amount."));
        // The copy row puts the referral code on the clipboard and shows a toast.
        refer.findViewById(R.id.ll_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) refer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("9AB34NM", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // Share starts a chooser titled "Share"; EXTRA_INTENT holds the inner text intent.
        refer.findViewById(R.id.btn_refer).performClick();
        Intent chooser = shadowOf(refer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Register on ShopApp with 9AB34NM and earn ₹50 bonus amount. Download on http://shop.example/refer/00000000",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void notificationsOpenBillReceiptOrProductsByType() {
        logIn();
        NotificationActivity notes = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals("Notifications", text(notes, R.id.tv_title));
        RecyclerView list = notes.findViewById(R.id.recyclerView);
        // Three notifications are seeded; each row's type decides which screen a tap opens.
        await(() -> list.getChildCount() == 3);
        assertTrue(text(list.getChildAt(1), R.id.notify_text).endsWith("You have an unpaid order #2830."));
        assertEquals("05 March 2019, 07:20 PM", text(list.getChildAt(1), R.id.notify_date));

        // Row 0 opens ProductActivity with three params.
        tap(list, 0);
        Intent offer = shadowOf(notes).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("1", offer.getStringExtra("param"));
        assertEquals("3", offer.getStringExtra("param1"));
        assertEquals("products", offer.getStringExtra("param3"));
        // Row 1, the unpaid order, opens CartActivity with the order id.
        tap(list, 1);
        Intent unpaid = shadowOf(notes).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), unpaid.getComponent().getClassName());
        assertEquals("2830", unpaid.getStringExtra("param"));
        // Building CartActivity from that intent loads the receipt for order 2830.
        RecyclerView receipt = Robolectric.buildActivity(CartActivity.class, unpaid).setup().get().findViewById(R.id.recyclerView);
        await(() -> receipt.getAdapter() != null);
        // row() scrolls first because RecyclerView binds only the rows in view.
        assertEquals("Bananas (1 dozen)", text(row(receipt, 1), R.id.item_name));
        // Row 4 shows the paid amount as a negative and the amount still unpaid.
        assertEquals("-₹ 100.00", text(row(receipt, 4), R.id.tv_paid));
        assertEquals("₹ 80.00", text(row(receipt, 4), R.id.tv_unpaid));
        // Row 2 opens the paid bill in PaidDetailActivity.
        tap(list, 2);
        Intent paid = shadowOf(notes).getNextStartedActivity();
        assertEquals(PaidDetailActivity.class.getName(), paid.getComponent().getClassName());
        assertEquals("2838", paid.getStringExtra("param"));
        RecyclerView bill = Robolectric.buildActivity(PaidDetailActivity.class, paid).setup().get().findViewById(R.id.recyclerView);
        await(() -> bill.getAdapter() != null);
        assertEquals("Green Tea (25 bags)", text(row(bill, 1), R.id.item_name));
        assertEquals("₹ 260.00", text(row(bill, 3), R.id.tv_subtotal));
    }

    @Test
    public void addCardMandateAndStatusPage() {
        // With no cards stored, the empty-state text shows and the mandate dialog opens on its
        // own.
        AddCardActivity card = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        assertEquals("SI Mandate", text(card, R.id.tv_title));
        assertTrue(card.findViewById(R.id.tv_empty_state).isShown());
        assertEquals("No cards added yet", text(card, R.id.tv_empty_state));
        AlertDialog mandate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(mandate).getMessage().toString().startsWith("I Alex Sample hereby authorize"));
        assertFalse(shadowOf(mandate).isCancelable());
        mandate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work the click posted, so the ScanQRActivity intent has been started
        // before it is popped.
        idle();
        assertEquals(ScanQRActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());

        // A second screen is built; its dialog's negative button closes it and starts nothing.
        AddCardActivity again = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(second.isShowing());
        assertNull(shadowOf(again).getNextStartedActivity());

        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        assertTrue(shows(status, "Your request has been received."));
    }

    // ---- rules ----

    @Test
    public void ticketStatusesShowTheirWordsAndColours() {
        logIn();
        put("fresh_desk_id", "5007");
        JsonArray tickets = server.state().getAsJsonArray("tickets");
        // The seeded ticket is taken out and used as a template, so only the four copies are
        // listed.
        JsonObject seeded = tickets.remove(0).getAsJsonObject();
        String[] statuses = {"2", "3", "4", "9"};
        for (int i = 0; i < statuses.length; i++) {
            JsonObject copy = seeded.deepCopy();
            // Each copy gets its own id: 20 to 23.
            copy.addProperty("id", 20 + i);
            copy.addProperty("status", statuses[i]);
            // The dates fall from day 9 to day 6, so the expected newest-first rows line up with
            // the statuses index by index.
            copy.addProperty("created_at", "2025-05-0" + (9 - i) + "T08:30:00");
            tickets.add(copy);
        }
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        RecyclerView list = support.findViewById(R.id.recyclerView);
        // Expected mapping: 2 is Received in green, 3 Pending in orange, 4 Resolved in yellow, 9
        // Closed in red.
        await(() -> list.getChildCount() == 4);
        String[] words = {"Received", "Pending", "Resolved", "Closed"};
        int[] colours = {R.color.green_500, R.color.orange_500, R.color.yellow_500, R.color.red_500};
        for (int i = 0; i < words.length; i++) {
            TextView status = list.getChildAt(i).findViewById(R.id.tv_status);
            assertEquals(words[i], status.getText().toString());
            // getColor turns the colour resource into the ARGB value that getCurrentTextColor
            // reports.
            assertEquals(support.getResources().getColor(colours[i]), status.getCurrentTextColor());
        }
    }

    @Test
    public void reportFormShowsNoOrdersTextAndHidesStoredEmail() {
        // Person 8 is not the seeded customer 7, and the test expects no orders for it.
        put("person_id", "8");
        // With an email already stored, the form must hide its email field.
        put("email", "asha@shop.example");
        ReturnActivity report = Robolectric.buildActivity(ReturnActivity.class).setup().get();
        TextView empty = report.findViewById(R.id.tv_empty_state);
        // The empty-state text is set only after the orders reply, so the wait keys on it having
        // text.
        await(() -> empty.length() > 0);
        assertTrue(empty.isShown());
        assertEquals("You havn't purchased any product from our store yet.", empty.getText().toString());
        assertEquals(View.GONE, report.findViewById(R.id.ll_email).getVisibility());
        assertFalse(report.findViewById(R.id.scrollView).isShown());
    }

    @Test
    public void certificateCheckTrustsOnlyTheBundledAuthority() throws Exception {
        // The path is read relative to the working directory. The test expects this certificate to
        // be accepted, unlike the stranger.
        X509Certificate chained = certificate(new FileInputStream("stubs/certs/server.crt"));
        X509Certificate stranger = certificate(new ByteArrayInputStream(STRANGER_PEM.getBytes(StandardCharsets.US_ASCII)));
        Class<?>[] pages = {TermsActivity.class, PrivacyActivity.class, ReturnPolicyActivity.class};
        for (Class<?> page : pages) {
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) page).setup().get();
            WebView web = screen.findViewById(R.id.webView);
            WebViewClient client = shadowOf(web).getWebViewClient();
            // The latest dialog is kept, so whether a new one appeared can be told by identity.
            Dialog before = ShadowDialog.getLatestDialog();

            RecordingHandler trusted = new RecordingHandler();
            // An untrusted error whose certificate chains to the bundled authority on localhost:
            // the client proceeds and shows no dialog.
            client.onReceivedSslError(web, trusted, new SslError(SslError.SSL_UNTRUSTED, chained, "https://localhost/"));
            assertEquals(page.getSimpleName(), "proceed", trusted.result);
            assertTrue(ShadowDialog.getLatestDialog() == before);

            RecordingHandler otherHost = new RecordingHandler();
            // The same certificate for another host, flagged SSL_IDMISMATCH, is not allowed
            // through and shows a dialog.
            SslError mismatch = new SslError(SslError.SSL_UNTRUSTED, chained, "https://127.0.0.2/");
            mismatch.addError(SslError.SSL_IDMISMATCH);
            client.onReceivedSslError(web, otherHost, mismatch);
            assertNotEquals(page.getSimpleName(), "proceed", otherHost.result);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());

            RecordingHandler refused = new RecordingHandler();
            // The stranger certificate shows a dialog; its message is read before any button is
            // pressed.
            client.onReceivedSslError(web, refused, new SslError(SslError.SSL_UNTRUSTED, stranger, "https://localhost/"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            // ReturnPolicyActivity cancels only after OK is pressed on its support-library dialog;
            // the other pages have cancelled already.
            if (page == ReturnPolicyActivity.class) {
                assertNull(refused.result);
                ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
            }
            assertEquals(page.getSimpleName(), "cancel", refused.result);
            assertEquals("The certificate authority is not trusted.", message);
        }
    }

    // ---- helpers ----

    private static class RecordingHandler extends SslErrorHandler {
        /**
         * null until proceed or cancel is called; after that it holds the last call's name.
         */
        String result;

        @Override
        public void proceed() {
            result = "proceed";
        }

        @Override
        public void cancel() {
            result = "cancel";
        }
    }

    /**
     * The stream is closed in finally, even when parsing throws.
     */
    private static X509Certificate certificate(InputStream in) throws Exception {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
    }

    private static JsonObject ticket(int index) {
        return server.state().getAsJsonArray("tickets").get(index).getAsJsonObject();
    }

    /** The extras SupportActivity puts for the seeded ticket #12. */
    private static Intent ticketIntent() {
        // param is the type, param1 the id, param2 the creation time and param3 the opening text
        // shown as the first bubble.
        return new Intent(RuntimeEnvironment.getApplication(), SupportDetailActivity.class)
                .putExtra("param", "Refund").putExtra("param1", "12")
                .putExtra("param2", "2025-05-03T08:30:00")
                .putExtra("param3", "I was charged twice for milk on order #000040.");
    }

    private static View bubble(ListView chat, int position) {
        // Passing a null convertView makes the adapter build a fresh view, whether or not the
        // ListView has laid that position out.
        return chat.getAdapter().getView(position, null, chat);
    }

    /** Whether some shown TextView of the screen starts with this text. */
    private static boolean shows(Activity activity, String start) {
        // The search starts at the decor view, so every view of the window is visited.
        return shows(activity.getWindow().getDecorView(), start);
    }

    private static boolean shows(View view, String start) {
        // isShown holds only if the view and all its ancestors are visible and attached, so hidden
        // text does not count.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(start)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            // Depth-first over the children; the first match ends the search.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), start)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String alertMessage() {
        // Reads the most recent alert; older alerts are not cleared, so a check must follow the
        // action that raised a new one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
