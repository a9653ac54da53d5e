/*
 * Runs the home, store, category, product and wish screens under Robolectric against the JSON
 * state held by the test server. The tests edit that state before or during a run to set up
 * orders, balances, shops, products and wishes. Each test builds an activity, waits with await
 * until the asynchronous replies show up in the views, and then checks views, dialogs, toasts and
 * the next started intent. Navigation is mostly checked by the class of the started intent; where
 * the next screen matters, it is built from that captured intent. The helpers at the end cover
 * paging by scroll, going offline through the ConnectivityManager shadow, typing into and closing
 * the floating search bar, and telling which drawable an image or heart shows.
 */
package com.dalvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.dalvania.view.activity.AddMoneyActivity;
import com.dalvania.view.activity.CategoryActivity;
import com.dalvania.view.activity.MainActivity;
import com.dalvania.view.activity.MoreActivity;
import com.dalvania.view.activity.NotificationActivity;
import com.dalvania.view.activity.OrderActivity;
import com.dalvania.view.activity.ProductActivity;
import com.dalvania.view.activity.ScanQRActivity;
import com.dalvania.view.activity.ShopActivity;
import com.dalvania.view.activity.SupportActivity;
import com.dalvania.view.activity.WalletActivity;
import com.dalvania.view.activity.WishActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home (entry QR, balance, floating menu, tab bar), stores, categories, products and wishes. */
public class ShopJobsTest extends StandInTest {

    @Test
    public void homeRefusesTheQrForAnUnpaidOrderThenShowsTheCodeAloneOncePaid() throws Exception {
        logIn();
        ScanQRActivity home = Robolectric.buildActivity(ScanQRActivity.class).setup().get();
        assertEquals("Hello, Asha", text(home, R.id.tv_name));
        // The refusal dialog only appears once the home screen's reply is in, so waiting for it
        // also means the balance view is filled.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wallet balance: \u20b9 250.00", text(home, R.id.tv_avail_balance));
        assertTrue(home.findViewById(R.id.ll_empty_qr).isShown());
        // The seeded orders are still unpaid at this point, so the home screen refuses the QR and
        // names the open order.
        assertTrue(shadowOf(refused).getMessage().toString().contains("previous order #000042"));
        assertEquals("Go To Order", refused.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(OrderActivity.class.getName(), startedClass());
        // The empty-QR area leads to the same place as the dialog's positive button.
        home.findViewById(R.id.ll_empty_qr).performClick();
        assertEquals(OrderActivity.class.getName(), startedClass());
        // The dialog is dismissed here so that, after payment, the test can show no new alert was
        // opened; the assertSame further down relies on this.
        refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // A pull-to-refresh while offline shows the no-connection picture.
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before the next pull.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SwipeRefreshLayout pull = home.findViewById(R.id.refresh);
        pull.setRefreshing(true);
        // setRefreshing(true) only shows the spinner and does not call the listener, so onRefresh
        // is called by hand.
        home.onRefresh();
        assertTrue(home.findViewById(R.id.iv_empty_state).isShown());
        assertFalse(pull.isRefreshing());
        // A pull whose request fails ends its spinner too.
        shadowOf(cm).setActiveNetworkInfo(online);
        // Inside whileDown the refresh request is expected to fail; waiting for the spinner to
        // stop proves that the failure path ends it too.
        whileDown(() -> {
            pull.setRefreshing(true);
            home.onRefresh();
            await(() -> !pull.isRefreshing());
        });

        // The unpaid orders get paid; the next pull shows the QR and OTP alone, no dialog.
        JsonObject customer = server.state().getAsJsonArray("customers").get(0).getAsJsonObject();
        payAllOrders();
        // A new balance gives the await below something to see once the refresh reply has arrived.
        customer.addProperty("wallet_balance", "300.00");
        home.onRefresh();
        await(() -> text(home, R.id.tv_avail_balance).equals("Wallet balance: \u20b9 300.00"));
        assertTrue(home.findViewById(R.id.ll_qr).isShown());
        assertFalse(home.findViewById(R.id.ll_empty_qr).isShown());
        assertFalse(home.findViewById(R.id.iv_empty_state).isShown());
        // The same dialog instance, and not showing, means the refresh after payment opened no new
        // alert.
        assertSame(refused, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(refused.isShowing());
        assertEquals(customer.get("entry_otp").getAsString(), text(home, R.id.tv_otp));
        // The bitmap's ARGB pixels are read row by row into px, which is the layout
        // RGBLuminanceSource expects, so ZXing can decode the QR back to the entry token.
        Bitmap qr = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.ivImage)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] px = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        assertEquals(customer.get("entry_token").getAsString(), new QRCodeReader()
                .decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());
    }

