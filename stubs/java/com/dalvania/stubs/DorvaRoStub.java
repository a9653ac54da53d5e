/*
 * A plain stand-in for a billing service: the DorvaRo payment provider (SERVER + "dorvaro/"). It
 * answers unpaid: its user check knows no customer, and its payment page ends in failure through
 * the page's JavaScript interface. The user check refuses a bearer key other than the system
 * property dorvaro.key.
 */
package com.dalvania.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class DorvaRoStub {

    /** The name DorvaRoWebPaymentActivity gives its PaymentCallBack JavaScript interface. */
    static final String JS_INTERFACE = "DorvaRo";

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        StubServer.params(ex);
        if (path.startsWith("/dorvaro/user/")) {
            String key = System.getProperty("dorvaro.key", "");
            if (key.isEmpty() || !("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                StubServer.send(ex, 401, "text/plain", "Unknown key");
                return;
            }
            JsonObject user = new JsonObject();
            user.addProperty("isRegistered", "false");
            StubServer.send(ex, 200, "application/json; charset=utf-8", user.toString());
        } else if (path.equals("/dorvaro/pay")) {
            StubServer.send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Payment declined.</p><script>"
                    + "window." + JS_INTERFACE + ".failure('Payment declined');</script></body></html>");
        } else {
            StubServer.send(ex, 404, "text/plain", "Not found");
        }
    }
}
