package com.dalvania;

import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's ShadowWebView keeps loadUrl but drops postUrl; this one also keeps the last
 * postUrl, so a test can follow a payment page's form post itself.
 */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {

    String postedUrl;
    String postedBody;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedBody = new String(postData);
    }

    static PostingWebView of(WebView view) {
        return Shadow.extract(view);
    }

    /** Sends the form the view posted, as the WebView would, without following redirects. */
    static HttpURLConnection sendPostedForm(WebView view) throws IOException {
        PostingWebView shadow = of(view);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadow.postedUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(shadow.postedBody.getBytes("UTF-8"));
        }
        connection.getResponseCode();
        return connection;
    }
}
