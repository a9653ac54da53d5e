/*
 * Shows the return policy page from ServiceConstants.RETURN in a WebView with JavaScript off,
 * swapping the progress bar for the WebView when a page finishes. TrustKit is first initialised
 * from the network security configuration, and any failure there is ignored. When WebView reports
 * an SSL error, the server certificate is checked against one CA certificate bundled as a raw
 * resource. The load goes on only if that check passes and the error does not include a hostname
 * mismatch. Otherwise a dialog names the primary error, and either button cancels the load.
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

public class ReturnPolicyActivity extends AppCompatActivity implements View.OnClickListener {

    private Activity activity;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        try {
            // Exceptions from initialisation are swallowed so the screen still opens.
            TrustKit.initializeWithNetworkSecurityConfiguration(this);
        } catch (Exception e) {

        }

        initialise();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Binds the views and configures the WebView. The client is set before loadUrl, so the first
     * load already gets the SSL handling and the page-finished callback.
     */
    private void initialise() {

        activity = ReturnPolicyActivity.this;
        context = ReturnPolicyActivity.this;

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        TextView tv_help = (TextView) findViewById(R.id.tv_help);
        final WebView webView = (WebView) findViewById(R.id.webView);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);

        tv_title.setText(AppConstant.Title.RETURN_POLICY);

        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                CertificateFactory cf = null;
                try {
                    cf = CertificateFactory.getInstance("X.509");
                    // The CA certificate is read from a raw resource, and the stream is closed
                    // even if parsing fails.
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
                    // Loading with nulls creates an empty keystore, so the trust manager built
                    // from it accepts only chains that lead to this one CA.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);

                    // Create a TrustManager that trusts the CAs in our keystore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);
                    // The first trust manager from the default factory is cast to X509TrustManager
                    // and used for the check below.
                    X509TrustManager mainTm = (X509TrustManager) tmf.getTrustManagers()[0];

                    // Get hold of unauthentic end user certificate
                    Bundle bundle = SslCertificate.saveState(error.getCertificate());
                    // The saved-state bundle of the rejected SslCertificate is read for its
                    // encoded bytes. If the key is absent, errCert stays null and is passed to the
                    // check as is.
                    byte[] bytes = bundle.getByteArray("x509-certificate");
                    X509Certificate errCert = null;
                    if (bytes != null) {
                        CertificateFactory tmpCf = CertificateFactory.getInstance("X.509");
                        Certificate tmpCert = tmpCf
                                .generateCertificate(new ByteArrayInputStream(bytes));
                        errCert = (X509Certificate) tmpCert;
                    }

                    // Check end user certificate
                    mainTm.checkServerTrusted(new X509Certificate[]{errCert},
                            "ECDH_RSA");
                    // The bundled CA vouches only for the certificate; WebView's host check stands.
                    if (error.hasError(SslError.SSL_IDMISMATCH)) {
                        // Throwing here reuses the catch path, so a hostname mismatch gets the
                        // dialog even when the CA check passed.
                        throw new CertificateException("The certificate Hostname mismatch.");
                    }

                    // Received certificate is trusted, so continue
                    handler.proceed();
                } catch (Exception caExcp) {
                    // Any failure above, whether in parsing, keystore setup or the trust check,
                    // lands here and is reported to the user in a dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ReturnPolicyActivity.this);
                    String title = "SSL Certificate Error";
                    String message = "";
                    String cont = "ok";
                    String cancel = "cancel";
                    // The message follows only the primary error, so a certificate with several
                    // problems shows one reason. For example, a hostname mismatch rejected by the
                    // throw above still shows the untrusted-authority text when SSL_UNTRUSTED is
                    // the primary error. Unknown codes get the generic text.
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
                        default:
                            message = "SSL Certificate error.";
                            break;
                    }
                    builder.setTitle(title);
                    builder.setMessage(message);
                    // Both buttons cancel the load; neither one proceeds.
                    builder.setPositiveButton(cont,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    handler.cancel();
                                }
                            });
                    builder.setNegativeButton(cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    handler.cancel();
                                }
                            });
                    builder.create().show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, so the WebView is revealed and the progress bar
                // hidden on each load.
                webView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(ServiceConstants.RETURN);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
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
