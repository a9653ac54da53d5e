/*
 * Runs the login screen: it checks a ten-digit mobile number and a password, posts them, stores
 * the returned user in preferences and then opens the scan screen or the OTP verification screen.
 * A second flow recovers a password through two dialogs, one that asks for the mobile number and
 * one that takes an OTP and a new password, with an option to resend the OTP. Before login or
 * forgot password, the SMS retriever is started, and the action goes ahead whether that start
 * succeeds or fails. Every request shares one listener, and the CALLAPI field, set just before
 * each request, tells that listener which parser gets the response. The two dialogs share the
 * dialog field and several view fields, so each newly shown dialog takes over those references.
 */
package com.dalvania.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.dalvania.R;
import com.dalvania.controller.JsonUtils;
import com.dalvania.controller.PreferenceHelper;
import com.dalvania.controller.ServiceUtils;
import com.dalvania.controller.Utils;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.WebServiceListener;
import com.dalvania.model.Fcm;
import com.dalvania.model.ForgotPasswordBean;
import com.dalvania.model.LoginBean;
import com.dalvania.model.RegisterationBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Manages the User Login Process
 */
public class LoginActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Request codes written to CALLAPI before each service call so the shared listener knows which
     * parser to run. ADD_TOKEN has no case in onServiceResponse, so responses to that call are not
     * parsed.
     */
    private final int ADD_TOKEN = 2;
    private final int FORGOT_PASSWORD = 3;
    private final int RESET_PASSWORD = 4;
    private final int RESEND_OTP = 5;
    /**
     * Validity flags for the reset dialog, held as the strings "true" or "false": index 0 is the
     * OTP, index 1 the new password and index 2 the confirmation. checkResetValidation enables
     * confirm only when none of them contains "false".
     */
    String[] resetValidation = new String[]{"false", "false", "false"};
    private final int LOGIN = 1;
    /**
     * Both activity and context are set to this in initialiseView, and the anonymous listeners use
     * them where "this" would mean the listener.
     */
    private Activity activity;
    private EditText et_mobile, et_password, edt_confirm_password, edt_new_password;
    private String mobile;
    private LoginBean loginBean;
    private RelativeLayout rl_main;
    private Context context;
    private LinearLayout ll_dialog_progress;
    /**
     * Set when OK is pressed in the mobile dialog. The reset dialog later shows it and sends it
     * with the reset and resend requests.
     */
    private String forgotMobile;
    /**
     * Holds whichever dialog was built last, either the mobile dialog or the reset dialog. The
     * response handlers dismiss through this field, so they act on the dialog that is current when
     * the response arrives.
     */
    private AlertDialog dialog;
    private TextView tv_cancel, tv_confirm, tv_reset_error, tv_resend;
    /**
     * Being static, this field is shared across instances of the activity and points at the OTP
     * field of the most recently built reset dialog.
     */
    public static EditText edt_otp;
    private TextInputLayout til_confirm_password, til_new_password, til_otp;
    /**
     * Holds the type of the most recent request. The listener routes each response or error by the
     * value it has at the moment the callback runs.
     */
    private int CALLAPI = 0;
    /**
     * Single callback for all requests made here. onServiceResponse dispatches on CALLAPI to the
     * matching parser, and onServiceError restores the dialog that was waiting.
     */
    private WebServiceListener listener = new WebServiceListener() {

        @Override
        public void onServiceResponse(String response) {
            // For example, pressing OK in the mobile dialog sets CALLAPI to 3, so the reply from
            // that call reaches forgotPasswordResponse.
            switch (CALLAPI) {
                case LOGIN: {
                    loginResponse(response);
                    break;
                }

                case FORGOT_PASSWORD: {
                    forgotPasswordResponse(response);
                    break;
                }

                case RESET_PASSWORD: {
                    resetPasswordResponse(response);
                    break;
                }

                case RESEND_OTP: {
                    resendOtpResponse(response);
                    break;
                }

                // ADD_TOKEN (2) and the starting value 0 land here, so their responses are
                // dropped.
                default: {
                    break;
                }
            }
        }

        @Override
        public void onServiceError(VolleyError error) {
            // The same generic alert is shown for every call type, and the dialog that waited
            // on the call is closed or given back its buttons.
            if (CALLAPI == FORGOT_PASSWORD) {
                dialog.dismiss();
            } else if (CALLAPI == RESET_PASSWORD || CALLAPI == RESEND_OTP) {
                // Reset and resend keep the reset dialog open so the user can try again.
                // resetEnableButton brings back the buttons and inputs that were locked when the
                // call started.
                resetEnableButton();
            }
            Utils.showAlert(context, "Error",
                    "Oops ! An error occured while fetching data. Please try again.");
        }
    };
    private TextView tv_signup, tv_login, tv_forgot_password;
    /**
     * Anchor view remembered when the forgot flow starts. onRequestPermissionsResult reuses it to
     * reopen the mobile dialog.
     */
    private View view;

    /**
     * Parses the Response obtained from Resend Otp Service
     *
     * @param response - response obtained from Resend Otp Service
     */
    private void resendOtpResponse(String response) {
        try {
            // The success branch, the failure branch and the JSON error all end the same way: a
            // message is shown in the dialog, the three fields are cleared and the controls are
            // unlocked. Only the colour and the text differ.
            JSONObject mainObject = new JSONObject(response);
            if (mainObject != null) {
                // getString throws JSONException when the key is absent, which sends control to
                // the catch block below.
                if (mainObject.getString("status").equalsIgnoreCase(
                        ServiceConstants.SUCCESS)) {
                    String message = mainObject.getString(ServiceConstants.MESSAGE);
                    tv_reset_error.setVisibility(View.VISIBLE);
                    tv_reset_error.setTextColor(getResources().getColor(R.color.green_600));
                    tv_reset_error.setText(message);

                    // The flags are cleared so that confirm stays disabled until a new OTP and
                    // matching passwords are typed.
                    resetValidation[0] = "false";
                    resetValidation[1] = "false";
                    resetValidation[2] = "false";
                    // Clearing the text fires the watchers, which recompute the flags from the
                    // empty fields and hide the message, so it is shown again after.
                    edt_otp.setText("");
                    edt_new_password.setText("");
                    edt_confirm_password.setText("");
                    tv_reset_error.setVisibility(View.VISIBLE);
                    // Undoes the lock that the resend click put on the inputs, the buttons and the
                    // resend link.
                    resetEnableButton();

                } else {
                    // On a status other than success, the server's message is shown in red inside
                    // the dialog, and the dialog stays open.
                    String message = mainObject.getString(ServiceConstants.MESSAGE);
                    tv_reset_error.setVisibility(View.VISIBLE);
                    tv_reset_error.setTextColor(getResources().getColor(R.color.red_600));
                    tv_reset_error.setText(message);
                    edt_otp.setText("");
                    edt_new_password.setText("");
                    edt_confirm_password.setText("");
                    tv_reset_error.setVisibility(View.VISIBLE);
                    resetEnableButton();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A response that cannot be parsed gets the same in-dialog treatment as a server
            // failure, but with a fixed message.
            tv_reset_error.setVisibility(View.VISIBLE);
            tv_reset_error.setTextColor(getResources().getColor(R.color.red_600));
            tv_reset_error.setText("Oops ! An error occured while fetching data. Please try again.");
            edt_otp.setText("");
            edt_new_password.setText("");
            edt_confirm_password.setText("");
            tv_reset_error.setVisibility(View.VISIBLE);
            resetEnableButton();
        }
    }

    /**
     * Parses the Response obtained from Reset Password service
     *
     * @param response - response obtained from Reset Password service
     */
    private void resetPasswordResponse(String response) {
        try {
            JSONObject mainObject = new JSONObject(response);
            if (mainObject != null) {
                if (mainObject.getString("status").equalsIgnoreCase(
                        ServiceConstants.SUCCESS)) {
                    // On success the reset dialog closes and the server's message appears as a
                    // separate alert. On failure the dialog stays open with the message shown in
                    // it, and the typed values are kept so the user can retry.
                    dialog.dismiss();
                    String message = mainObject.getString(ServiceConstants.MESSAGE);
                    Utils.showAlert(context, "Success", message);


                } else {
                    String message = mainObject.getString(ServiceConstants.MESSAGE);
                    tv_reset_error.setVisibility(View.VISIBLE);
                    tv_reset_error.setTextColor(getResources().getColor(R.color.red_600));
                    tv_reset_error.setText(message);

                    // Unlocks the inputs and shows the buttons again so the same values can be
                    // sent once more.
                    resetEnableButton();

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            tv_reset_error.setVisibility(View.VISIBLE);
            tv_reset_error.setTextColor(getResources().getColor(R.color.red_600));
            tv_reset_error.setText("Oops ! An error occured while fetching data. Please try again.");

            resetEnableButton();
        }
    }

    /**
     * Parses the Response obtained from Forgot Password Service
     *
     * @param response - response obtained from Forgot Password service
     */
    private void forgotPasswordResponse(String response) {
        try {
            JSONObject mainObject = new JSONObject(response);
            if (mainObject != null) {
                if (mainObject.getString("status").equalsIgnoreCase(
                        ServiceConstants.SUCCESS)) {
                    // The mobile dialog is dismissed before showResetPassswordAlert runs, because
                    // that method overwrites the shared dialog field with the reset dialog.
                    dialog.dismiss();
                    // rl_main supplies the context for the reset dialog's builder. forgotMobile,
                    // set by the OK click, is the number it works with.
                    showResetPassswordAlert(rl_main);

                } else {
                    // On failure the mobile dialog closes instead of staying open, so the user has
                    // to tap forgot password again to retry.
                    dialog.dismiss();
                    String message = mainObject.getString(ServiceConstants.MESSAGE);
                    Utils.showAlert(context, "Error", message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dialog.dismiss();
            Utils.showAlert(context, "Error",
                    "Oops ! An error occured while fetching data. Please try again.");
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialiseView, because findViewById looks up views in the
        // content view.
        setContentView(R.layout.activity_login);
        initialiseView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so it is applied again whenever the user comes back to this screen.
        Utils.setupUI(rl_main, activity, true);
    }

    /**
     * Initializes the views used in Activity
     */
    private void initialiseView() {

        // Runs once from onCreate and binds the views of the main layout. The dialog views are
        // bound separately each time a dialog is built.
        activity = this;
        context = this;
        rl_main = (RelativeLayout) findViewById(R.id.rl_main);
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        et_password = (EditText) findViewById(R.id.et_password);
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_signup = (TextView) findViewById(R.id.tv_signup);
        tv_forgot_password = (TextView) findViewById(R.id.tv_forgot_password);
        TextView appName = (TextView) findViewById(R.id.appName);
        // Only the app name gets this typeface, loaded from the assets folder. The other text
        // follows the context wrapper set up in attachBaseContext.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Lato-Black.ttf");
        appName.setTypeface(typeface);
        // The done action on the password keyboard submits the login through onEditorAction.
        et_password.setOnEditorActionListener(this);
        tv_signup.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        tv_forgot_password.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back opens the home screen instead of calling super, so this activity is not finished
        // and stays in its task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_signup: {
                // Sign-up replaces this screen, because finish removes it from the back stack.
                startActivity(new Intent(activity, SignUpActivity.class));
                finish();
                break;
            }

            case R.id.tv_login: {
                // Login and forgot both go through the SMS retriever first, and the chosen action
                // runs only after the retriever task completes.
                startSMSCLient("login", view);

                break;
            }

            case R.id.tv_forgot_password: {
                startSMSCLient("forgot", view);
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Starts the SMS retriever and continues with login or forgot password
     * whether or not the retriever could be started
     */
    private void startSMSCLient(final String smsType, final View view) {
        // Starting the retriever before the request lets Google Play services listen for the OTP
        // SMS that may follow. The success and failure listeners run the same switch, so the
        // task's outcome only delays the action.
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        Task<Void> task = client.startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // smsType is one of the two literals passed by onClick. Any other string does
                // nothing.
                switch (smsType) {
                    case "forgot": {
                        // Stores the clicked view so that onRequestPermissionsResult can reopen
                        // the mobile dialog from it.
                        LoginActivity.this.view = view;
                        showForgotPassswordAlert(view);
                        break;
                    }

                    case "login": {
                        login();
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        });

        // Mirrors the success branch, so login or forgot still goes ahead when the retriever
        // cannot be started.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                switch (smsType) {
                    case "forgot": {
                        LoginActivity.this.view = view;
                        showForgotPassswordAlert(view);
                        break;
                    }

                    case "login": {
                        login();
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        });

    }

    /**
     * Read by onRequestPermissionsResult to pick the action to resume after permissions are
     * granted: 1 resumes login and 2 reopens the mobile dialog. Its starting value 0 matches
     * neither case.
     */
    private int permissionType = 0;
    private final int login = 1;
    private final int forgotPasword = 2;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // allowed ends true only when every result is granted, and the first denial breaks out
        // with false. For example, [GRANTED, DENIED] gives false. An empty array skips the loop
        // and leaves it false.
        boolean allowed = false;
        for (int r = 0, len = permissions.length; r < len; r++) {

            if (grantResults[r] == PackageManager.PERMISSION_GRANTED) {
                allowed = true;
            } else {
                allowed = false;
                break;
            }
        }
        if (allowed) {
            switch (permissionType) {
                case login: {
                    login();
                    break;
                }

                case forgotPasword: {
                    showForgotPassswordAlert(view);
                    break;
                }

                default: {
                    break;
                }
            }
        }
        // The superclass call runs whatever the outcome of the check above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Displays the dialog containing the fields of Reset Password
     *
     * @param view -parent view of dialog
     */
    private void showResetPassswordAlert(View view) {
        // The flags are a field and keep their values from an earlier dialog, so they are cleared
        // each time the reset dialog is built.
        resetValidation[0] = "false";
        resetValidation[1] = "false";
        resetValidation[2] = "false";
        AlertDialog.Builder builder1 = new AlertDialog.Builder(view.getContext());
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent and then handed to the builder as the dialog's
        // content.
        View dialogView = inflater.inflate(R.layout.layout_dialog_reset_password, null);
        builder1.setView(dialogView);
        // Overwrites the shared dialog field, so later dismiss calls from the listeners and
        // response handlers close this reset dialog.
        dialog = builder1.create();
        // These view fields are rebound for each new reset dialog, so resetEnableButton and
        // checkResetValidation act on the dialog built most recently.
        edt_otp = (EditText) dialogView.findViewById(R.id.edt_otp);
        edt_new_password = (EditText) dialogView.findViewById(R.id.edt_new_password);
        edt_confirm_password = (EditText) dialogView.findViewById(R.id.edt_confirm_password);
        tv_cancel = (TextView) dialogView.findViewById(R.id.tv_dialog_cancel);
        tv_confirm = (TextView) dialogView.findViewById(R.id.tv_dialog_ok);
        tv_reset_error = (TextView) dialogView.findViewById(R.id.tv_reset_error);
        tv_resend = (TextView) dialogView.findViewById(R.id.tv_resend);
        TextView tv_mobile = (TextView) dialogView.findViewById(R.id.tv_mobile);
        til_confirm_password = (TextInputLayout) dialogView.findViewById(R.id.til_confirm_password);
        til_new_password = (TextInputLayout) dialogView.findViewById(R.id.til_new_password);
        til_otp = (TextInputLayout) dialogView.findViewById(R.id.til_otp);
        ll_dialog_progress = (LinearLayout) dialogView.findViewById(R.id.ll_dialog_progress);
        // Confirm starts unclickable and grey. checkResetValidation turns it on once all three
        // flags are true.
        tv_confirm.setClickable(false);
        // Not cancelable, so back and touches outside do not close it. The cancel button and a
        // successful reset both close it.
        dialog.setCancelable(false);
        tv_mobile.setText(forgotMobile);

        edt_otp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The OTP counts as valid at exactly four characters after trimming. For example,
                // "1234" sets flag 0 to true, while "12345" sets it to false.
                if (s.toString().trim().length() == 4) {
                    resetValidation[0] = "true";
                    checkResetValidation();
                } else {
                    resetValidation[0] = "false";
                    checkResetValidation();
                }
            }
        });
        edt_new_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // A password needs more than five trimmed characters, that is six or more. When it
                // is long enough, flags 1 and 2 both follow whether it equals the confirmation.
                // Typing "abc123" while the confirmation is empty sets both to false.
                if (s.toString().trim().length() > 5) {

                    if (edt_confirm_password.getText().toString().trim().equals(
                            s.toString().trim())) {
                        resetValidation[2] = "true";
                        resetValidation[1] = "true";
                        checkResetValidation();
                    } else {
                        resetValidation[2] = "false";
                        resetValidation[1] = "false";
                        checkResetValidation();
                    }
                } else {
                    // When the password is too short, only flag 1 is cleared. That alone keeps
                    // confirm disabled, whatever flag 2 holds.
                    resetValidation[1] = "false";
                    checkResetValidation();
                }
            }
        });
        edt_confirm_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the new-password watcher seen from the other field: six or more
                // characters, and a match sets both flags 1 and 2.
                if (s.toString().trim().length() > 5) {
                    if (edt_new_password.getText().toString().trim().equals(
                            s.toString().trim())) {
                        resetValidation[2] = "true";
                        resetValidation[1] = "true";
                        checkResetValidation();
                    } else {
                        resetValidation[2] = "false";
                        resetValidation[1] = "false";
                        checkResetValidation();
                    }
                } else {
                    // A confirmation that is too short clears only flag 2, which is enough to keep
                    // confirm disabled.
                    resetValidation[2] = "false";
                    checkResetValidation();
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click handler checks the same rules as the watchers again before sending, so
                // a tap with invalid or mismatched input does nothing.
                final String otp = edt_otp.getText().toString().trim();
                final String new_password = edt_new_password.getText().toString().trim();
                final String confirm_password = edt_confirm_password.getText().toString().trim();
                // For example, OTP "1234" with both passwords "abc123" passes. A five-character
                // password such as "abc12" does not.
                if (otp.trim().length() == 4 && new_password.length() > 5
                        && confirm_password.length() > 5) {
                    if (new_password.equals(confirm_password)) {

                        // The inputs and the resend link are locked while the request runs.
                        // resetEnableButton undoes this lock.
                        edt_otp.setEnabled(false);
                        edt_new_password.setEnabled(false);
                        edt_confirm_password.setEnabled(false);
                        til_otp.setEnabled(false);
                        til_otp.setFocusableInTouchMode(false);
                        til_new_password.setEnabled(false);
                        til_new_password.setFocusableInTouchMode(false);
                        til_confirm_password.setEnabled(false);
                        til_confirm_password.setFocusableInTouchMode(false);
                        tv_resend.setClickable(false);
                        tv_resend.setTextColor(getResources().getColor(R.color.grey_200));

                        Utils.hideSoftKeyboard(activity, rl_main);
                        if (Utils.isNetworkAvailable(LoginActivity.this)) {
                            // The buttons are swapped for the progress view only when a request is
                            // actually sent.
                            tv_confirm.setVisibility(View.GONE);
                            tv_cancel.setVisibility(View.GONE);
                            ll_dialog_progress.setVisibility(View.VISIBLE);

                            ForgotPasswordBean passwordBean = new ForgotPasswordBean();
                            passwordBean.setMobile(forgotMobile);
                            // confirm_password equals new_password here, because the equals check
                            // above has passed.
                            passwordBean.setNew_password(confirm_password);
                            passwordBean.setOtp(otp);

                            // Set before the request so that the reply is routed to
                            // resetPasswordResponse.
                            CALLAPI = RESET_PASSWORD;
                            ServiceUtils.funcJsonObjectRequestNewPOSTEncryptedWithoutProgress(context,
                                    ServiceConstants.RESET_PASSWORD, listener,
                                    JsonUtils.getJsonString(passwordBean));
                        } else {
                            // Without a network connection, the message is shown inside the dialog
                            // instead of as a separate alert.
                            tv_reset_error.setVisibility(View.VISIBLE);
                            tv_reset_error.setTextColor(getResources().getColor(R.color.red_600));
                            tv_reset_error.setText("Please check your internet connectivity!");
                        }
                    }
                }
            }
        });
        tv_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible progress view means a request is already in flight, so taps during it
                // are ignored.
                if (ll_dialog_progress.getVisibility() == View.GONE) {
                    // Any earlier message is hidden before the new attempt starts.
                    tv_reset_error.setVisibility(View.INVISIBLE);
                    edt_otp.setEnabled(false);
                    edt_new_password.setEnabled(false);
                    edt_confirm_password.setEnabled(false);
                    til_otp.setEnabled(false);
                    til_otp.setFocusableInTouchMode(false);
                    til_new_password.setEnabled(false);
                    til_new_password.setFocusableInTouchMode(false);
                    til_confirm_password.setEnabled(false);
                    til_confirm_password.setFocusableInTouchMode(false);
                    tv_resend.setClickable(false);
                    tv_resend.setTextColor(getResources().getColor(R.color.grey_200));

                    Utils.hideSoftKeyboard(activity, rl_main);
                    if (Utils.isNetworkAvailable(LoginActivity.this)) {
                        tv_confirm.setVisibility(View.GONE);
                        tv_cancel.setVisibility(View.GONE);
                        ll_dialog_progress.setVisibility(View.VISIBLE);
                        // The retriever is started again so that it listens for the newly
                        // requested OTP message.
                        SmsRetrieverClient client = SmsRetriever.getClient(context);
                        Task<Void> task = client.startSmsRetriever();

                        // The OTP is requested again whether or not the retriever could be started
                        task.addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {


                                // Only the mobile number and the device OS are sent. RESEND_OTP
                                // routes the reply to resendOtpResponse.
                                ForgotPasswordBean forgotPasswordBean = new ForgotPasswordBean();
                                forgotPasswordBean.setMobile(forgotMobile);
                                forgotPasswordBean.setDeviceOs("Android");

                                CALLAPI = RESEND_OTP;

                                ServiceUtils.funcJsonObjectRequestNewPOSTEncryptedWithoutProgress(context,
                                        ServiceConstants.RESEND_FORGOT_OTP, listener,
                                        JsonUtils.getJsonString(forgotPasswordBean));
                            }
                        });

                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                // Same request as in the success listener, sent when the retriever
                                // fails to start.
                                ForgotPasswordBean forgotPasswordBean = new ForgotPasswordBean();
                                forgotPasswordBean.setMobile(forgotMobile);
                                forgotPasswordBean.setDeviceOs("Android");

                                CALLAPI = RESEND_OTP;

                                ServiceUtils.funcJsonObjectRequestNewPOSTEncryptedWithoutProgress(context,
                                        ServiceConstants.RESEND_FORGOT_OTP, listener,
                                        JsonUtils.getJsonString(forgotPasswordBean));

                            }
                        });

                    } else {
                        tv_reset_error.setVisibility(View.VISIBLE);
                        tv_reset_error.setTextColor(getResources().getColor(R.color.red_600));
                        tv_reset_error.setText("Please check your internet connectivity!");
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Reverses the in-flight state set by the confirm and resend clicks: it shows the buttons,
     * hides the progress view and re-enables the inputs and the resend link. It reads the reset
     * dialog's view fields, so showResetPassswordAlert must have bound them first.
     */
    private void resetEnableButton() {
        tv_confirm.setVisibility(View.VISIBLE);
        tv_cancel.setVisibility(View.VISIBLE);
        ll_dialog_progress.setVisibility(View.GONE);

        edt_otp.setEnabled(true);
        edt_new_password.setEnabled(true);
        edt_confirm_password.setEnabled(true);
        til_otp.setEnabled(true);
        til_otp.setFocusableInTouchMode(true);
        til_new_password.setEnabled(true);
        til_new_password.setFocusableInTouchMode(true);
        til_confirm_password.setEnabled(true);
        til_confirm_password.setFocusableInTouchMode(true);
        tv_resend.setClickable(true);
        tv_resend.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Runs from each watcher after that watcher updates a flag. It hides any message, resets the
     * resend colour and enables confirm only when all three flags are "true". For example, the
     * flags true, true, false keep confirm grey and unclickable.
     */
    private void checkResetValidation() {
        tv_reset_error.setVisibility(View.INVISIBLE);
        tv_resend.setTextColor(getResources().getColor(R.color.black));
        if (resetValidation[0].contains("false") || resetValidation[1].contains("false") ||
                resetValidation[2].contains("false")) {

            tv_confirm.setClickable(false);
            tv_confirm.setTextColor(getResources().getColor(R.color.grey_200));
        } else {
            tv_confirm.setClickable(true);
            tv_confirm.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Displays the dialog containing the fields of Forgot Password
     *
     * @param view -parent view of dialog
     */
    private void showForgotPassswordAlert(View view) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(view.getContext());
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.layout_dialog_input_mobile, null);
        builder1.setView(dialogView);
        // Overwrites the shared dialog field, so the handler for the forgot request dismisses this
        // mobile dialog.
        dialog = builder1.create();
        final EditText mEDT_Mobile = (EditText) dialogView.findViewById(R.id.edt_mobile_number);
        final TextView mTVW_CANCEL = (TextView) dialogView.findViewById(R.id.tv_dialog_cancel);
        final TextView mTVW_OK = (TextView) dialogView.findViewById(R.id.tv_dialog_ok);
        // This local progress view belongs to the mobile dialog. It is separate from the field of
        // the same name that the reset dialog uses.
        final LinearLayout ll_dialog_progress = (LinearLayout) dialogView
                .findViewById(R.id.ll_dialog_progress);
        // OK stays unclickable until the watcher sees exactly ten characters.
        mTVW_OK.setClickable(false);
        dialog.setCancelable(false);
        mEDT_Mobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher counts characters without trimming, for example nine digits keep OK
                // grey. The click handler checks the trimmed length again.
                if (s.toString().length() == 10) {
                    mTVW_OK.setClickable(true);
                    mTVW_OK.setTextColor(getResources().getColor(R.color.black));
                } else {
                    mTVW_OK.setClickable(false);
                    mTVW_OK.setTextColor(getResources().getColor(R.color.grey_300));
                }
            }
        });
        mTVW_CANCEL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(activity, rl_main);
                dialog.dismiss();
            }
        });
        mTVW_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before the length check, because the reset dialog and the resend request
                // later read this field.
                forgotMobile = mEDT_Mobile.getText().toString().trim();
                if (forgotMobile.length() == 10) {
                    // The field is locked once a ten-character number is accepted, even when there
                    // is no network connection.
                    mEDT_Mobile.setEnabled(false);
                    Utils.hideSoftKeyboard(activity, rl_main);
                    if (Utils.isNetworkAvailable(LoginActivity.this)) {
                        mTVW_OK.setVisibility(View.GONE);
                        mTVW_CANCEL.setVisibility(View.GONE);
                        ll_dialog_progress.setVisibility(View.VISIBLE);
                        // The request body carries only the mobile number and the device OS.
                        RegisterationBean forgotPaswordBean = new RegisterationBean();
                        forgotPaswordBean.setMobile(forgotMobile);
                        forgotPaswordBean.setDeviceOs("Android");

                        // Set before the request so that the reply reaches forgotPasswordResponse.
                        CALLAPI = FORGOT_PASSWORD;

                        ServiceUtils.funcJsonObjectRequestNewPOSTEncryptedWithoutProgress(context,
                                ServiceConstants.FORGOT_PASSWORD, listener,
                                JsonUtils.getJsonString(forgotPaswordBean));

                    } else {
                        // Without a network connection the dialog closes, and the error appears as
                        // a separate alert.
                        dialog.dismiss();
                        Utils.showAlert(context, "Error", "Please check your internet connectivity!");
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Validates and processes the login credentials
     */
    private void login() {
        try {
            // The trimmed values are checked in order: an empty mobile number, a length other than
            // ten, then an empty password. The first failure focuses that field, shows an alert
            // and returns. For example, "98765" gets the 10-digit message.
            mobile = et_mobile.getText().toString().trim();
            String password = et_password.getText().toString().trim();

            if (mobile == null || TextUtils.isEmpty(mobile)) {
                et_mobile.requestFocus();
                Utils.showAlert(context, "Error", "Please enter mobile number.");
                return;
            } else if (mobile.length() != 10) {
                et_mobile.requestFocus();
                Utils.showAlert(context, "Error", "Mobile number must contain 10-digits.");
                return;
            } else if (password == null || TextUtils.isEmpty(password)) {
                et_password.requestFocus();
                Utils.showAlert(context, "Error", "Please enter password.");
                return;
            } else {
                if (Utils.isNetworkAvailable(activity)) {
                    // ANDROID_ID is sent as the device id in the login body, next to the username,
                    // the password and the OS.
                    String android_id = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    LoginBean _bean = new LoginBean();
                    _bean.setUsername(mobile);
                    _bean.setPassword(password);
                    _bean.setDeviceId(android_id);
                    _bean.setDeviceOs("Android");
                    // Set before the request so that the reply reaches loginResponse.
                    CALLAPI = LOGIN;
                    // Login uses the authenticated POST helper, while the password calls use the
                    // encrypted helper without progress.
                    ServiceUtils.funcJsonObjectRequestPOSTWithAuth(context,
                            ServiceConstants.LOGIN,
                            listener,
                            JsonUtils.getJsonString(_bean));
                } else {
                    Utils.showAlert(context, "Error", "Please check your internet connectivity!");
                }
            }
        } catch (Exception ex) {
            // Any exception raised while checking input or building the request is only printed,
            // and the screen stays as it was.
            ex.printStackTrace();
        }

    }

    /**
     * Parses the response obtained from Login Service
     *
     * @param response - response obtained from Login Service
     */
    private void loginResponse(String response) {
        try {
            JSONObject mainObject = new JSONObject(response);
            if (mainObject != null) {
                // There are three outcomes. Success stores the user and opens the scan screen. A
                // failure whose is-verified value is "true" shows the server's message. Any other
                // failure sends the mobile number to OTP verification.
                if (mainObject.getString("status").equalsIgnoreCase(
                        ServiceConstants.SUCCESS)) {
                    JSONArray jArray = mainObject.getJSONArray(ServiceConstants.DATA);
                    Gson gson = new Gson();
                    // Only the first element of the data array is read. An empty array makes
                    // get(0) throw JSONException, which the catch block below handles.
                    loginBean = gson.fromJson(jArray.get(0).toString(), LoginBean.class);

                    // Saves the person id and the names under fixed keys. AddTokenAT later reads
                    // "person_id" back.
                    PreferenceHelper.putToPreference(context, "person_id",
                            loginBean.getId());
                    PreferenceHelper.putToPreference(context, "first_name",
                            loginBean.getFirstname());
                    PreferenceHelper.putToPreference(context, "last_name",
                            loginBean.getLastname());
                    // mobile comes from the field as it was at login time, not from the response.
                    PreferenceHelper.putToPreference(context, "mobile", mobile);
                    // Email and the extra id are written only when they are non-empty, so
                    // otherwise any value stored earlier under those keys remains.
                    if (loginBean.getEmail() != null && !TextUtils.isEmpty(loginBean.getEmail())) {
                        PreferenceHelper.putToPreference(context, "email",
                                loginBean.getEmail());
                    }

                    if (loginBean.getFreshdesk_id() != null && !TextUtils.isEmpty(loginBean.getFreshdesk_id())) {
                        PreferenceHelper.putToPreference(context, "fresh_desk_id",
                                loginBean.getFreshdesk_id());
                    }

                    // Add Token
                    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                    // The token is saved to preferences before the task starts, because AddTokenAT
                    // reads it from there. Without a token or a network connection, registration
                    // is skipped and login carries on.
                    if (refreshedToken != null && !TextUtils.isEmpty(refreshedToken) &&
                            Utils.isNetworkAvailable(activity)) {
                        PreferenceHelper.putToPreference(context, "refresh_token",
                                refreshedToken);
                        AddTokenAT addTokenAT = new AddTokenAT();
                        addTokenAT.execute();
                    }
                    // The scan screen replaces this one, so back does not lead to the login form.
                    Intent intent = new Intent(context, ScanQRActivity.class);
                    startActivity(intent);
                    finish();
                } else if (mainObject.getString(ServiceConstants.IS_VERIFIED).equalsIgnoreCase(
                        "true")) {
                    // This branch is chosen when the status is not success but the is-verified
                    // value is "true". The server's message is shown and the form stays open.
                    String message = mainObject.getString(ServiceConstants.MESSAGE);
                    Utils.showAlert(context, "Error", message);
                } else {
                    // The typed mobile number is passed as the "param" extra to the verification
                    // screen, and this screen is finished.
                    Intent intent = new Intent(context, VerifyOtpActivity.class);
                    intent.putExtra("param", mobile);
                    startActivity(intent);
                    finish();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply, or one with missing keys, ends here with a generic alert.
            Utils.showAlert(context, "Error",
                    "Oops ! An error occured while fetching data. Please try again.");
        }
    }

    /**
     * Calls the Add Token service in the background
     */
    public class AddTokenAT extends AsyncTask<String, String, String> {

        /**
         * Reads the person id and the token from preferences, where loginResponse wrote them just
         * before execute. It builds an Fcm body with the device id and posts it. It sets CALLAPI
         * to ADD_TOKEN, which the listener's switch does not parse, and the returned null is not
         * used.
         */
        @Override
        protected String doInBackground(String... params) {

            // An empty string is used as the default when the key is missing.
            String _personId = PreferenceHelper.getFromPreference(context,
                    "person_id", "");

            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Fcm fcm = new Fcm();
            fcm.setCustomer_id(_personId);
            fcm.setDevice_id(android_id);
            fcm.setDevice_type("Android");
            fcm.setFcm_token(PreferenceHelper.getFromPreference(context,
                    "refresh_token", ""));
            CALLAPI = ADD_TOKEN;
            ServiceUtils.funcJsonObjectRequestPOST1(context,
                    ServiceConstants.ADD_TOKEN,
                    listener,
                    JsonUtils.getJsonString(fcm));

            return null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity uses it, so the font wrapper library can
        // apply its fonts to the views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the done action is consumed. Returning false for any other action leaves it to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Utils.hideSoftKeyboard(activity, rl_main);
            login();
            return true;
        }
        return false;
    }
}
