/*
 * Runs a launch screen that animates while it asks the server for the minimum app version, then
 * routes the user. onCreate starts a background thread that cycles images, animates the title and
 * captions, and posts the version request. sListener compares the returned version with the
 * installed versionCode and either shows a non-cancelable upgrade dialog or proceeds. Proceeding
 * sends a user with no stored person_id to LoginActivity after a delay, and a stored user with an
 * unchanged push token to ScanQRActivity after the delay. A changed token is saved and posted
 * first, and listener then opens ScanQRActivity whether that call succeeds or fails; onDestroy
 * interrupts the image thread.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Typewriter;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Fcm;
import com.dalvania.model.LoginBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen that checks the app version and then opens {@link LoginActivity} or {@link ScanQRActivity}.
 */
public class SplashScreen extends AppCompatActivity {

    /**
     * Delay in milliseconds before each posted Runnable opens the next screen. It counts from when
     * the server reply is handled, not from onCreate, so the splash lasts the request time plus
     * 4.8 s.
     */
    int SPLASH_TIME_OUT = 4800;
    /**
     * Drawables shown in turn by animationThread; imageIndex walks this array and wraps back to 0
     * after the last entry.
     */
    public  static Integer[] mThumbIds = {
            R.drawable.cheese,
            R.drawable.berries,
            R.drawable.popcorn,
            R.drawable.cut_veg
    };
    /**
     * Built only when the server reports a newer version than the installed one, to hold the
     * upgrade dialog.
     */
    private AlertDialog.Builder builder;
    /**
     * Both point at this activity and are used inside the anonymous listeners, where `this` would
     * mean the listener itself.
     */
    Context context = this;
    Activity activity = this;

    /**
     * Assigned in onCreate before animationThread starts, so the first frame, posted after 1200
     * ms, finds it set.
     */
    ImageView imageView;
    ArrayList<Integer> images = new ArrayList<Integer>();
    int flag = 0;
    /**
     * Read and written only inside the runOnUiThread block, so every access happens on the main
     * thread.
     */
    int imageIndex = 0;
    /**
     * Sleeps off the UI thread and posts each frame change through runOnUiThread, because
     * ImageView may only be touched on the main thread. The loop ends only on interrupt, which
     * exits through the empty catch; onDestroy interrupts it.
     */
    Thread animationThread = new Thread() {
        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    // Sleeping before the first swap keeps the layout's initial image on screen
                    // for 1200 ms.
                    Thread.sleep(1200);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageResource(mThumbIds[imageIndex]);
                            // With four drawables the index runs 0, 1, 2, 3 and then resets to 0,
                            // so the images repeat every 4.8 s.
                            imageIndex++;
                            if (imageIndex >= mThumbIds.length) {
                                imageIndex = 0;
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);


        imageView = (ImageView) findViewById(R.id.imageView);
        // A Thread can be started only once, so this start must run only once for the life of this
        // instance.
        animationThread.start();
        TextView caption = (TextView) findViewById(R.id.caption);
        TextView captiontwo = (TextView) findViewById(R.id.captiontwo);
        Typewriter appName = (Typewriter) findViewById(R.id.appName);


        appName.setCharacterDelay(120);
        appName.animateText("WATASALE");



        // createFromAsset throws a RuntimeException if the font file is not in the assets folder.
        Typeface tf = Typeface.createFromAsset(getAssets(), "Lato-SemiboldItalic.ttf");
        caption.setTypeface(tf);
        captiontwo.setTypeface(tf);

        // setAnimation only schedules the animation, which plays when the view is next drawn.
        caption.setAnimation(AnimationUtils.loadAnimation(SplashScreen.this, R.anim.slide_in_left));
        captiontwo.setAnimation(AnimationUtils.loadAnimation(SplashScreen.this, R.anim.slide_in_right));


        // Without a network no request is sent and nothing posts a navigation, so the user stays
        // on the splash after the alert.
        if (Utils.isNetworkAvailable(activity)) {
            LoginBean loginBean = new LoginBean();
            loginBean.setDevice_type("android");
            // Only device_type is filled on the bean; the reply is handled by sListener.
            ServiceUtils.funcJsonObjectRequestPOST1(context, ServiceConstants.APPVERSION, sListener, JsonUtils.getJsonString(loginBean));

        } else {
            Utils.showAlert(context, "Error", "Please check your internet connectivity!");
        }

    }

