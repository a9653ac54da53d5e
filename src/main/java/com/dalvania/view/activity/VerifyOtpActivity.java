/*
 * Collects a four-digit code typed into four single-character fields and posts it with the phone
 * number from the launching intent to a validation endpoint. On success it stores the returned
 * person's id and names plus the phone number in preferences, then opens the tutorial screen
 * flagged as a new user. One shared listener handles every reply, and the CALLAPI field, set just
 * before each request, decides how that reply is read, so only one request should be pending at a
 * time. Resend clears the fields, starts the SMS retriever and posts the resend request once that
 * task ends either way. After a successful verify, a background task registers the Firebase
 * messaging token.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Fcm;
import com.dalvania.model.OtpBean;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VerifyOtpActivity extends AppCompatActivity implements View.OnClickListener {

    private Activity activity;
    private Context context;
    private TextView tv_title, tv_verify, tv_resend, tv_error;
    private ImageView iv_back;
    /**
     * Static and public, so code outside this instance can read or fill the digits; after each
     * onCreate they point at the views of the newest instance.
     */
    public static EditText et_otp1, et_otp2, et_otp3, et_otp4;
    private LinearLayout ll_main;
    private String phoneNumber;
    /**
     * Holds the constant of the last request sent, and serviceListener switches on it to route
     * each reply; 0 means nothing has been sent yet.
     */
    private int CALLAPI = 0;
    /**
     * ADD_TOKEN has no case in serviceListener, so a reply to the token registration is passed
     * over without action.
     */
    private final int VERIFY_OTP = 1, RESEND_OTP = 2, ADD_TOKEN = 3;
    private String personId;
    /**
     * Reset to false on create and on resend; within this class it is written but never read.
     */
    public static boolean isSmsReceived;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // getSupportActionBar returns null when the theme has no action bar; the catch keeps
            // that from stopping onCreate.
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_verify_otp);

        // phoneNumber stays null if the intent has no extras or no "param" entry, and that null is
        // then sent as the mobile in every request.
        getIntentData();
        intialiseView();
    }

    private void getIntentData() {
        try {
            if (getIntent().getExtras() != null) {
                phoneNumber = getIntent().getExtras().getString("param");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void intialiseView() {
        activity = this;
        context = this;
        isSmsReceived = false;
        ll_main = (LinearLayout) findViewById(R.id.ll_main);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("Verify Otp");
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_otp1 = (EditText) findViewById(R.id.et_otp1);
        et_otp2 = (EditText) findViewById(R.id.et_otp2);
        et_otp3 = (EditText) findViewById(R.id.et_otp3);
        et_otp4 = (EditText) findViewById(R.id.et_otp4);
        tv_error = (TextView) findViewById(R.id.tv_error);
        tv_verify = (TextView) findViewById(R.id.tv_verify);
        tv_resend = (TextView) findViewById(R.id.tv_resend);
        iv_back.setOnClickListener(this);
        tv_verify.setOnClickListener(this);
        tv_resend.setOnClickListener(this);
        // Each watcher keeps its own field so afterTextChanged can switch on that field's id to
        // decide where focus goes next.
        et_otp1.addTextChangedListener(new CustomTextWatcher(et_otp1));
        et_otp2.addTextChangedListener(new CustomTextWatcher(et_otp2));
        et_otp3.addTextChangedListener(new CustomTextWatcher(et_otp3));
        et_otp4.addTextChangedListener(new CustomTextWatcher(et_otp4));
    }

    public class CustomTextWatcher implements TextWatcher {

        private EditText editText;

        public CustomTextWatcher(EditText view) {
            editText = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit, including clearing a field, hides the last error message.
            tv_error.setVisibility(View.INVISIBLE);
            // Move focus to the next digit; the last digit triggers verification
            switch (editText.getId()) {
                case R.id.et_otp1:
                    // The text is trimmed, so a lone space does not move focus forward.
                    if (s.toString().trim().length() > 0) {
                        et_otp2.requestFocus();
                    }
                    break;
                case R.id.et_otp2:
                    if (s.toString().trim().length() > 0) {
                        et_otp3.requestFocus();
                    }
                    break;
                case R.id.et_otp3:
                    if (s.toString().trim().length() > 0) {
                        et_otp4.requestFocus();
                    }
                    break;
                case R.id.et_otp4:
                    // Filling the last field verifies without pressing the verify button; if an
                    // earlier field is still empty the joined code is short, e.g. "1", "", "3",
                    // "4" gives "134" and shows the error instead.
                    if (s.toString().trim().length() > 0) {
                        Utils.hideSoftKeyboard(activity, ll_main);
                        String otp = getOtpNumber();
                        if (otp.trim().length() == 4) {
                            verifyOtp(otp, phoneNumber);
                        } else {
                            tv_error.setVisibility(View.VISIBLE);
                            tv_error.setText("Invalid otp! Please try again.");
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Joins the four trimmed fields in order; returns "" if reading any of them throws, which the
     * callers treat as an invalid code.
     */
    private String getOtpNumber() {
        try {
            return et_otp1.getText().toString().trim() + et_otp2.getText().toString().trim() + et_otp3.getText().toString().trim() + et_otp4.getText().toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_verify:
                String otp = getOtpNumber();
                // Only the length is checked here: exactly four characters across the fields are
                // needed before a request is sent.
                if (otp.trim().length() == 4) {
                    verifyOtp(otp, phoneNumber);
                } else {
                    tv_error.setVisibility(View.VISIBLE);
                    tv_error.setText("Invalid otp! Please try again.");
                }
                break;
            case R.id.tv_resend:
                isSmsReceived = false;
                // Clearing the fields fires each watcher with empty text, which only hides the
                // error, because every length check fails.
                et_otp1.setText("");
                et_otp2.setText("");
                et_otp3.setText("");
                et_otp4.setText("");
                et_otp1.requestFocus();
                startSMSCLient();
                break;

        }
    }

    // The OTP is resent whether or not the SMS retriever could be started
    private void startSMSCLient() {
        // The SMS retriever client is started before the resend request, so listening for the
        // message is set up first.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                resendOtp();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                resendOtp();
            }
        });
    }

    private void resendOtp() {
        // With no network the request is skipped and an alert shown, leaving CALLAPI as it was.
        if (Utils.isNetworkAvailable(activity)) {
            CALLAPI = RESEND_OTP;
            OtpBean otp = new OtpBean();
            otp.setMobile(phoneNumber);
            // The resend body carries only the mobile number and the device OS.
            otp.setDeviceOs("Android");
            ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.RESEND_OTP, serviceListener, JsonUtils.getJsonString(otp));
        } else {
            Utils.showAlert(context, "Error", "Please check your internet connectivity!");
        }
    }

    private void verifyOtp(String otp, String mobile) {
        if (Utils.isNetworkAvailable(activity)) {
            CALLAPI = VERIFY_OTP;
            OtpBean o = new OtpBean();
            o.setOtp(otp);
            o.setMobile(mobile);
            // The reply arrives through serviceListener, which reads it as a verify reply because
            // CALLAPI was just set to VERIFY_OTP.
            ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context, ServiceConstants.VALIDATE_OTP, serviceListener, JsonUtils.getJsonString(o));
        } else {
            Utils.showAlert(context, "Error", "Please check your internet connectivity!");
        }
    }

    private WebServiceListener serviceListener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String result) {
            // Routes by whichever request was sent last; with CALLAPI at 0 or ADD_TOKEN the reply
            // falls through with no action.
            switch (CALLAPI) {
                case RESEND_OTP:
                    resendOtpResponse(result);
                    break;
                case VERIFY_OTP:
                    verifyOtpResponse(result);
                    break;
            }
        }

        @Override
        public void onServiceError(VolleyError error) {
            // Every failed request, verify or resend, shows this same generic alert.
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    };

    private void resendOtpResponse(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // A reply without a status key throws a JSONException, which the catch turns into the
            // same generic alert.
            if (obj != null && obj.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                Utils.showAlert(context, "Resend OTP", "We have resend your OTP to your mobile number.");
            } else {
                Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
            }
        } catch (Exception e) {
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
            e.printStackTrace();
        }
    }

    private void verifyOtpResponse(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // Only the first element of the data array is read; an empty array or a missing id or
            // name key throws and shows the generic alert, not the invalid-code text.
            if (obj != null && obj.getString(ServiceConstants.STATUS).equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                JSONArray array = obj.getJSONArray(ServiceConstants.DATA);
                JSONObject temp = array.getJSONObject(0);
                personId = temp.getString("id");
                String firstName = temp.getString("firstname");
                String lastName = temp.getString("lastname");
                // These keys are read back later: AddTokenAT and WalletActivity read person_id
                // from preferences.
                PreferenceHelper.putToPreference(context, "person_id", personId);
                PreferenceHelper.putToPreference(context, "first_name", firstName);
                PreferenceHelper.putToPreference(context, "last_name", lastName);
                PreferenceHelper.putToPreference(context, "mobile", phoneNumber);
                // getToken returns null while no token has been issued yet; registration is then
                // skipped and not retried from this screen.
                String refreshToken = FirebaseInstanceId.getInstance().getToken();
                if (refreshToken != null && !TextUtils.isEmpty(refreshToken)) {
                    if (Utils.isNetworkAvailable(activity)) {
                        // The token is saved only when it is about to be sent, because AddTokenAT
                        // reads it back from preferences rather than taking it as an argument.
                        PreferenceHelper.putToPreference(context, "refresh_token", refreshToken);
                        AddTokenAT addTokenAT = new AddTokenAT();
                        addTokenAT.execute();
                    }
                }
                // The tutorial opens and this activity finishes straight after the task starts,
                // without waiting for the registration reply.
                Intent intent = new Intent(context, ActivityTutorial.class);
                intent.putExtra("param", "newUser");
                startActivity(intent);
                finish();
            } else {
                tv_error.setVisibility(View.VISIBLE);
                tv_error.setText("Invalid otp! Please try again.");
            }
        } catch (Exception e) {
            Utils.showAlert(context, "Error", "Oops ! An error occured while fetching data. Please try again.");
            e.printStackTrace();
        }
    }

    /**
     * Registers the messaging token off the main thread; it takes no arguments and builds the
     * request from preferences, so person_id and refresh_token must be stored before execute is
     * called.
     */
    public class AddTokenAT extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String personId1 = PreferenceHelper.getFromPreference(context, "person_id", "");
            // ANDROID_ID is the per-device id sent alongside the token.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Fcm fcm = new Fcm();
            fcm.setCustomer_id(personId1);
            fcm.setDevice_id(deviceId);
            fcm.setDevice_type("Android");
            String token = PreferenceHelper.getFromPreference(context, "refresh_token", "");
            fcm.setFcm_token(token);
            // Set from the background thread, so a verify or resend reply still arriving after
            // this point would be mistaken for the token reply and ignored.
            CALLAPI = ADD_TOKEN;
            ServiceUtils.funcJsonObjectRequestPOST1(context, ServiceConstants.ADD_TOKEN, serviceListener, JsonUtils.getJsonString(fcm));
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly instead of using the default handling.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.setupUI(ll_main, activity, true);
    }
}