    @Test
    public void refusedQrOffersAddMoneyWhenTheWalletIsShort() {
        logIn();
        payAllOrders();
        // With every order paid, a zero balance is the only reason left for the home screen to
        // refuse the QR.
        server.state().getAsJsonArray("customers").get(0).getAsJsonObject().addProperty("wallet_balance", "0.00");
        ScanQRActivity home = Robolectric.buildActivity(ScanQRActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wallet balance: \u20b9 0", text(home, R.id.tv_avail_balance));
        assertTrue(shadowOf(refused).getMessage().toString().startsWith("Insufficient wallet balance"));
        assertEquals("Add Money", refused.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(AddMoneyActivity.class.getName(), startedClass());
    }

    @Test
    public void floatingMenuOpensEachTarget() {
        logIn();
        ScanQRActivity home = Robolectric.buildActivity(ScanQRActivity.class).setup().get();
        // Waiting for the first dialog means the home screen's initial request has been handled
        // before the buttons are tapped.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        home.findViewById(R.id.fabsupport).performClick();
        assertEquals(SupportActivity.class.getName(), startedClass());
        home.findViewById(R.id.fabaddmoney).performClick();
        assertEquals(AddMoneyActivity.class.getName(), startedClass());
        home.findViewById(R.id.fabtrans).performClick();
        assertEquals(WalletActivity.class.getName(), startedClass());
        home.findViewById(R.id.fabnotify).performClick();
        assertEquals(NotificationActivity.class.getName(), startedClass());

        home.findViewById(R.id.fabrate).performClick();
        // Robolectric does not check for a handling activity by default, so the market intent
        // counts as started.
        assertEquals("market://details?id=com.dalvania", awaitStarted().getDataString());
        // Without a market app, the store's web page opens.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dalvania"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        // With a resolver registered only for the web URL and activity checks on, the market
        // intent can no longer start, so the app has to fall back to the store's web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        home.findViewById(R.id.fabrate).performClick();
        assertEquals(web.getDataString(), awaitStarted().getDataString());
    }

    @Test
    public void tabBarOpensEachScreenAndBackComesHome() {
        logIn();
        ScanQRActivity home = Robolectric.buildActivity(ScanQRActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTabActive(home, R.id.tv_scan);
        // The loop's first started intent is expected to be ShopActivity, so tapping the tab that
        // is already active must start nothing.
        home.findViewById(R.id.ll_scanqr).performClick();
        // The three arrays run in parallel: index i gives the tab to tap, the label that must turn
        // primary, and the screen it opens.
        int[] tabs = {R.id.ll_products, R.id.ll_orders, R.id.ll_wish, R.id.ll_more};
        int[] labels = {R.id.tv_product, R.id.tv_order, R.id.tv_wish, R.id.tv_more};
        Class<?>[] screens = {ShopActivity.class, OrderActivity.class, WishActivity.class, MoreActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            Intent opened = awaitStarted();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // The cast is unchecked because screens holds Class<?>; each entry is used as a
            // MainActivity subclass.
            @SuppressWarnings("unchecked")
            MainActivity screen = Robolectric.buildActivity((Class<MainActivity>) screens[i], opened).setup().get();
            assertTabActive(screen, labels[i]);
            // Waits until the screen's latest dialog is closed before going back.
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
            // Back on a tab screen starts home again and finishes the screen itself.
            screen.onBackPressed();
            assertEquals(ScanQRActivity.class.getName(), startedClass());
            assertTrue(screen.isFinishing());
        }

        home.onBackPressed();
        // The first back press only warns with a toast and starts nothing.
        assertEquals("Double tap to exit", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        home.onBackPressed();
        // A second press within the window starts the launcher's home intent.
        assertTrue(awaitStarted().hasCategory(Intent.CATEGORY_HOME));
        // Two seconds on, one back asks again rather than leaving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void storesPageOnScrollSearchAndOpenTheMap() {
        JsonArray shops = server.state().getAsJsonArray("shops");
        // Store 1 is copied 37 times with ids 4 to 40. With the 3 seeded stores that makes 40,
        // which is two full pages of 20. Shop n lands at index n - 1.
        for (int i = 4; i <= 40; i++) {
            JsonObject shop = shops.get(0).getAsJsonObject().deepCopy();
            shop.addProperty("shop_id", i);
            shop.addProperty("shop_name", "Shop " + i);
            shops.add(shop);
        }
        logIn();
        ShopActivity screen = Robolectric.buildActivity(ShopActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        await(() -> count(list) == 20);
        View first = row(list, 0);
        assertEquals("Dalvania Fresh Market", text(first, R.id.tv_shop_name));
        assertEquals("MG Road,\nKochi, Kerala, India, 682016", text(first, R.id.tv_addr));
        assertEquals("DFM001", text(first, R.id.tv_shop_code));
        // A scroll while offline must not move the page offset. The next scroll still loads rows
        // 21 to 40, and Shop 20 at index 19 followed by Shop 21 at index 20 shows nothing was
        // skipped or repeated.
        scrollDownOffline(list);
        scrollDown(list);
        await(() -> count(list) == 40);
        // After the new page is added, the list keeps its scroll position instead of jumping back
        // to the top.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        assertEquals("Shop 20", text(row(list, 19), R.id.tv_shop_name));
        assertEquals("Shop 21", text(row(list, 20), R.id.tv_shop_name));

        screen.findViewById(R.id.search).performClick();
        FloatingSearchView bar = screen.findViewById(R.id.floating_search_view);
        assertTrue(bar.isShown());
        assertEquals("Search stores...", ((EditText) bar.findViewById(R.id.search_bar_text)).getHint().toString());
        // "shop" matches the 37 copies: a first page of 20, then 17 more on scroll, ending with
        // Shop 40 at index 36.
        type(bar, "shop");
        await(() -> count(list) == 20);
        scrollDown(list);
        await(() -> count(list) == 37);
        assertEquals("Shop 40", text(row(list, 36), R.id.tv_shop_name));
        type(bar, "mumbai");
        await(() -> count(list) == 1);
        assertEquals("Dalvania Express", text(row(list, 0), R.id.tv_shop_name));
        type(bar, "zanzibar");
        // A query with no match hides the list and shows the empty-state picture.
        await(() -> screen.findViewById(R.id.iv_empty_state).isShown());
        // After a short search, the full list comes back 20 at a time and pages again.
        closeSearch(bar);
        await(() -> count(list) == 20);
        assertFalse(screen.findViewById(R.id.iv_empty_state).isShown());
        assertFalse(bar.isShown());
        scrollDown(list);
        await(() -> count(list) == 40);

        // The map intent is built from the store's coordinates and name.
        row(list, 0).findViewById(R.id.ll_map).performClick();
        Intent map = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?q=loc:9.9700,76.2800 (Dalvania Fresh Market)", map.getDataString());
    }

    @Test
    public void aLeftCategoryScreenIsLetGo() {
        // Opens the category screen for store "1" without logging in.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class).putExtra("param", "1");
        ActivityController<CategoryActivity> screen = Robolectric.buildActivity(CategoryActivity.class, open).setup();
        // CategoryActivity keeps its activity, pager and tabs in static fields; a set adapter
        // means they are filled.
        await(() -> CategoryActivity.viewPager.getAdapter() != null);
        screen.get().onBackPressed();
        // The whole lifecycle is run down to destroy, after which every static reference must be
        // cleared so the closed screen is not kept alive.
        screen.pause().stop().destroy();
        assertNull(CategoryActivity.activity);
        assertNull(CategoryActivity.viewPager);
        assertNull(CategoryActivity.tabLayout);
    }

    @Test
    public void aStoreShowsItsCategoriesWithPicturesAndSearchesItsProducts() {
        logIn();
        // Clears the picture of the third category (Dairy, grid index 2) so that row goes down the
        // placeholder path.
        server.state().getAsJsonArray("categories").get(2).getAsJsonObject().addProperty("cat_image", "");
        ShopActivity shops = Robolectric.buildActivity(ShopActivity.class).setup().get();
        RecyclerView shopList = shops.findViewById(R.id.recyclerView);
        await(() -> count(shopList) == 3);
        row(shopList, 0).findViewById(R.id.ll_layout).performClick();
        CategoryActivity screen = Robolectric.buildActivity(CategoryActivity.class, awaitStarted()).setup().get();
        assertEquals("MG Road, Kochi, Kerala, India", text(screen, R.id.tv_shop_loc));
        // The grid is looked up inside the wait and null-checked, because it may not be in the
        // layout until the categories arrive.
        await(() -> screen.findViewById(R.id.recyclerView) != null && count(screen.findViewById(R.id.recyclerView)) == 4);
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        String[] names = {"Fruits", "Vegetables", "Dairy", "Bakery"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(grid, i), R.id.tv_subcategory));
        }
        View bakery = row(grid, 3);
        // Bakery, which still has a picture, must end up with a fetched image rather than the
        // placeholder.
        await(() -> picture(bakery.findViewById(R.id.iv_subcat)));
        // A category without a picture shows the placeholder.
        ImageView dairy = row(grid, 2).findViewById(R.id.iv_subcat);
        assertEquals(R.drawable.food_placeholder, shadowOf(dairy.getDrawable()).getCreatedFromResId());

        row(grid, 2).findViewById(R.id.cv_cart_item).performClick();
        Intent products = awaitStarted();
        assertEquals(ProductActivity.class.getName(), products.getComponent().getClassName());
        // The card passes the store id, the category id ("3" for Dairy) and the "products" mode to
        // the product screen.
        assertEquals("1", products.getStringExtra("param"));
        assertEquals("3", products.getStringExtra("param1"));
        assertEquals("products", products.getStringExtra("param3"));

        // The store's search opens the product screen searching all its products.
        screen.findViewById(R.id.search).performClick();
        ProductActivity search = Robolectric.buildActivity(ProductActivity.class, awaitStarted()).setup().get();
        RecyclerView found = search.findViewById(R.id.recyclerView);
        FloatingSearchView bar = search.findViewById(R.id.floating_search_view);
        assertTrue(bar.isShown());
        // Opened as a store-wide search, the screen lists all 12 of the store's products.
        await(() -> count(found) == 12);
        type(bar, "milk");
        await(() -> count(found) == 1);
        assertEquals("Toned Milk (1 L)", text(row(found, 0), R.id.item_name));
        type(bar, "zzz");
        await(() -> search.findViewById(R.id.iv_empty_state).isShown());
        assertFalse(found.isShown());
        closeSearch(bar);
        // On a screen opened only to search, closing the search finishes the screen; compare the
        // category product list below, which stays open.
        assertTrue(search.isFinishing());
    }

    @Test
    public void productsShowStockPageOnScrollOpenTheirDetailAndSearch() {
        JsonArray products = server.state().getAsJsonArray("products");
        // Product 1 is copied 25 times as "Fruit 5" to "Fruit 29", with ids 105 to 129. Every i
        // where i % 3 == 1 (7, 10, …, 28, eight in all) is sold out with in_stock "0". With the 4
        // seeded products that gives 29 rows, and Fruit n lands at index n - 1.
        for (int i = 5; i <= 29; i++) {
            JsonObject p = products.get(0).getAsJsonObject().deepCopy();
            p.addProperty("product_id", 100 + i);
            p.addProperty("product_name", "Fruit " + i + (i % 3 == 1 ? " (sold out)" : ""));
            p.addProperty("in_stock", i % 3 == 1 ? "0" : "1");
            products.add(p);
        }
        logIn();
        ProductActivity screen = Robolectric.buildActivity(ProductActivity.class, products("1")).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        await(() -> count(list) == 20);
        View apples = row(list, 0);
        assertEquals("Apples (1 kg)", text(apples, R.id.item_name));
        assertEquals("\u20b9 180.00", text(apples, R.id.price));
        // Apples are in stock and not on the wish list; Mangoes, next, are out of stock and
        // already wished.
        assertFalse(apples.findViewById(R.id.stock).isShown());
        assertFalse(filled(apples));
        await(() -> picture(apples.findViewById(R.id.iv_prdt)));
        View mangoes = row(list, 2);
        assertTrue(mangoes.findViewById(R.id.stock).isShown());
        assertEquals("Out of stock", text(mangoes, R.id.stock));
        assertTrue(filled(mangoes));

        // The next page starts at offset 20, also after a scroll while offline; recycled rows of
        // products in stock show no label.
        scrollDownOffline(list);
        scrollDown(list);
        // The second page holds the last 9 of the 29 rows, starting with Fruit 21 at index 20, so
        // the offline scroll did not shift the offset.
        await(() -> count(list) == 29);
        assertEquals("Fruit 21", text(row(list, 20), R.id.item_name));
        // Brings positions 28, 24, … 0 into view one after another and checks every bound row each
        // time, so reused holders must clear or set the label correctly. Only Alphonso and the
        // "(sold out)" copies show it, and the failure message is the row's name.
        for (int p = 28; p >= 0; p -= 4) {
            row(list, p);
            for (int i = 0; i < list.getChildCount(); i++) {
                String name = text(list.getChildAt(i), R.id.item_name);
                assertEquals(name, name.startsWith("Alphonso") || name.endsWith("(sold out)"),
                        list.getChildAt(i).findViewById(R.id.stock).isShown());
            }
        }

        // Tapping a card opens a detail dialog with the same name and price; its back icon closes
        // it.
        row(list, 0).findViewById(R.id.cv_cart_item).performClick();
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(detail.isShowing());
        assertEquals("Apples (1 kg)", ((TextView) detail.findViewById(R.id.tv_product)).getText().toString());
        assertEquals("\u20b9 180.00", ((TextView) detail.findViewById(R.id.tv_price)).getText().toString());
        detail.findViewById(R.id.iv_back).performClick();
        assertFalse(detail.isShowing());

        // Searching from the product list; its home arrow goes back to the category's list.
        screen.findViewById(R.id.search).performClick();
        FloatingSearchView bar = screen.findViewById(R.id.floating_search_view);
        // "fruit" matches only the 25 copies: 20 on the first page, then 5 more, ending with Fruit
        // 29 at index 24.
        type(bar, "fruit");
        await(() -> count(list) == 20);
        scrollDown(list);
        await(() -> count(list) == 25);
        assertEquals("Fruit 29", text(row(list, 24), R.id.item_name));
        type(bar, "banana");
        await(() -> count(list) == 1);
        assertEquals("Bananas (1 dozen)", text(row(list, 0), R.id.item_name));
        type(bar, "chocolate");
        await(() -> screen.findViewById(R.id.iv_empty_state).isShown());
        closeSearch(bar);
        await(() -> count(list) == 20);
        assertFalse(screen.findViewById(R.id.iv_empty_state).isShown());
        assertFalse(bar.isShown());
        // Here closing the search returns to the category list, and the screen stays open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void wishesOpenWithoutACustomerAndPageInPlace() {
        // No customer is logged in yet, and the wish screen must still open and show its empty
        // state.
        WishActivity none = Robolectric.buildActivity(WishActivity.class).setup().get();
        await(() -> none.findViewById(R.id.iv_empty_state).isShown());
        JsonArray wishes = server.state().getAsJsonArray("wishes");
        // 23 copies added to the 2 seeded wishes make 25. min(i, 20) gives ids 3 to 20 and then 20
        // again, so several wishes share product 20.
        for (int i = 3; i <= 25; i++) {
            JsonObject wish = wishes.get(0).getAsJsonObject().deepCopy();
            wish.addProperty("product_id", Math.min(i, 20));
            wishes.add(wish);
        }
        logIn();
        RecyclerView list = Robolectric.buildActivity(WishActivity.class).setup().get().findViewById(R.id.recyclerView);
        // Wish pages hold 10 rows, unlike the 20 used for stores and products.
        await(() -> count(list) == 10);
        scrollDown(list);
        await(() -> count(list) == 20);
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        assertEquals("Brown Bread", text(row(list, 10), R.id.item_name));
    }

    @Test
    public void wishHeartFillsAndEmpties() {
        logIn();
        ProductActivity screen = Robolectric.buildActivity(ProductActivity.class, products("1")).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Category 1 of store 1 has 4 products.
        await(() -> count(list) == 4);
        row(list, 0).findViewById(R.id.ll_wish).performClick();
        await(() -> list.findViewHolderForAdapterPosition(0) != null && filled(list.findViewHolderForAdapterPosition(0).itemView));
        // The server count goes from 2 to 3 when Apples are wished, back to 2 when they are
        // un-wished, and to 1 when Mangoes, already wished, are removed.
        assertEquals(3, server.state().getAsJsonArray("wishes").size());
        row(list, 0).findViewById(R.id.ll_wish).performClick();
        await(() -> list.findViewHolderForAdapterPosition(0) != null && !filled(list.findViewHolderForAdapterPosition(0).itemView));
        assertEquals(2, server.state().getAsJsonArray("wishes").size());
        row(list, 2).findViewById(R.id.ll_wish).performClick();
        await(() -> list.findViewHolderForAdapterPosition(2) != null && !filled(list.findViewHolderForAdapterPosition(2).itemView));
        assertEquals(1, server.state().getAsJsonArray("wishes").size());
    }

    @Test
    public void wishListShowsDetailAndRemovesRowsUntilEmpty() {
        logIn();
        WishActivity screen = Robolectric.buildActivity(WishActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Two wishes are seeded: the out-of-stock Mangoes and the in-stock tea.
        await(() -> count(list) == 2);
        View mangoes = row(list, 0);
        assertEquals("Alphonso Mangoes (1 kg)", text(mangoes, R.id.item_name));
        assertEquals("\u20b9 350.00", text(mangoes, R.id.price));
        assertTrue(mangoes.findViewById(R.id.stock).isShown());
        assertTrue(filled(mangoes));
        View tea = row(list, 1);
        assertEquals("Green Tea (25 bags)", text(tea, R.id.item_name));
        assertFalse(tea.findViewById(R.id.stock).isShown());

        tea.findViewById(R.id.cv_cart_item).performClick();
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Green Tea (25 bags)", ((TextView) detail.findViewById(R.id.tv_product)).getText().toString());
        assertEquals("\u20b9 150.00", ((TextView) detail.findViewById(R.id.tv_price)).getText().toString());
        detail.findViewById(R.id.iv_back).performClick();
        assertFalse(detail.isShowing());

        tea.findViewById(R.id.ll_wish).performClick();
        // Removing a wish that is not the last one takes its row out of the list in place.
        await(() -> count(list) == 1);
        assertEquals("Alphonso Mangoes (1 kg)", text(row(list, 0), R.id.item_name));
        // Removing the last wish restarts WishActivity and finishes the current screen; the new
        // instance shows the empty state.
        row(list, 0).findViewById(R.id.ll_wish).performClick();
        Intent again = awaitStarted();
        assertEquals(WishActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        WishActivity empty = Robolectric.buildActivity(WishActivity.class, again).setup().get();
        await(() -> empty.findViewById(R.id.iv_empty_state).isShown());
        assertEquals(0, server.state().getAsJsonArray("wishes").size());
    }

    // ---- helpers ----

    /** ProductActivity as a category card of store 1 opens it. */
    private static Intent products(String categoryId) {
        // The extras match those the category card sends: store "1", the category, "0", and the
        // "products" mode.
        return new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("param", "1")
                .putExtra("param1", categoryId).putExtra("param2", "0").putExtra("param3", "products");
    }

    private static String startedClass() {
        return awaitStarted().getComponent().getClassName();
    }

    private static int count(RecyclerView list) {
        // Returns -1 when there is no adapter or the list is hidden, so waiting for a count cannot
        // match a list that sits behind the empty state.
        return list.getAdapter() == null || !list.isShown() ? -1 : list.getAdapter().getItemCount();
    }

    /** Picasso has put a picture it fetched (not its placeholder) into the view. */
    private static boolean picture(ImageView view) {
        // Compares the class by simple name, so the test needs no compile-time reference to
        // Picasso's drawable class.
        return view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    private static void payAllOrders() {
        for (JsonElement order : server.state().getAsJsonArray("orders")) {
            // Sets every order's status to "1", the value the home screen treats as paid.
            order.getAsJsonObject().addProperty("order_status", "1");
        }
    }

    private static boolean filled(View row) {
        ImageView heart = row.findViewById(R.id.iv_wish);
        // The heart counts as filled only if its drawable came from ic_fav_filled; any other
        // resource counts as empty.
        return shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_fav_filled;
    }

    /** Scrolls from the top to the end of the list. */
    private static void scrollDown(RecyclerView list) {
        // From the top, a 10000 px scroll is longer than any loaded page, so it reaches the last
        // row and brings on the next page.
        row(list, 0);
        list.scrollBy(0, 10000);
    }

    /** scrollDown with no network, which is back afterwards. */
    private static void scrollDownOffline(RecyclerView list) {
        ConnectivityManager cm = (ConnectivityManager) list.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved and set back after the scroll, so later requests go through
        // while the offline scroll's result stays in place.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        scrollDown(list);
        shadowOf(cm).setActiveNetworkInfo(online);
    }

    /** Types into the search bar once it has taken focus. */
    private static void type(FloatingSearchView bar, String query) {
        // The text is set only once the bar has focus, when the search is open and its text
        // changes are taken as queries.
        await(bar::isSearchBarFocused);
        ((EditText) bar.findViewById(R.id.search_bar_text)).setText(query);
    }

    /** The bar's home arrow: the first tap leaves the text field, the next one is the home action. */
    private static void closeSearch(FloatingSearchView bar) {
        // Idling between the two taps lets the focus change finish, so the second tap reaches the
        // home action: it closes the search or, on a search-only screen, finishes it.
        bar.findViewById(R.id.left_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        bar.findViewById(R.id.left_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertTabActive(MainActivity screen, int label) {
        // On any screen, the label of the active tab is drawn in colorPrimary and none of the
        // other four is.
        int primary = ContextCompat.getColor(screen, R.color.colorPrimary);
        for (int id : new int[]{R.id.tv_scan, R.id.tv_product, R.id.tv_order, R.id.tv_wish, R.id.tv_more}) {
            assertEquals(id == label, ((TextView) screen.findViewById(id)).getCurrentTextColor() == primary);
        }
    }
}