    /**
     * Webservice Response listener
     */
    private WebServiceListener sListener = new WebServiceListener() {

        @Override
        public void onServiceResponse(String response) {

            try {
                JSONObject jsonObject = new JSONObject(response);
                // Starts at 1 (proceed), and only a success reply with a higher server version
                // sets it to 0. A reply whose status is not success leaves it at 1, so the app
                // proceeds without any version check.
                int versionCheck = 1;
                Log.d("******* LOGIN ******", response);
                if (jsonObject != null && jsonObject.getString("status").equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                    JSONArray jsonList = jsonObject.getJSONArray(ServiceConstants.DATA);
                    // Only the first element of data is read; an empty array throws JSONException,
                    // which reaches the outer catch and shows the error alert.
                    JSONObject jsonObject1 = jsonList.getJSONObject(0);
                    int version = jsonObject1.getInt("version");
                    try
                    {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
                        //if customer version is less than web version, then force update
                        if (version > pInfo.versionCode)
                        {
                            // For example, server version 12 against installed 11 sets 0 and shows
                            // the dialog; 11 against 11 keeps 1 and proceeds.
                            versionCheck = 0;
                        }
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        // If this app's own package info can't be read, versionCheck stays 1 and
                        // the app proceeds.
                        e.printStackTrace();
                    }

                }
                if (versionCheck == 1) {
                    String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
                    String refreshToken = PreferenceHelper.getFromPreference(context, "refresh_token", "");
                    // The current push token is compared, ignoring case, with the last one stored.
                    // The stored value defaults to an empty string, so after a first login a
                    // non-empty current token counts as changed.
                    String token = FirebaseInstanceId.getInstance().getToken();
                    // A person_id of only whitespace counts as absent and leads to LoginActivity.
                    if (personId != null && !TextUtils.isEmpty(personId.trim())) {
                        if (refreshToken != null && !refreshToken.equalsIgnoreCase(token)) {
                            // The device identifier goes to the server with the customer id and
                            // token.
                            String android_id = Settings.Secure.getString(getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                            Fcm fcm = new Fcm();
                            fcm.setCustomer_id(personId);
                            fcm.setDevice_id(android_id);

                            fcm.setDevice_type("Android");
                            fcm.setFcm_token(token);
                            // The token is saved before the request is sent; `listener` clears
                            // it again if the request fails.
                            PreferenceHelper.putToPreference(context, "refresh_token", token);
                            // No navigation is posted on this branch; listener opens the next
                            // screen when this request ends.
                            ServiceUtils.funcJsonObjectRequestPOST1(context, ServiceConstants.ADD_TOKEN, listener, JsonUtils.getJsonString(fcm));


                        } else {
                            /* Check Login Session */
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // Reached for a stored user whose token is unchanged, so no
                                    // token upload is needed.
                                    Intent intent = new Intent(SplashScreen.this, ScanQRActivity.class);
                                    startActivity(intent);
                                    finish();
                                }

                            }, SPLASH_TIME_OUT);
                        }
                    } else {
                        // The no-argument Handler binds to the calling thread's Looper, and Volley
                        // delivers callbacks on the main thread, so the Runnable runs there and
                        // can start activities.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
                                startActivity(intent);
                                // Finishing removes the splash from the back stack, so Back from
                                // the next screen does not return here.
                                finish();
                            }
                        }, SPLASH_TIME_OUT);

                    }
                } else {
                    builder = new AlertDialog.Builder(context);
                    // Because setCancelable is false, Back and outside taps don't close the
                    // dialog; only one of the two buttons leads on.
                    builder.setMessage("Please upgrade to new version of Watasale app")
                            .setTitle("")
                            .setCancelable(false)
                            .setPositiveButton("Upgrade",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {

                                            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                            try {
                                                // Tries the market scheme first; if no installed app
                                                // handles it, ActivityNotFoundException falls back
                                                // to the store web page. The splash itself is not
                                                // finished on this path.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        }
                                    }
                            )
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            // Cancel lets an outdated install carry on with the
                                            // same routing as the version-ok path: login, token
                                            // upload or ScanQRActivity.
                                            dialog.dismiss();

                                            String personId = PreferenceHelper.getFromPreference(context, "person_id", "");
                                            String refreshToken = PreferenceHelper.getFromPreference(context, "refresh_token", "");
                                            String token = FirebaseInstanceId.getInstance().getToken();
                                            if (personId != null && !TextUtils.isEmpty(personId.trim())) {
                                                if (refreshToken != null && !refreshToken.equalsIgnoreCase(token)) {
                                                    String android_id = Settings.Secure.getString(getContentResolver(),
                                                            Settings.Secure.ANDROID_ID);
                                                    Fcm fcm = new Fcm();
                                                    fcm.setCustomer_id(personId);
                                                    fcm.setDevice_id(android_id);

                                                    fcm.setDevice_type("Android");
                                                    fcm.setFcm_token(token);
                                                    PreferenceHelper.putToPreference(context, "refresh_token", token);
                                                    // As on the version-ok path, the token is stored
                                                    // before sending, and listener does the navigation.
                                                    ServiceUtils.funcJsonObjectRequestPOST1(context, ServiceConstants.ADD_TOKEN, listener, JsonUtils.getJsonString(fcm));

                                                } else {
                                                    /* Check Login Session */
                                                    new Handler().postDelayed(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            Intent intent = new Intent(SplashScreen.this, ScanQRActivity.class);
                                                            startActivity(intent);
                                                            finish();
                                                        }

                                                    }, SPLASH_TIME_OUT);
                                                }
                                            } else {
                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }, SPLASH_TIME_OUT);

                                            }

                                        }
                                    }
                            )
                            .show();

                }



            } catch (JSONException e) {
                e.printStackTrace();
                // Also reached when status is missing or data is empty. No navigation follows, so
                // the user stays on the splash with the alert.
                Utils.showAlert(activity, "Error", "Oops ! An error occured while fetching data. Please try again.");
            }

        }

        @Override
        public void onServiceError(VolleyError e) {
            // A network or HTTP failure of the version request leaves the user on the splash with
            // an alert; nothing retries the request.
            Utils.showAlert(activity, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    };
    /**
     * Webservice Response listener
     */
    private WebServiceListener listener = new WebServiceListener() {

        @Override
        public void onServiceResponse(String response) {

            try {
                // The response body is never read, so onServiceError can reuse this method with
                // null.
                Intent intent = new Intent(SplashScreen.this, ScanQRActivity.class);
                startActivity(intent);
                finish();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A token that could not be sent is cleared, so that the next launch sends it again.
        @Override
        public void onServiceError(VolleyError e) {
            PreferenceHelper.putToPreference(context, "refresh_token", "");
            // Reusing the success path means a failed token upload still moves on to
            // ScanQRActivity.
            onServiceResponse(null);
        }
    };

    @Override
    protected void onDestroy() {
        // Interrupting wakes the sleep with InterruptedException, which ends run. Without it the
        // thread would keep posting frames after the activity is gone.
        animationThread.interrupt();
        super.onDestroy();
    }
}
