/*
 * A plain stand-in for a billing service: the card payment gateways that WebViewActivity
 * (ServiceConstants.GATEWAY_URL) and PaymentGateway (ServiceConstants.EASY_PAYMENTS_URL) post their
 * forms to. It answers unpaid. For WebViewActivity it opens the sealed amount with its RSA key and
 * then declines every payment, sending the page back to the redirect_url it was given with
 * order_status=Failure; its public key is what the GetRSA.php paths serve. For PaymentGateway it
 * checks hash_value against the posted fields and answers a page that declines the transaction.
 */
package com.dalvania.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

class GatewayStub {

    private final KeyPair keys;

    GatewayStub() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GetRSA.php: Base64 of the public key in X.509 DER, as plain text. */
    void rsaKey(HttpExchange ex) throws IOException {
        StubServer.params(ex);
        StubServer.send(ex, 200, "text/plain", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
    }

    /** POST /gateway/transaction: declines, 302 to redirect_url?order_id=..&order_status=Failure. */
    void transaction(HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            rsa.doFinal(Base64.getDecoder().decode(p.get("enc_val")));
        } catch (Exception e) {
            StubServer.send(ex, 400, "text/plain", "enc_val could not be opened: " + e);
            return;
        }
        String url = p.get("redirect_url");
        ex.getResponseHeaders().set("Location", url + (url.contains("?") ? "&" : "?") + "order_id="
                + URLEncoder.encode(p.get("order_id"), StandardCharsets.UTF_8) + "&order_status=Failure");
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /**
     * POST /gateway/easypayments: refuses a hash_value that is not the Base64 SHA-1 of
     * user_code|pass_code|tran_id|amount|charge_code|hash_key, else declines tran_id.
     */
    void easyPayments(HttpExchange ex) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        String fields = p.get("user_code") + "|" + p.get("pass_code") + "|" + p.get("tran_id") + "|"
                + p.get("amount") + "|" + p.get("charge_code") + "|" + p.get("hash_key");
        try {
            String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest(fields.getBytes(StandardCharsets.ISO_8859_1)));
            if (!hash.equals(p.get("hash_value"))) {
                StubServer.send(ex, 400, "text/plain", "hash_value does not match the posted fields");
                return;
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        StubServer.send(ex, 200, "text/html; charset=utf-8", "<html><body><h3>Transaction " + p.get("tran_id")
                + " for " + p.get("amount") + " was declined.</h3></body></html>");
    }
}
