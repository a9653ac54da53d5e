/*
 * Displays the terms page from ServiceConstants.TERMS in a WebView with JavaScript off, and shows
 * a progress bar until a page finishes loading. When WebView reports a TLS error, the client
 * checks the server's certificate against a CA bundled as a raw resource. It proceeds only if that
 * check passes and the host matches; otherwise it cancels the load and shows a dialog naming the
 * primary error. The back icon and the back key both finish the screen.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.datatheorem.android.trustkit.TrustKit;
import com.dalvania.R;
import com.dalvania.controller.constants.AppConstant;
import com.dalvania.controller.constants.ServiceConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TermsActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        // Initialize the TrustKit library with the pins in
        // network_security_config.xml
        try {
            TrustKit.initializeWithNetworkSecurityConfiguration(this);
        } catch (Exception e) {

        }

        initialise();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void initialise() {
        activity = this;
        context = this;

        ImageView iv_back = findViewById(R.id.iv_back);
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_help = findViewById(R.id.tv_help);

        final WebView webView = findViewById(R.id.webView);
        final ProgressBar pb = findViewById(R.id.progress);

        tv_title.setText(AppConstant.Title.TERMS);

        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                try {
                    // Load CAs from an InputStream
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    // The bundled CA is read again each time an SSL error is reported. The stream
                    // is closed even if parsing fails.
                    InputStream caInput = getResources().openRawResource(R.raw.nayasalecom);
                    Certificate ca;
                    try {
                        ca = cf.generateCertificate(caInput);
                    } finally {
                        caInput.close();
                    }

                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    // Loading with null arguments creates an empty in-memory store, ready to take
                    // the single CA entry.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);

                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    // The first trust manager is cast to X509TrustManager; its checks trust only
                    // the CA added above.
                    X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

                    SslCertificate sslCert = error.getCertificate();
                    // SslCertificate does not expose an X509Certificate here, so the encoded
                    // certificate is read from its saved-state bundle under "x509-certificate".
                    Bundle bundle = SslCertificate.saveState(sslCert);
                    byte[] bytes = bundle.getByteArray("x509-certificate");

                    X509Certificate x509Certificate = null;

                    if (bytes != null) {
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                        x509Certificate = (X509Certificate) cert;
                    }

                    X509Certificate[] certificates = new X509Certificate[]{x509Certificate};
                    // Only the leaf certificate is passed, with no intermediates. To pass, it must
                    // be issued directly by the bundled CA.
                    defaultTrustManager.checkServerTrusted(certificates, "ECDH_RSA");
                    // The bundled CA vouches only for the certificate; WebView's host check stands.
                    if (error.hasError(SslError.SSL_IDMISMATCH)) {
                        // Reuses the catch path, so a host mismatch is cancelled and reported like
                        // any other failure.
                        throw new CertificateException("The certificate Hostname mismatch.");
                    }

                    handler.proceed();
                } catch (Exception e) {

                    // Reached for any failure, including a chain that fails the check, an
                    // unreadable resource or a host mismatch.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(TermsActivity.this);
                    String message = "SSL Certificate error.";
                    // Only the primary error picks the text. Kinds not listed keep the generic
                    // "SSL Certificate error." message.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted.";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired.";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = "The certificate Hostname mismatch.";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid.";
                            break;
                    }
                    // Cancelled before the dialog is built, so the load is stopped whatever the
                    // user does with the dialog.
                    handler.cancel();

                    builder.setTitle("SSL Certificate Error");
                    builder.setMessage(message);
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);
            }
        });

        webView.loadUrl(ServiceConstants.TERMS);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to any origin that asks. Passing false for retain means the
                // grant is not remembered, so the callback runs again on the next request.
                callback.invoke(origin, true, false);
            }
        });

        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
