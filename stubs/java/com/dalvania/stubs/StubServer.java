/*
 * A stand-in for the shop server the app talks to. It serves POST /api/<endpoint> with the app's
 * encrypted {"data":...} envelope, the pages behind ServiceConstants.TERMS, PRIVACY and RETURN,
 * generated product pictures, the RSA key and redirect handlers of the payment pages, and (through
 * GatewayStub and DorvaRoStub) the billing services. Its state starts from stubs/seed.json and
 * changes with what the app sends.
 */
package com.dalvania.stubs;

import com.dalvania.controller.constants.ServiceConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    public static final String SEED = "stubs/seed.json";
    /** The wallet must hold this much for an entry QR. */
    static final double ENTRY_MIN_BALANCE = 100;
    static final int ORDERS_PAGE_SIZE = 10, WISHES_PAGE_SIZE = 10;
    private static final SecureRandom RND = new SecureRandom();

    private final HttpServer http;
    private final String base;
    private final JsonObject state;
    private final Map<String, String> otps = new HashMap<>(), sms = new HashMap<>();
    private final Map<String, Function<JsonObject, JsonObject>> api = new HashMap<>();

    /** Starts the stand-in on the port given (default 8080) and keeps running. */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop server stand-in listening at " + server.baseUrl());
    }

    /** Starts the stand-in on the port given; 0 picks a free one. Reads stubs/seed.json. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        state = new JsonObject();
        reset();
        // Only the compile-time constants of ServiceConstants are used here, so starting the
        // stand-in does not load that class before a test has set dalvania.server.
        api.put(ServiceConstants.APPVERSION, this::appVersion);
        api.put(ServiceConstants.ADD_TOKEN, this::addToken);
        api.put(ServiceConstants.LOGIN, this::login);
        api.put(ServiceConstants.REGISTER, this::register);
        api.put(ServiceConstants.VALIDATE_OTP, this::validateOtp);
        api.put(ServiceConstants.RESEND_OTP, this::resendOtp);
        api.put(ServiceConstants.FORGOT_PASSWORD, this::forgotPassword);
        api.put(ServiceConstants.RESET_PASSWORD, this::resetPassword);
        api.put(ServiceConstants.RESEND_FORGOT_OTP, this::forgotPassword);
        api.put(ServiceConstants.UPDATE_PROFILE, this::updateProfile);
        api.put(ServiceConstants.CREATE_QR, this::createQr);
        api.put(ServiceConstants.CHECK_BALANCE, this::checkBalance);
        api.put(ServiceConstants.WALLET_HISTORY, this::walletHistory);
        api.put(ServiceConstants.CREATE_FUND, this::createFund);
        api.put(ServiceConstants.LIST_SHOPS, this::shops);
        api.put(ServiceConstants.SEARCH_SHOPS, this::shops);
        api.put(ServiceConstants.CATEGORIES, this::categories);
        api.put(ServiceConstants.PRODUCT_LIST, this::products);
        api.put(ServiceConstants.SEARCH_PRODUCTS, this::products);
        api.put(ServiceConstants.PRODUCTS, this::products);
        api.put(ServiceConstants.WISH_LIST, this::wishList);
        api.put(ServiceConstants.DELETE_WISH, this::toggleWish);
        api.put(ServiceConstants.ORDERS, this::orders);
        api.put(ServiceConstants.ORDER_DETAIL, this::orderDetail);
        api.put(ServiceConstants.ORDERS_ID, this::orderIds);
        api.put(ServiceConstants.CREATE_ORDER, this::createOrder);
        api.put(ServiceConstants.REFUND_TYPES, r -> data(state.getAsJsonArray("refund_reasons").deepCopy()));
        api.put(ServiceConstants.REQUEST_REFUND_FD, this::requestRefund);
        api.put(ServiceConstants.LIST_TICKET, this::listTickets);
        api.put(ServiceConstants.CREATE_TICKET, this::createTicket);
        api.put(ServiceConstants.LIST_CONV, this::listConversation);
        api.put(ServiceConstants.REQUEST, this::reply);

        GatewayStub gateway = new GatewayStub();
        http.createContext("/api/", this::handleApi);
        http.createContext("/pages/", this::handlePage);
        http.createContext("/images/", this::handleImage);
        http.createContext("/pay/GetRSA.php", gateway::rsaKey);
        http.createContext("/wsale/GetRSA.php", gateway::rsaKey);
        http.createContext("/pay/ccavResponseHandler.php", this::handlePaymentReturn);
        http.createContext("/wsale/CCAVResponseProduct.php", this::handlePaymentReturn);
        http.createContext("/gateway/transaction", gateway::transaction);
        http.createContext("/gateway/easypayments", gateway::easyPayments);
        http.createContext("/dorvaro/", DorvaRoStub::handle);
        http.start();
    }

    /** "http://127.0.0.1:<port>/", the value for the dalvania.server property. */
    public String baseUrl() {
        return base;
    }

    /** The last OTP "sent" to this mobile (registration or forgot password), or null. */
    public String lastOtp(String mobile) {
        return otps.get(mobile);
    }

    /** The text of the last OTP message "sent" to this mobile, or null. */
    public String lastSms(String mobile) {
        return sms.get(mobile);
    }

    /** The live state (the seed's shape); tests may read or change it, e.g. "app_version". */
    public JsonObject state() {
        return state;
    }

    /** Goes back to the seed's state, as a fresh start would. */
    public void reset() throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(seed.replace("{BASE}", base)).getAsJsonObject().entrySet()) {
            state.add(e.getKey(), e.getValue());
        }
        otps.clear();
        sms.clear();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- protocol ----

    public static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        RND.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[16 + sealed.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(sealed, 0, out, 16, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String wire) throws Exception {
        byte[] in = Base64.getDecoder().decode(wire);
        byte[] iv = new byte[16];
        System.arraycopy(in, 0, iv, 0, 16);
        return new String(cipher(Cipher.DECRYPT_MODE, iv).doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(ServiceConstants.ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv));
        return c;
    }

    private void handleApi(HttpExchange ex) throws IOException {
        Function<JsonObject, JsonObject> handler = api.get(ex.getRequestURI().getPath().substring("/api/".length()));
        if (handler == null) {
            send(ex, 404, "text/plain", "No such endpoint");
            return;
        }
        JsonObject reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String plain = body.isBlank() ? "" : decrypt(JsonParser.parseString(body).getAsJsonObject().get("data").getAsString());
            reply = handler.apply(plain.isBlank() ? new JsonObject() : JsonParser.parseString(plain).getAsJsonObject());
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail("The server could not handle this request: " + e);
        }
        JsonObject envelope = new JsonObject();
        try {
            envelope.addProperty("data", encrypt(reply.toString()));
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(ex, 200, "application/json; charset=utf-8", envelope.toString());
    }

    // ---- accounts ----

    private JsonObject appVersion(JsonObject r) {
        JsonObject v = new JsonObject();
        v.add("version", state.get("app_version"));
        JsonArray a = new JsonArray();
        a.add(v);
        return data(a);
    }

    private JsonObject addToken(JsonObject r) {
        JsonObject c = find("customers", "id", s(r, "customer_id"));
        if (c == null) return fail("Customer not found");
        c.addProperty("device_id", s(r, "device_id"));
        c.addProperty("fcm_token", s(r, "fcm_token"));
        return ok("Token saved");
    }

    private JsonObject login(JsonObject r) {
        JsonObject c = find("customers", "mobile", s(r, "username"));
        JsonObject reply;
        if (c == null || !s(c, "password").equals(s(r, "password"))) {
            reply = fail("Invalid mobile number or password");
            reply.addProperty(ServiceConstants.IS_VERIFIED, "true");
        } else if (!s(c, "is_verified").equals("true")) {
            sendOtp(s(c, "mobile"), "registration");
            reply = fail("Please verify your mobile number");
            reply.addProperty(ServiceConstants.IS_VERIFIED, "false");
        } else {
            reply = data(profile(c));
        }
        return reply;
    }

    private JsonObject register(JsonObject r) {
        String mobile = s(r, "mobile");
        JsonObject c = find("customers", "mobile", mobile);
        if (c != null && s(c, "is_verified").equals("true")) return fail("This mobile number is already registered. Please login.");
        if (c == null) {
            c = new JsonObject();
            c.addProperty("id", nextId("customers", "id"));
            c.addProperty("email", "");
            c.addProperty("freshdesk_id", "");
            c.addProperty("wallet_balance", "0.00");
            state.getAsJsonArray("customers").add(c);
        }
        for (String k : new String[]{"firstname", "lastname", "mobile", "password"}) c.addProperty(k, s(r, k));
        c.addProperty("is_verified", "false");
        sendOtp(mobile, "registration");
        return ok("We have sent an OTP to your mobile number");
    }

    private JsonObject validateOtp(JsonObject r) {
        String mobile = s(r, "mobile");
        JsonObject c = find("customers", "mobile", mobile);
        if (c == null || !s(r, "otp").equals(otps.get(mobile))) return fail("Invalid otp");
        c.addProperty("is_verified", "true");
        return data(profile(c));
    }

    private JsonObject resendOtp(JsonObject r) {
        JsonObject c = find("customers", "mobile", s(r, "mobile"));
        if (c == null) return fail("This mobile number is not registered");
        if (s(c, "is_verified").equals("true")) return fail("This mobile number is already verified");
        sendOtp(s(c, "mobile"), "registration");
        return ok("We have resent the OTP to your mobile number");
    }

    /** FORGOT_PASSWORD and RESEND_FORGOT_OTP: both send a new forgot-password OTP. */
    private JsonObject forgotPassword(JsonObject r) {
        JsonObject c = find("customers", "mobile", s(r, "mobile"));
        if (c == null) return fail("This mobile number is not registered");
        sendOtp(s(c, "mobile"), "forgot password");
        return ok("We have sent an OTP to your mobile number");
    }

    private JsonObject resetPassword(JsonObject r) {
        String mobile = s(r, "mobile");
        JsonObject c = find("customers", "mobile", mobile);
        if (c == null || !s(r, "otp").equals(otps.get(mobile))) return fail("Invalid OTP. Please try again.");
        if (s(r, "new_password").length() < 6) return fail("Password should have 6 characters minimum");
        c.addProperty("password", s(r, "new_password"));
        return ok("Your password has been reset. Please login with the new password.");
    }

    private JsonObject updateProfile(JsonObject r) {
        JsonObject c = find("customers", "id", s(r, "customer_id"));
        if (c == null) return fail("Customer not found");
        if (s(r, "email").isEmpty()) return fail("Please enter email id");
        c.addProperty("email", s(r, "email"));
        return ok("Your profile has been updated");
    }

    private void sendOtp(String mobile, String purpose) {
        String otp = String.valueOf(1000 + RND.nextInt(9000));
        otps.put(mobile, otp);
        sms.put(mobile, "OTP for Watasale " + purpose + " is " + otp);
        System.out.println(sms.get(mobile));
    }

    private static JsonArray profile(JsonObject c) {
        JsonObject p = new JsonObject();
        for (String k : new String[]{"id", "firstname", "lastname", "mobile", "email", "freshdesk_id"}) p.add(k, c.get(k));
        JsonArray a = new JsonArray();
        a.add(p);
        return a;
    }

    // ---- entry and wallet ----

    private JsonObject createQr(JsonObject r) {
        JsonObject c = find("customers", "id", s(r, "customer_id"));
        if (c == null) return fail("Customer not found. Please login again.");
        for (JsonObject o : where("orders", "customer_id", s(c, "id"))) {
            if (s(o, "order_status").equals("0")) {
                return fail("Please pay for your previous order #" + String.format("%06d", o.get("id").getAsInt()) + " to enter a store");
            }
        }
        if (d(c, "wallet_balance") < ENTRY_MIN_BALANCE) {
            return fail("Insufficient wallet balance. Please add money to keep at least \u20b9 " + money(ENTRY_MIN_BALANCE) + " in your wallet");
        }
        String token = "WS-ENTRY-" + s(c, "id") + "-" + Long.toHexString(RND.nextLong() & Long.MAX_VALUE);
        String otp = String.valueOf(1000 + RND.nextInt(9000));
        c.addProperty("entry_token", token);
        c.addProperty("entry_otp", otp);
        JsonObject reply = ok(null);
        reply.addProperty("data", token);
        reply.addProperty("otp", otp);
        return reply;
    }

    private JsonObject checkBalance(JsonObject r) {
        JsonObject c = find("customers", "id", s(r, "customer_id"));
        if (c == null) return fail("Customer not found");
        JsonObject b = new JsonObject();
        b.addProperty("wallet_balance", money(d(c, "wallet_balance")));
        return data(b);
    }

    private JsonObject walletHistory(JsonObject r) {
        JsonArray out = new JsonArray();
        for (JsonObject t : newestFirst(where("transactions", "customer_id", s(r, "customer_id")), "transaction_time")) {
            JsonObject row = t.deepCopy();
            row.addProperty("type", "normal");
            out.add(row);
        }
        return data(out);
    }

    private JsonObject createFund(JsonObject r) {
        if (find("customers", "id", s(r, "customer_id")) == null) return fail("Customer not found");
        if (d(r, "amount") <= 0) return fail("Please enter valid amount");
        return txnReply(newTransaction(s(r, "customer_id"), "recharge", "0", d(r, "amount")));
    }

    private JsonObject createOrder(JsonObject r) {
        JsonObject o = order(r);
        if (o == null) return fail("Order not found");
        if (s(o, "order_status").equals("1")) return fail("This order is already paid");
        return txnReply(newTransaction(s(r, "customer_id"), "product", s(o, "id"), total(o) - paid(o)));
    }

    private JsonObject newTransaction(String customerId, String type, String orderId, double amount) {
        JsonObject t = new JsonObject();
        String id = "T" + (1001 + state.getAsJsonArray("transactions").size());
        t.addProperty("txn_id", id);
        t.addProperty("tracking_id", id);
        t.addProperty("customer_id", customerId);
        t.addProperty("order_type", type);
        t.addProperty("order_id", orderId);
        t.addProperty("amount", money(amount));
        t.addProperty("payment_status", "PENDING");
        t.addProperty("transaction_time", now());
        state.getAsJsonArray("transactions").add(t);
        return t;
    }

    private static JsonObject txnReply(JsonObject t) {
        JsonObject reply = ok(null);
        reply.add("txn_id", t.get("txn_id"));
        return reply;
    }

    /**
     * The redirect_url / cancel_url of the payment pages. order_id is the txn_id; Success settles
     * the pending transaction, anything else marks it failed.
     */
    private void handlePaymentReturn(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        JsonObject t = find("transactions", "txn_id", p.getOrDefault("order_id", ""));
        String text;
        if (t == null || !s(t, "payment_status").equals("PENDING")) {
            text = "No pending transaction with this id.";
        } else if ("Success".equalsIgnoreCase(p.get("order_status"))) {
            t.addProperty("payment_status", "SUCCESS");
            if (s(t, "order_type").equals("recharge")) {
                JsonObject c = find("customers", "id", s(t, "customer_id"));
                c.addProperty("wallet_balance", money(d(c, "wallet_balance") + d(t, "amount")));
            } else {
                JsonObject o = find("orders", "id", s(t, "order_id"));
                JsonObject pd = new JsonObject();
                pd.addProperty("payment_mode", "Card");
                pd.add("amount", t.get("amount"));
                pd.add("tracking_id", t.get("tracking_id"));
                o.getAsJsonArray("payment_details").add(pd);
                o.addProperty("order_status", "1");
            }
            text = "Payment of \u20b9 " + s(t, "amount") + " successful. Transaction " + s(t, "txn_id") + ".";
        } else {
            t.addProperty("payment_status", "FAILED");
            text = "Payment of \u20b9 " + s(t, "amount") + " failed. Transaction " + s(t, "txn_id") + ".";
        }
        send(ex, 200, "text/html; charset=utf-8", "<html><body><h3>" + text + "</h3></body></html>");
    }

    // ---- shops, categories, products, wishes ----

    /** LIST_SHOPS and SEARCH_SHOPS: optional keyword, offset and limit. */
    private JsonObject shops(JsonObject r) {
        String kw = s(r, "keyword").toLowerCase(Locale.US);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject sh : where("shops", null, null)) {
            String text = s(sh, "shop_name") + " " + s(sh, "shop_code") + " " + s(sh, "shop_place") + " " + s(sh, "shop_city");
            if (text.toLowerCase(Locale.US).contains(kw)) hits.add(sh);
        }
        return data(page(hits, (int) d(r, "offset"), (int) d(r, "limit")));
    }

    private JsonObject categories(JsonObject r) {
        return data(page(where("categories", "shop_id", s(r, "shop_id")), 0, 0));
    }

    /** PRODUCT_LIST, SEARCH_PRODUCTS and PRODUCTS: shop, category ("0" = all), keyword, paging. */
    private JsonObject products(JsonObject r) {
        String cat = s(r, "cat_id"), kw = s(r, "keyword").toLowerCase(Locale.US);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : where("products", "shop_id", s(r, "shop_id"))) {
            if ((cat.isEmpty() || cat.equals("0") || cat.equals(s(p, "cat_id")))
                    && s(p, "product_name").toLowerCase(Locale.US).contains(kw)) {
                JsonObject row = p.deepCopy();
                row.add("id", p.get("product_id"));
                JsonObject w = wish(s(r, "customer_id"), s(p, "product_id"));
                row.addProperty("wish_id", w == null ? 0 : w.get("wish_id").getAsInt());
                hits.add(row);
            }
        }
        return data(page(hits, (int) d(r, "offset"), (int) d(r, "limit")));
    }

    /** WISH_LIST: the customer's wishes, WISHES_PAGE_SIZE a page; "page" counts from 0. */
    private JsonObject wishList(JsonObject r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject w : where("wishes", "customer_id", s(r, "customer_id"))) {
            JsonObject p = find("products", "product_id", s(w, "product_id"));
            JsonObject row = new JsonObject();
            for (String k : new String[]{"shop_id", "product_id", "product_name", "product_image", "in_stock"}) row.add(k, p.get(k));
            row.add("wish_id", w.get("wish_id"));
            row.add("customer_id", w.get("customer_id"));
            row.addProperty("product_price", d(p, "product_price"));
            row.addProperty("checked", true);
            out.add(row);
        }
        return data(page(out, (int) d(r, "page") * WISHES_PAGE_SIZE, WISHES_PAGE_SIZE));
    }

    /** DELETE_WISH is a toggle: removes a wished product, or adds it and answers its wish_id. */
    private JsonObject toggleWish(JsonObject r) {
        JsonObject w = wish(s(r, "customer_id"), s(r, "product_id"));
        if (w != null) {
            state.getAsJsonArray("wishes").remove(w);
            return ok("Removed from your wish list");
        }
        if (find("products", "product_id", s(r, "product_id")) == null) return fail("Product not found");
        if (find("customers", "id", s(r, "customer_id")) == null) return fail("Customer not found");
        w = new JsonObject();
        w.addProperty("wish_id", nextId("wishes", "wish_id"));
        w.add("customer_id", r.get("customer_id"));
        w.add("product_id", r.get("product_id"));
        state.getAsJsonArray("wishes").add(w);
        JsonObject reply = ok("Added to your wish list");
        reply.addProperty("wish_id", s(w, "wish_id"));
        return reply;
    }

    private JsonObject wish(String customerId, String productId) {
        for (JsonObject w : where("wishes", "customer_id", customerId)) {
            if (s(w, "product_id").equals(productId)) return w;
        }
        return null;
    }

    // ---- orders and refunds ----

    /** ORDERS: the customer's orders, newest first, ORDERS_PAGE_SIZE a page; "page" counts from 0. */
    private JsonObject orders(JsonObject r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : newestFirst(where("orders", "customer_id", s(r, "customer_id")), "entry_time")) {
            JsonObject row = new JsonObject();
            for (String k : new String[]{"id", "order_status", "entry_time", "in_review"}) row.add(k, o.get(k));
            row.addProperty("total_amount", Double.parseDouble(money(total(o))));
            rows.add(row);
        }
        return data(page(rows, (int) d(r, "page") * ORDERS_PAGE_SIZE, ORDERS_PAGE_SIZE));
    }

    private JsonObject orderDetail(JsonObject r) {
        JsonObject o = order(r);
        if (o == null) return fail("Order not found");
        JsonArray items = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject().deepCopy();
            it.addProperty("type", "normal");
            it.add("created", o.get("entry_time"));
            it.add("order_id", o.get("id"));
            it.addProperty("total_price", money(d(it, "product_price") * d(it, "product_qty")));
            items.add(it);
        }
        double total = total(o), paid = paid(o);
        JsonObject reply = data(items);
        reply.addProperty("total_amount", money(total));
        reply.addProperty("amount_paid", money(paid));
        reply.addProperty("amount_unpaid", money(Math.max(0, total - paid)));
        reply.addProperty("current_time", now());
        reply.add("payment_details", o.getAsJsonArray("payment_details").deepCopy());
        return reply;
    }

    private JsonObject orderIds(JsonObject r) {
        JsonArray out = new JsonArray();
        for (JsonObject o : newestFirst(where("orders", "customer_id", s(r, "customer_id")), "entry_time")) {
            JsonObject row = new JsonObject();
            row.addProperty("id", s(o, "id"));
            out.add(row);
        }
        return out.size() == 0 ? fail("You have no orders yet") : data(out);
    }

    private JsonObject requestRefund(JsonObject r) {
        JsonObject item = null, order = null;
        int tokens = 0;
        for (JsonObject o : where("orders", null, null)) {
            for (JsonElement e : o.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                if (!s(it, "refund_token").isEmpty()) tokens++;
                if (s(it, "order_item_id").equals(s(r, "order_item_id"))) {
                    item = it;
                    order = o;
                }
            }
        }
        if (item == null) return fail("Item not found");
        if (!s(order, "order_status").equals("1")) return fail("A refund can be requested only for a paid order");
        if (s(item, "refund_status").equals("requested")) return fail("A refund has already been requested for this item");
        if (!s(item, "is_refund").equals("true")) return fail("This item cannot be refunded");
        JsonObject reason = find("refund_reasons", "id", s(r, "reason_id"));
        if (reason == null) return fail("Please choose a reason");
        String token = "RF" + (1001 + tokens);
        item.addProperty("refund_status", "requested");
        item.addProperty("refund_token", token);
        item.addProperty("refund_reason", s(r, "reason").isEmpty() ? s(reason, "reason") : s(r, "reason"));
        JsonObject reply = ok("Your refund request has been received. Refund token: " + token);
        reply.addProperty("token", token);
        return reply;
    }

    private JsonObject order(JsonObject r) {
        JsonObject o = find("orders", "id", s(r, "order_id"));
        return o != null && s(o, "customer_id").equals(s(r, "customer_id")) ? o : null;
    }

    private static double total(JsonObject o) {
        double sum = 0;
        for (JsonElement e : o.getAsJsonArray("items")) sum += d(e.getAsJsonObject(), "product_price") * d(e.getAsJsonObject(), "product_qty");
        return sum;
    }

    private static double paid(JsonObject o) {
        double sum = 0;
        for (JsonElement e : o.getAsJsonArray("payment_details")) sum += d(e.getAsJsonObject(), "amount");
        return sum;
    }

    // ---- support tickets ----

    private JsonObject listTickets(JsonObject r) {
        JsonArray out = new JsonArray();
        String requester = s(r, "freshdesk_id");
        if (requester.isEmpty()) return data(out);
        for (JsonObject t : newestFirst(where("tickets", "requester_id", requester), "created_at")) {
            JsonObject row = t.deepCopy();
            row.remove("conversation");
            out.add(row);
        }
        return data(out);
    }

    private JsonObject createTicket(JsonObject r) {
        JsonObject c = find("customers", "id", s(r, "sender_id"));
        if (c == null) return fail("Customer not found");
        if (s(r, "message").isEmpty()) return fail("Please enter message.");
        if (!s(r, "email").isEmpty()) c.addProperty("email", s(r, "email"));
        if (s(c, "freshdesk_id").isEmpty()) c.addProperty("freshdesk_id", String.valueOf(5000 + c.get("id").getAsInt()));
        JsonObject t = new JsonObject();
        int id = nextId("tickets", "id");
        t.addProperty("id", id);
        t.add("requester_id", c.get("freshdesk_id"));
        t.addProperty("type", d(r, "order_id") > 0 ? "Order Issue" : "Question");
        t.addProperty("status", "2");
        t.addProperty("order_id", (int) d(r, "order_id"));
        t.addProperty("created_at", isoNow());
        t.addProperty("description", s(r, "message"));
        t.add("conversation", new JsonArray());
        state.getAsJsonArray("tickets").add(t);
        JsonObject reply = ok("Your ticket #" + String.format("%06d", id) + " has been raised. We will get back to you soon.");
        reply.add("requester_id", c.get("freshdesk_id"));
        return reply;
    }

    private JsonObject listConversation(JsonObject r) {
        JsonObject t = find("tickets", "id", s(r, "id"));
        return t == null ? fail("Ticket not found") : data(t.getAsJsonArray("conversation").deepCopy());
    }

    /** REQUEST: a reply on ticket order_id. */
    private JsonObject reply(JsonObject r) {
        JsonObject t = find("tickets", "id", s(r, "order_id"));
        if (t == null) return fail("Ticket not found");
        if (s(r, "message").isEmpty()) return fail("Please enter a message.");
        JsonArray conv = t.getAsJsonArray("conversation");
        JsonObject m = new JsonObject();
        m.addProperty("id", conv.size() + 1);
        m.addProperty("body", s(r, "message"));
        m.addProperty("created_at", isoNow());
        m.addProperty("user_id", s(r, "sender_id"));
        conv.add(m);
        return ok("Your reply has been sent");
    }

    // ---- pages and pictures ----

    /** Pages behind TERMS, PRIVACY and RETURN (SERVER + "pages/<name>.html"). */
    private void handlePage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/pages/".length());
        String title = name.equals("terms.html") ? "Terms & Conditions"
                : name.equals("privacy.html") ? "Privacy Policy"
                : name.equals("return.html") ? "Return Policy" : null;
        if (title == null) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String text = name.equals("terms.html")
                ? "By using the app you agree to scan your entry QR at the gate, to pay for every order before your next visit, and to keep enough money in your wallet to enter a store."
                : name.equals("privacy.html")
                ? "We keep your name, mobile number, email and orders only to run your account, and we share them with no one."
                : "You can ask for a refund of an item within 7 days of a paid order, from the order's detail screen. Refunds go back to your wallet.";
        send(ex, 200, "text/html; charset=utf-8", "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h2>" + title + "</h2><p>" + text + "</p></body></html>");
    }

    /** /images/<name>.png: a small generated picture, its colour taken from the name. */
    private void handleImage(HttpExchange ex) throws IOException {
        int rgb = ex.getRequestURI().getPath().hashCode();
        int size = 96;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                boolean edge = x < 6 || y < 6 || x >= size - 6 || y >= size - 6;
                for (int shift = 16; shift >= 0; shift -= 8) raw.write(edge ? 255 : 64 + ((rgb >> shift) & 0x7f));
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            z.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        d.writeInt(body.length);
        d.writeBytes(type);
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    // ---- helpers ----

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Query string and form-urlencoded body together. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String src : new String[]{ex.getRequestURI().getRawQuery(), body}) {
            if (src == null) continue;
            for (String pair : src.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    private static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty(ServiceConstants.STATUS, ServiceConstants.SUCCESS);
        if (message != null) o.addProperty(ServiceConstants.MESSAGE, message);
        return o;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty(ServiceConstants.STATUS, "failure");
        o.addProperty(ServiceConstants.MESSAGE, message);
        return o;
    }

    private static JsonObject data(JsonElement data) {
        JsonObject o = ok(null);
        o.add(ServiceConstants.DATA, data);
        return o;
    }

    /** The string value of a key; "" when absent or null. */
    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double d(JsonObject o, String key) {
        String v = s(o, key);
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String isoNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** The objects of a state list whose key has the value; all of them when key is null. */
    private List<JsonObject> where(String list, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray(list)) {
            if (key == null || s(e.getAsJsonObject(), key).equals(value)) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private JsonObject find(String list, String key, String value) {
        List<JsonObject> hits = where(list, key, value);
        return hits.isEmpty() ? null : hits.get(0);
    }

    private int nextId(String list, String key) {
        int max = 0;
        for (JsonObject o : where(list, null, null)) max = Math.max(max, (int) d(o, key));
        return max + 1;
    }

    /** Sorted by time, newest first; rows of the same time in reverse order of adding. */
    private static List<JsonObject> newestFirst(List<JsonObject> rows, String timeKey) {
        Collections.reverse(rows);
        rows.sort((a, b) -> s(b, timeKey).compareTo(s(a, timeKey)));
        return rows;
    }

    /** A slice from offset; limit 0 (Gson's default for an unset int) means all. */
    private static JsonArray page(List<JsonObject> rows, int offset, int limit) {
        JsonArray out = new JsonArray();
        int end = limit <= 0 ? rows.size() : Math.min(rows.size(), offset + limit);
        for (int i = Math.max(0, offset); i < end; i++) out.add(rows.get(i));
        return out;
    }
}
