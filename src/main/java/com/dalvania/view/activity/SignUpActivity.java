/*
 * Collects a registration form, checks it on the device, then sends it as a JSON POST and moves on
 * to OTP entry. The submit handler stores the trimmed fields, runs the checks in a fixed order and
 * calls startSMSCLient, whose task callbacks both lead to funcRegister; that builds a
 * RegisterationBean, sets CALLAPI to SIGNUP and posts it. The shared listener passes responses to
 * signupRespnse only while CALLAPI is SIGNUP, and a success opens VerifyOtpActivity with the
 * mobile number.
 */
package com.dalvania.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.RegisterationBean;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignUpActivity extends AppCompatActivity {
    EditText et_first_name, et_last_name;
    EditText et_pass, et_conf_pass, et_email, et_mobile;

    TextView submit;
    private final int SIGNUP = 1;
    private final int ADD_TOKEN = 2;
    /**
     * Records which request the listener is waiting for; it starts at 0, which matches neither
     * code above.
     */
    private int CALLAPI = 0;
    /**
     * Filled in funcInit with the device's ANDROID_ID and sent as the device id.
     */
    private String DEVICE_ID = "";
    String firstName, lastName, email, mobile, conf_pass, pass;
    ImageView back, terms;
    TextView tms, login;
    /**
     * Tap counter for the terms checkbox; its parity decides the checked state.
     */
    int check = 0;
    Cursor cur;
    String id, private_key;

    String sign_acc_no = "", acc_no, acc_balance;

    String hexEncodedPriv = "", hexEncodedPub = "", userPubKeyHexDecoded = "";

    public static String otp = "";
    private TextView tv_terms;

    private RelativeLayout rl_main;

    /**
     * Read by the submit checks; only the terms click handler changes it.
     */
    boolean ischecked = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        funcInit();

        funcListeners();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.setupUI(rl_main, this, true);
    }

    // back leaves the app to the home screen
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity is not finished here, so it stays in its task behind the home screen.
        startActivity(intent);
    }

    private void funcInit() {

        // ANDROID_ID is read once here and reused for the registration request.
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Loads the font from the app's assets and applies it only to the app name view.
        Typeface t = Typeface.createFromAsset(getAssets(), "Lato-Black.ttf");
        TextView tx = (TextView) findViewById(R.id.appName);
        tx.setTypeface(t);

        submit = (TextView) findViewById(R.id.submit);
        login = (TextView) findViewById(R.id.login);
        rl_main = (RelativeLayout) findViewById(R.id.rl_main);

        et_first_name = (EditText) findViewById(R.id.et_first_name);
        et_last_name = (EditText) findViewById(R.id.et_last_name);
        et_email = (EditText) findViewById(R.id.email);
        et_mobile = (EditText) findViewById(R.id.mobile);
        et_pass = (EditText) findViewById(R.id.password);
        et_conf_pass = (EditText) findViewById(R.id.conf_password);

        tms = (TextView) findViewById(R.id.tms);
        tv_terms = (TextView) findViewById(R.id.tv_terms);
        terms = (ImageView) findViewById(R.id.chk);
        back = (ImageView) findViewById(R.id.back);

        // Clears the form and the tap counter, matching ischecked, which starts false.
        check = 0;
        et_first_name.setText("");
        et_last_name.setText("");
        et_email.setText("");
        et_mobile.setText("");
        et_pass.setText("");
        et_conf_pass.setText("");

        terms.setImageResource(R.drawable.uncheck);
        // The link text is styled with HTML; tapping tms opens TermsActivity.
        tms.setText(Html.fromHtml("<span style=\"color:blue\"><u>Terms & Conditions</u></span>"));
        tv_terms.setText("I agree to the");
    }

    private void funcListeners() {

        tms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpActivity.this, TermsActivity.class);
                startActivity(intent);
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(SignUpActivity.this, LoginActivity.class);
                startActivity(intent);
                // The login screen replaces this one.
                finish();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values are trimmed before every check, so a field holding only spaces counts as
                // empty.
                firstName = et_first_name.getText().toString().trim();
                lastName = et_last_name.getText().toString().trim();
                pass = et_pass.getText().toString().trim();
                conf_pass = et_conf_pass.getText().toString().trim();
                mobile = et_mobile.getText().toString().trim();
                email = et_email.getText().toString().trim();

                // Only the first failing rule is reported. For example, a 9-digit mobile fails the
                // length-10 check before the passwords are compared, and matching five-character
                // passwords pass the mismatch check but fail the six-character minimum.
                if (firstName.length() == 0) {
                    Utils.showAlert(SignUpActivity.this, "Invalid", "Please enter first name");
                } else if (lastName.length() == 0) {
                    Utils.showAlert(SignUpActivity.this, "Invalid", "Please enter Last name");
                } else if (mobile.length() == 0) {
                    Utils.showAlert(SignUpActivity.this, "Invalid", "Please enter mobile");
                } else if (pass.length() == 0) {
                    Utils.showAlert(SignUpActivity.this, "Invalid", "Please enter password");
                } else if (conf_pass.length() == 0) {
                    Utils.showAlert(SignUpActivity.this, "Invalid", "Please enter confirm password");
                } else if (!(mobile.length() == 10)) {
                    Utils.showAlert(SignUpActivity.this, "Invalid", "Please enter valid mobile number");
                } else if (!(pass.equals(conf_pass))) {
                    Utils.showAlert(SignUpActivity.this, "Invalid", "Passwords mismatch");
                } else if (pass.length() < 6) {
                    Utils.showAlert(SignUpActivity.this, "Invalid", "Password should have 6 characters minimum");
                } else if (!ischecked) {
                    Utils.showAlert(SignUpActivity.this, "Invalid", "Please accept Terms and Conditions to proceed");
                } else {
                    startSMSCLient();
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // each tap toggles the terms checkbox
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Odd counts mean checked: the first tap gives 1 and checks the box, the second
                // gives 2 and clears it.
                check++;
                if (check % 2 == 0) {
                    terms.setImageResource(R.drawable.uncheck);
                    ischecked = false;
                } else {
                    terms.setImageResource(R.drawable.check);
                    ischecked = true;
                }
            }
        });
    }

    // registration goes ahead whether or not the SMS retriever starts
    private void startSMSCLient() {
        // Starts the Play services SMS retriever; the task completes asynchronously and one of the
        // two listeners below then runs.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                funcRegister();
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                funcRegister();
            }
        });
    }

    private WebServiceListener listener = new WebServiceListener() {
        @Override
        public void onServiceResponse(String response) {
            // Responses that arrive while CALLAPI is not SIGNUP are dropped.
            if (CALLAPI == SIGNUP) {
                signupRespnse(response);
            }
        }

        @Override
        public void onServiceError(VolleyError pError) {
            // Errors show one generic alert whatever CALLAPI holds.
            Utils.showAlert(SignUpActivity.this, "Error", "Oops ! An error occured while fetching data. Please try again.");
        }
    };

    private void signupRespnse(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            Log.d("******* SIGN UP ******", response);
            // A missing status or message, or a body that is not JSON, throws JSONException, which
            // is only logged, so the user sees no alert.
            if (jsonObj != null && jsonObj.getString("status").equalsIgnoreCase(ServiceConstants.SUCCESS)) {
                // On success the verification screen gets the mobile number under the extra key
                // param; this activity is not finished.
                Intent i = new Intent(this, VerifyOtpActivity.class);
                i.putExtra("param", mobile);
                startActivity(i);
            } else {
                Utils.showAlert(this, "Error", jsonObj.getString(ServiceConstants.MESSAGE));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void funcRegister() {
        try {
            // Reads the fields stored by the last submit; called before any submit, the null
            // fields throw and the catch below only logs it.
            RegisterationBean regBean = new RegisterationBean();

            regBean.setFirstname(firstName.toString());
            regBean.setLastname(lastName.toString());
            regBean.setMobile(mobile.toString());
            regBean.setPassword(pass.toString());
            // The mobile number also serves as identification data.
            regBean.setIdentificationData(mobile.toString());
            regBean.setUserPublicKey(hexEncodedPub);
            regBean.setDeviceId(DEVICE_ID);
            regBean.setDeviceOs("Android");

            // Set before the network check so the listener accepts the reply to this request.
            CALLAPI = SIGNUP;
            Log.e("******* SIGN UP ******", "API CALL");
            if (Utils.isNetworkAvailable(this)) {
                String url = ServiceConstants.REGISTER;
                ServiceUtils.funcJsonObjectRequestPOSTWithAuth(this, url, listener, JsonUtils.getJsonString(regBean));
            } else {
                // When offline no request is sent, but CALLAPI is already SIGNUP.
                Utils.showAlert(this, "Error", "Please check your internet connectivity!");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Registration goes ahead only if every requested permission was granted. For example,
        // results granted then denied leave permissionAllow false after the break, and an empty
        // result array also leaves it false.
        boolean permissionAllow = false;
        for (int index = 0; index < permissions.length; index++) {
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                permissionAllow = true;
            } else {
                permissionAllow = false;
                break;
            }
        }
        if (permissionAllow) {
            funcRegister();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
