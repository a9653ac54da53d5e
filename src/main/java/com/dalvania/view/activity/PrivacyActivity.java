/*
 * Shows one web page in a WebView and handles TLS certificate errors itself. onCreate sets the
 * layout and tries to start TrustKit from the network security configuration. It then calls
 * initialise, which wires the views and starts the load. When the WebView reports a certificate
 * error, the client builds a trust manager from one CA certificate bundled as a raw resource and
 * checks the server certificate against it. It then either lets the load go on, or cancels it and
 * shows a dialog naming the error.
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

public class PrivacyActivity extends AppCompatActivity implements View.OnClickListener {
    private Activity activity;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        // Any exception from TrustKit setup is swallowed by the empty catch, so the screen opens
        // and loads with or without it.
        try {
            TrustKit.initializeWithNetworkSecurityConfiguration(this);
        } catch (Exception e) {
        }

        initialise();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views this activity
        // inflates. attachBaseContext runs before onCreate, so the wrap is in place when
        // setContentView inflates the layout.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void initialise() {
        activity = this;
        context = this;
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        final TextView tv_help = (TextView) findViewById(R.id.tv_help);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        final WebView webView = (WebView) findViewById(R.id.webView);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);

        tv_title.setText(AppConstant.Title.PRIVACY);

        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The client is installed before loadUrl, so both its error callback and its finish
        // callback cover the very first load.
        webView.setWebViewClient(new WebViewClient() {
            // Runs only for certificates the WebView's own checks rejected. The handler is called
            // once on either path: proceed is the last statement of the try and runs only if every
            // step succeeds, while any exception on the way leads to cancel.
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
                try {
                    // Create a KeyStore containing our trusted CAs
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");

                    // The CA is read and parsed again on each error callback. The finally closes
                    // the stream even when parsing throws, and that exception then reaches the
                    // outer catch, which cancels.
                    InputStream caInput = getResources().openRawResource(R.raw.nayasalecom);
                    Certificate ca;
                    try {
                        ca = cf.generateCertificate(caInput);
                    } finally {
                        caInput.close();
                    }


                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    // Loading with a null stream and password creates an empty store. It then
                    // holds only the bundled CA under the alias ca, so the trust manager built
                    // from it has that one anchor.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);

                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);


                    // Takes the first trust manager the factory returns and casts it. A failed
                    // cast lands in the outer catch like any other error.
                    final X509TrustManager origTrustmanager = (X509TrustManager) tmf.getTrustManagers()[0];
                    // Check the server certificate against the bundled CA
                    SslCertificate serverCert = error.getCertificate();
                    // The encoded certificate is read from the SslCertificate's saved-state bundle
                    // under the key shown and parsed again into an X509Certificate. With no bytes,
                    // the variable stays null and the one-element array below holds null.
                    Bundle bundle = SslCertificate.saveState(serverCert);
                    byte[] bytes = bundle.getByteArray("x509-certificate");
                    X509Certificate x509Certificate = null;
                    if (bytes != null) {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(bytes));
                    }
                    X509Certificate[] x509Certificates = new X509Certificate[1];
                    x509Certificates[0] = x509Certificate;
                    // The chain passed to the check holds only the server's own certificate,
                    // together with this fixed auth type string.
                    String authType = "ECDH_RSA";

                    // checkServerTrusted throws CertificateException when the certificate is
                    // rejected. That skips the host check and proceed, and control jumps to the
                    // catch.
                    origTrustmanager.checkServerTrusted(x509Certificates, authType);
                    // The bundled CA vouches only for the certificate; WebView's host check stands.
                    if (error.hasError(SslError.SSL_IDMISMATCH)) {
                        throw new CertificateException("The certificate Hostname mismatch.");
                    }
                    handler.proceed();

                } catch (Exception ex) {
                    // cancel runs first, so the load is stopped before the dialog appears. The
                    // message follows error.getPrimaryError(), not the exception that was caught,
                    // and any other primary code keeps the generic text.
                    handler.cancel();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyActivity.this);
                    String message = "SSL Certificate error.";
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

                    builder.setTitle("SSL Certificate Error");
                    builder.setMessage(message);
                    // The only button dismisses the dialog. The page stays cancelled and nothing
                    // reloads.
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

            // Runs each time a page finishes, showing the WebView and hiding the progress bar.
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(ServiceConstants.PRIVACY);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every origin that asks for location is granted it. The final false means the
                // grant is not remembered, so the next request asks again.
                callback.invoke(origin, true, false);
            }
        });
        iv_back.setOnClickListener(this);
    }

    /**
     * Only the back icon is registered with this listener. It goes through onBackPressed, which
     * just finishes the activity.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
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
