/*
 * A plain stand-in for a billing service: the card payment gateway that WebViewActivity posts its
 * form to (ServiceConstants.GATEWAY_URL). It answers unpaid: it opens the sealed amount with its
 * RSA key and then declines every payment, sending the page back to the redirect_url it was given
 * with order_status=Failure. Its public key is what the GetRSA.php paths serve.
 */
package com.dalvania.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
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
}
