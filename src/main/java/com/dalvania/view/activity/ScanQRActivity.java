/*
 * Shows the signed-in customer a server-issued QR code, an optional OTP and the wallet balance,
 * with bottom tabs and a floating menu that open other screens. After the views are bound, getQR
 * posts the customer id. One shared listener routes each reply by CALLAPI, which is set just
 * before each request. qrResponse either draws the QR or stores the server message and shows the
 * empty panel, then chains the balance request. balanceResponse prints the balance and, when the
 * empty panel is showing, offers a dialog leading to orders or add money. Pull-to-refresh reruns
 * this chain, and two back presses within two seconds go to the home screen.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.QRCodeEncoder;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Orders;
import com.dalvania.model.RechargeOrder;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Builds on MainActivity, which supplies the content frame and the bottom-tab views (ll_scanqr,
 * iv_scan, tv_scan and the rest). This class handles their clicks and the refresh gesture itself.
 */
public class ScanQRActivity extends MainActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private Activity activity;
    private Context context;
    private LinearLayout ll_main, ll_qr, ll_empty_qr;
    private ImageView iv_empty_state;
    private TextView tv_empty_state, tv_name, tv_empty_qr, tv_otp, tv_avail_balance;
    /**
     * QR and BALANCE tag the request in flight. CALLAPI starts at 0, which matches neither, so a
     * reply arriving before any request is set is ignored.
     */
    private final int QR = 1;
    private final int BALANCE = 2;
    private int CALLAPI = 0;
    private SwipeRefreshLayout refreshLayout;
    private AlertDialog.Builder builder;
    /**
     * Filled in initialise with a "0" default, but both requests read the preference again into a
     * local with an "" default.
     */
    private String personId = "";
    /**
     * Holds the server message from an unsuccessful QR reply. balanceResponse reads it only while
     * the empty-QR panel is visible.
     */
    private String errMsg;
    /**
     * True for two seconds after a back press. A second press in that window goes to the home
     * screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private FloatingActionMenu floatingMenu;
    private FloatingActionButton fabsupport, fabaddmoney, fabtrans, fabrate, fabnotify;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates this screen's layout into the frame inherited from MainActivity, so it sits
        // inside the shared chrome.
        getLayoutInflater().inflate(R.layout.activity_scanqr, frame);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before getQR, which uses activity, iv_empty_state and refreshLayout, all set in
        // initialise.
        initialise();
        getQR();
    }

    private void getQR() {
        // When offline, no request is sent. The no_connection image is shown and any refresh
        // spinner is stopped.
        if (Utils.isNetworkAvailable(activity)) {
            // Set before sending so the shared listener passes the reply to qrResponse.
            CALLAPI = QR;
            // Resets the empty-state image to no_result without showing it, so a later failure
            // shows the right picture.
            iv_empty_state.setImageResource(R.drawable.no_result);
            String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
            Orders or = new Orders();
            or.setCustomer_id(personId);
            ServiceUtils.funcJsonObjectRequestPOST1(context, ServiceConstants.CREATE_QR, webServiceListener, JsonUtils.getJsonString(or));
        } else {
            iv_empty_state.setImageResource(R.drawable.no_connection);
            iv_empty_state.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // Hides the old QR while reloading. Only a successful qrResponse shows the panel again;
        // offline, it stays hidden.
        ll_qr.setVisibility(View.GONE);
        getQR();
    }

    private void balanceResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.d("--- ORDER RESPONSE ---", response);
            // The status is compared to SUCCESS ignoring case. If the balance fields are missing
            // or not numeric, the catch below skips the rest, including the dialog.
            if (jsonObject.getString(ServiceConstants.STATUS) != null &&
                    jsonObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                JSONObject dataObj = jsonObject.getJSONObject("data");
                // The balance arrives as a string. For example, "12.5" is shown as "Wallet
                // balance: ₹ 12.50", while zero or a negative value is shown as "Wallet balance: ₹
                // 0".
                double balance = Double.valueOf(dataObj.getString("wallet_balance"));
                if (balance > 0)
                    tv_avail_balance.setText("Wallet balance: ₹ " + String.format("%.2f", balance));
                else
                    tv_avail_balance.setText("Wallet balance: ₹ 0");
            }
            // Runs on every balance reply, whatever its status. The dialog appears while the empty
            // panel left by a failed QR reply is still visible.
            if (ll_empty_qr.getVisibility() == View.VISIBLE) {
                String buttonTitle = "";
                Intent i = null;
                // A message containing "previous order" routes to OrderActivity and also makes the
                // empty panel tap through to orders. Any other message routes to AddMoneyActivity.
                if (errMsg.contains("previous order")) {
                    ll_empty_qr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent in = new Intent(context, OrderActivity.class);
                            startActivity(in);
                        }
                    });
                    i = new Intent(context, OrderActivity.class);
                    buttonTitle = "Go To Order";
                } else {
                    i = new Intent(context, AddMoneyActivity.class);
                    buttonTitle = "Add Money";
                }
                // The anonymous click listener can only capture a final local, so the chosen
                // intent is copied here.
                final Intent finalI = i;
                builder = new AlertDialog.Builder(context);
                // Not cancelable, so the user must pick either the action button or Cancel to
                // leave the dialog.
                builder.setMessage(errMsg).setTitle("").setCancelable(false).setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                startActivity(finalI);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void qrResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.d("--- ORDER RESPONSE ---", response);
            if (jsonObject.getString(ServiceConstants.STATUS) != null &&
                    jsonObject.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                // On success the QR panel is shown and both the empty panel and the empty-state
                // image are hidden.
                ll_main.setVisibility(View.VISIBLE);
                ll_qr.setVisibility(View.VISIBLE);
                ll_empty_qr.setVisibility(View.GONE);
                iv_empty_state.setVisibility(View.GONE);
                try {
                    // Hidden first so a missing or empty otp leaves it hidden. getString throws
                    // when the key is absent; the inner catch absorbs that, and the QR is still
                    // drawn.
                    tv_otp.setVisibility(View.GONE);
                    String otp = jsonObject.getString("otp");
                    if (otp != null && !TextUtils.isEmpty(otp)) {
                        tv_otp.setVisibility(View.VISIBLE);
                        tv_otp.setText(otp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The DATA string is the text encoded into the QR image.
                generateQR(jsonObject.getString(ServiceConstants.DATA));
            } else {
                ll_main.setVisibility(View.VISIBLE);
                // Kept for balanceResponse, which uses it to word the dialog and choose where its
                // button leads.
                errMsg = jsonObject.getString(ServiceConstants.MESSAGE);
                ll_empty_qr.setVisibility(View.VISIBLE);
            }
            // The balance is fetched after either outcome, and only after the QR reply is handled,
            // so a single request is ever tagged at a time. If parsing fails earlier, the jump to
            // the catch means no balance is requested.
            CALLAPI = BALANCE;
            String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
            RechargeOrder ro = new RechargeOrder();
            ro.setCustomer_id(personId);
            ServiceUtils.funcJsonObjectRequestNewPOSTWithout(context, ServiceConstants.CHECK_BALANCE, webServiceListener, JsonUtils.getJsonString(ro));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context for the Calligraphy library so its font handling applies to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Shared by both requests, so the CALLAPI value at reply time decides which handler runs.
     */
    private WebServiceListener webServiceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String response) {
            // Stops a pull-to-refresh spinner on any reply before the reply is handled.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            switch (CALLAPI) {
                case QR:
                    qrResponse(response);
                    break;
                case BALANCE: {
                    balanceResponse(response);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onServiceError(VolleyError error) {
            // Any failure ends a pull-to-refresh spinner. Only a failed QR call shows the empty
            // state; a failed balance call leaves the screen as it is.
            refreshLayout.setRefreshing(false);
            if (CALLAPI == QR) {
                iv_empty_state.setVisibility(View.VISIBLE);
                iv_empty_state.setImageResource(R.drawable.no_result);
            }
        }
    };

    private void initialise() {
        activity = this;
        context = this;
        // Reads the stored customer id, defaulting to "0" when none is saved.
        personId = PreferenceHelper.getFromPreference(context, "person_id", "0");
        String fName = PreferenceHelper.getFromPreference(context, "first_name", "");
        ll_main = (LinearLayout) findViewById(R.id.ll_main);
        ll_qr = (LinearLayout) findViewById(R.id.ll_qr);
        ll_empty_qr = (LinearLayout) findViewById(R.id.ll_empty_qr);
        tv_empty_qr = (TextView) findViewById(R.id.tv_empty_qr);
        tv_avail_balance = (TextView) findViewById(R.id.tv_avail_balance);
        TextView tv_app_name = (TextView) findViewById(R.id.appName);
        TextView tv_caption = (TextView) findViewById(R.id.caption);
        // Loads the fonts from the app's assets folder by file name. A missing file fails at this
        // call.
        tv_app_name.setTypeface(Typeface.createFromAsset(getAssets(), "Lato-Black.ttf"));
        tv_caption.setTypeface(Typeface.createFromAsset(getAssets(), "Lato-SemiboldItalic.ttf"));
        iv_empty_state = (ImageView) findViewById(R.id.iv_empty_state);
        tv_name = (TextView) findViewById(R.id.tv_name);
        // Greets the user by first name, passed through Utils.setFirstLetterCaps. With no saved
        // name, the empty default follows "Hello, ".
        tv_name.setText("Hello, " + Utils.setFirstLetterCaps(fName));
        Typeface font = Typeface.createFromAsset(getAssets(), "SF-Pro-Display-Bold.ttf");
        tv_name.setTypeface(font);
        tv_empty_state = (TextView) findViewById(R.id.tv_empty_state);
        tv_otp = (TextView) findViewById(R.id.tv_otp);
        tv_otp.setTypeface(font);
        floatingMenu = (FloatingActionMenu) findViewById(R.id.floatingMenu);
        fabsupport = (FloatingActionButton) findViewById(R.id.fabsupport);
        fabaddmoney = (FloatingActionButton) findViewById(R.id.fabaddmoney);
        fabtrans = (FloatingActionButton) findViewById(R.id.fabtrans);
        fabrate = (FloatingActionButton) findViewById(R.id.fabrate);
        fabnotify = (FloatingActionButton) findViewById(R.id.fabnotify);
        //refreshLayout
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        // Routes the swipe gesture to onRefresh on this activity.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(true);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // These tab views come from MainActivity. Their clicks land in this class's onClick.
        ll_scanqr.setOnClickListener(this);
        ll_products.setOnClickListener(this);
        ll_orders.setOnClickListener(this);
        ll_wish.setOnClickListener(this);
        ll_more.setOnClickListener(this);
        fabsupport.setOnClickListener(this);
        fabaddmoney.setOnClickListener(this);
        fabtrans.setOnClickListener(this);
        fabrate.setOnClickListener(this);
        fabnotify.setOnClickListener(this);
        // Marks the scan tab as the current one.
        setBottomTab();
    }

    private void setBottomTab() {
        // Tints the scan tab icon and label with the primary colour and greys out the other four,
        // showing which screen is active.
        iv_scan.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        tv_scan.setTextColor(getResources().getColor(R.color.colorPrimary));
        iv_product.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_product.setTextColor(getResources().getColor(R.color.grey_800));
        iv_order.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_order.setTextColor(getResources().getColor(R.color.grey_800));
        iv_wish.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_wish.setTextColor(getResources().getColor(R.color.grey_800));
        iv_more.setColorFilter(ContextCompat.getColor(context, R.color.grey_600), PorterDuff.Mode.SRC_IN);
        tv_more.setTextColor(getResources().getColor(R.color.grey_800));
    }

    private void generateQR(String code) {
        // Wraps the given text and the QR_CODE format name in a QRCodeEncoder, with 250 and a null
        // argument passed as shown.
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(code, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 250);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            ImageView imageView = (ImageView) findViewById(R.id.ivImage);
            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_scanqr:
                // The scan tab is this screen, so tapping it does nothing.
                break;
            case R.id.ll_products:
                startActivity(new Intent(context, ShopActivity.class));
                break;
            case R.id.ll_orders:
                startActivity(new Intent(context, OrderActivity.class));
                break;
            case R.id.ll_wish:
                startActivity(new Intent(context, WishActivity.class));
                break;
            case R.id.ll_more:
                startActivity(new Intent(context, MoreActivity.class));
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.fabsupport:
                startActivity(new Intent(context, SupportActivity.class));
                // Each floating-menu action launches its screen, then closes the menu with
                // animation.
                floatingMenu.close(true);
                break;
            case R.id.fabrate:
                String packageName = getPackageName();
                try {
                    // First tries the store app's market scheme for this package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (android.content.ActivityNotFoundException e) {
                    // Falls back to the web store page when no app handles the market scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                floatingMenu.close(true);
                break;
            case R.id.fabaddmoney:
                startActivity(new Intent(context, AddMoneyActivity.class));
                floatingMenu.close(true);
                break;
            case R.id.fabtrans:
                startActivity(new Intent(context, WalletActivity.class));
                floatingMenu.close(true);
                break;
            case R.id.fabnotify:
                startActivity(new Intent(context, NotificationActivity.class));
                floatingMenu.close(true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On a second press within the window, a home-screen intent moves the task to the
        // background; the activity is not finished.
        if (doubleBackToExitPressedOnce) {
            Intent a = new Intent(Intent.ACTION_MAIN);
            a.addCategory(Intent.CATEGORY_HOME);
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(a);
        }
        // Reached on every press, including the one that just went home, so the flag is set again
        // and the toast shown.
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Double tap to exit", Toast.LENGTH_SHORT).show();
        // Clears the flag after 2000 ms, so presses further apart never count as a double tap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag on return, so coming back from the home screen needs two fresh presses
        // to leave again.
        doubleBackToExitPressedOnce = false;
    }
}
