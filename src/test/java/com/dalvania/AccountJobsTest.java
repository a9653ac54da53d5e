/*
 * Robolectric tests drive the account screens by clicking their views: splash, sign-up, OTP,
 * log-in, password reset, tutorial and log-out. After each step they check the next started
 * activity, the alert text, the saved prefs and the server's JSON state. Each test builds the
 * activities it needs. The helpers at the end tap a control and wait for the dialog or intent it
 * causes. logIn, await, awaitStarted, pref, whileDown, server, MOBILE and PASSWORD come from the
 * base class.
 */
package com.dalvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvania.view.activity.ActivityTutorial;
import com.dalvania.view.activity.LoginActivity;
import com.dalvania.view.activity.MoreActivity;
import com.dalvania.view.activity.ScanQRActivity;
import com.dalvania.view.activity.SignUpActivity;
import com.dalvania.view.activity.SplashScreen;
import com.dalvania.view.activity.TermsActivity;
import com.dalvania.view.activity.VerifyOtpActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account jobs, run from their screens against the stand-in. */
public class AccountJobsTest extends StandInTest {

    /** A mobile the seed does not know. */
    private static final String NEW_MOBILE = "9123456780";

    // ---- jobs ----

    /**
     * An outdated install whose user cancels the upgrade (the dialog's own copy of the routing;
     * StartupTest takes the other branches) registers the device: the token is null without
     * Google's service.
     */
    @Test
    public void startUpSendsDeviceTokenWithCustomerAndDevice() {
        // A fixed ANDROID_ID is written into secure settings so the device_id saved on the
        // customer can be compared with it.
        String androidId = "5f1e3a9c2b7d4e60";
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // Logged in first, so the device fields can be checked on that user's customer record
        // afterwards.
        logIn();
        // The test relies on an app_version of 2 in the server state to bring up the upgrade
        // dialog.
        server.state().addProperty("app_version", 2);
        Robolectric.buildActivity(SplashScreen.class).setup();
        // The dialog comes after a server reply rather than during setup, so it is awaited.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button declines the upgrade, which is the branch under test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // awaitStarted returns the intent of the next started activity, which must be the home
        // screen here.
        assertEquals(ScanQRActivity.class.getName(), awaitStarted().getComponent().getClassName());
        JsonObject c = customer(MOBILE);
        assertEquals(androidId, c.get("device_id").getAsString());
        assertEquals("", c.get("fcm_token").getAsString()); // a null token is left out; the stand-in keeps ""
    }

    /** Two of the form's checks, the Terms link, a mobile already registered, then a good form. */
    @Test
    public void signUpChecksFormRegistersAndLinksTerms() {
        // The first name is empty and the mobile has 5 digits. The first name is reported first,
        // which shows the alerts follow field order.
        SignUpActivity s = signUpForm("", "98765");
        assertEquals("Please enter first name", alertOn(s.findViewById(R.id.submit)));
        type(s.findViewById(R.id.et_first_name), "Ravi");
        // With the name filled in, the short mobile is the next rule to fail.
        assertEquals("Please enter valid mobile number", alertOn(s.findViewById(R.id.submit)));

        // The Terms link opens TermsActivity without submitting, and the typed form stays as it
        // is.
        s.findViewById(R.id.tms).performClick();
        assertEquals(TermsActivity.class.getName(), awaitStarted().getComponent().getClassName());

        type(s.findViewById(R.id.mobile), MOBILE);
        // MOBILE already exists among the server's customers, so this submit is refused.
        assertEquals("This mobile number is already registered. Please login.", alertOn(s.findViewById(R.id.submit)));
        type(s.findViewById(R.id.mobile), NEW_MOBILE);
        s.findViewById(R.id.submit).performClick();
        // A good form opens OTP verification with the new mobile as its param. The new customer is
        // stored as unverified until the OTP passes.
        Intent verify = awaitStarted();
        assertEquals(VerifyOtpActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(NEW_MOBILE, verify.getStringExtra("param"));
        assertEquals("false", customer(NEW_MOBILE).get("is_verified").getAsString());
    }

    @Test
    public void signedUpUserVerifiesOtpAndReachesTutorial() {
        // Leaves the new mobile signed up, unverified, with an OTP issued and its screen built.
        VerifyOtpActivity v = signUpToOtp();
        TextView error = v.findViewById(R.id.tv_error);
        // Picks a code that cannot match: if the real OTP is 1111 it types 2222, and otherwise
        // 1111.
        typeOtp(v, server.lastOtp(NEW_MOBILE).equals("1111") ? "2222" : "1111");
        // The error appears inline in tv_error rather than as an alert, so the test waits for it
        // to become visible.
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid otp! Please try again.", error.getText().toString());

        // Resend answers with an alert and empties the boxes, which is checked on the first box.
        assertEquals("We have resend your OTP to your mobile number.", alertOn(v.findViewById(R.id.tv_resend)));
        assertEquals("", ((EditText) v.findViewById(R.id.et_otp1)).getText().toString());

        // The latest code is typed, so the OTP issued by the resend is the one that must pass.
        typeOtp(v, server.lastOtp(NEW_MOBILE));
        Intent tutorial = awaitStarted();
        assertEquals(ActivityTutorial.class.getName(), tutorial.getComponent().getClassName());
        assertEquals("newUser", tutorial.getStringExtra("param"));
        // On success the OTP screen finishes. The sign-up profile is saved in prefs, with
        // person_id equal to the id the server gave the customer.
        assertTrue(v.isFinishing());
        assertEquals(customer(NEW_MOBILE).get("id").getAsString(), pref("person_id"));
        assertEquals("Ravi", pref("first_name"));
        assertEquals("Nair", pref("last_name"));
        assertEquals(NEW_MOBILE, pref("mobile"));
    }

    /** "newUser" goes on to the home screen; "tutorial", from More's row, only closes. */
    @Test
    public void tutorialOpensHomeForNewUserAndClosesBackToMore() {
        // Built directly with param "newUser", as the OTP screen starts it after sign-up.
        ActivityTutorial fresh = Robolectric.buildActivity(ActivityTutorial.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityTutorial.class).putExtra("param", "newUser")).setup().get();
        fresh.findViewById(R.id.btn_start).performClick();
        assertEquals(ScanQRActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(fresh.isFinishing());

        // The second half needs a logged-in user to open MoreActivity.
        logIn();
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.ll_tutorial).performClick();
        Intent tutorial = awaitStarted();
        assertEquals("tutorial", tutorial.getStringExtra("param"));
        // The page is built from the intent More started, so the param it reads is the one More
        // sent.
        ActivityTutorial page = Robolectric.buildActivity(ActivityTutorial.class, tutorial).setup().get();
        page.findViewById(R.id.btn_start).performClick();
        assertTrue(page.isFinishing());
        // Nothing is started after the tutorial closes, so the next started activity is null.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void otpSmsFillsTheBoxesAndSubmits() {
        VerifyOtpActivity v = signUpToOtp();
        // Read before the SMS arrives, so the comparison uses the code the server issued.
        String otp = server.lastOtp(NEW_MOBILE);
        // The server's last SMS to this mobile is delivered as a broadcast. The app fills the four
        // boxes and submits with no tap.
        receiveSms(server.lastSms(NEW_MOBILE));
        // The boxes hold one character each. For example, an OTP of 4821 reads back as 4, 8, 2 and
        // 1 across et_otp1 to et_otp4.
        assertEquals(otp, text(v, R.id.et_otp1) + text(v, R.id.et_otp2) + text(v, R.id.et_otp3) + text(v, R.id.et_otp4));
        assertEquals(ActivityTutorial.class.getName(), awaitStarted().getComponent().getClassName());
        // The server records verification as the string "true", not a JSON boolean.
        assertEquals("true", customer(NEW_MOBILE).get("is_verified").getAsString());
    }

    @Test
    public void logInStoresProfileAndOpensHome() {
        // A correct mobile and password open the home screen and finish the login screen.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(l.findViewById(R.id.et_mobile), MOBILE);
        type(l.findViewById(R.id.et_password), PASSWORD);
        l.findViewById(R.id.tv_login).performClick();
        assertEquals(ScanQRActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(l.isFinishing());
        // The saved customer for MOBILE has id 7 and fresh_desk_id 5007, and prefs hold both as
        // strings.
        assertEquals("7", pref("person_id"));
        assertEquals("Asha", pref("first_name"));
        assertEquals("Verma", pref("last_name"));
        assertEquals(MOBILE, pref("mobile"));
        assertEquals("5007", pref("fresh_desk_id"));
    }

    /** The field checks in order, a wrong password, and a registered but unverified account. */
    @Test
    public void logInChecksFieldsAndFailureReplies() {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View login = l.findViewById(R.id.tv_login);
        // Each click shows one alert for the first rule that fails: empty mobile, fewer than 10
        // digits, empty password, then a wrong password.
        assertEquals("Please enter mobile number.", alertOn(login));
        type(l.findViewById(R.id.et_mobile), "98765");
        assertEquals("Mobile number must contain 10-digits.", alertOn(login));
        type(l.findViewById(R.id.et_mobile), MOBILE);
        assertEquals("Please enter password.", alertOn(login));
        type(l.findViewById(R.id.et_password), "wrong12");
        assertEquals("Invalid mobile number or password", alertOn(login));
        // A wrong password leaves the login screen open so the user can retry.
        assertFalse(l.isFinishing());

        // addProperty on the customer object changes the server state. A correct login for an
        // unverified account then goes to OTP verification instead of home.
        customer(MOBILE).addProperty("is_verified", "false");
        type(l.findViewById(R.id.et_password), PASSWORD);
        login.performClick();
        Intent verify = awaitStarted();
        assertEquals(VerifyOtpActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(MOBILE, verify.getStringExtra("param"));
        assertTrue(l.isFinishing());
    }

    /** The OTP reaches the reset dialog by SMS; the new password then logs in. */
    @Test
    public void forgottenPasswordIsResetWithSmsOtp() {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Goes through the forgot-password dialog with MOBILE. That issues an OTP and shows the
        // reset dialog with the mobile printed in it.
        AlertDialog reset = resetDialog(l, MOBILE);
        assertEquals(MOBILE, ((TextView) reset.findViewById(R.id.tv_mobile)).getText().toString());
        // The SMS fills edt_otp with the same code the server issued.
        receiveSms(server.lastSms(MOBILE));
        assertEquals(server.lastOtp(MOBILE), ((EditText) reset.findViewById(R.id.edt_otp)).getText().toString());
        type(reset.findViewById(R.id.edt_new_password), "newpass1");
        type(reset.findViewById(R.id.edt_confirm_password), "newpass1");
        // Matching new and confirm passwords pass. The success alert replaces the reset dialog,
        // which is no longer showing.
        assertEquals("Your password has been reset. Please login with the new password.", alertOn(reset.findViewById(R.id.tv_dialog_ok)));
        assertFalse(reset.isShowing());

        // Logging in with the new password proves that the reset was stored.
        type(l.findViewById(R.id.et_mobile), MOBILE);
        type(l.findViewById(R.id.et_password), "newpass1");
        l.findViewById(R.id.tv_login).performClick();
        assertEquals(ScanQRActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    /** An unknown mobile; in the reset dialog a wrong OTP and Resend, both told inline. */
    @Test
    public void forgottenPasswordFailuresShowTheirMessages() {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog ask = dialogOn(l.findViewById(R.id.tv_forgot_password));
        type(ask.findViewById(R.id.edt_mobile_number), "9000000000");
        // An unregistered mobile closes the ask dialog and shows an alert instead of the reset
        // dialog.
        assertEquals("This mobile number is not registered", alertOn(ask.findViewById(R.id.tv_dialog_ok)));
        assertFalse(ask.isShowing());

        AlertDialog reset = resetDialog(l, MOBILE);
        TextView message = reset.findViewById(R.id.tv_reset_error);
        String otp = server.lastOtp(MOBILE);
        // The same non-matching pick as in the OTP test: 2222 when the real code is 1111, and 1111
        // otherwise.
        type(reset.findViewById(R.id.edt_otp), otp.equals("1111") ? "2222" : "1111");
        type(reset.findViewById(R.id.edt_new_password), "newpass1");
        type(reset.findViewById(R.id.edt_confirm_password), "newpass1");
        reset.findViewById(R.id.tv_dialog_ok).performClick();
        await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Invalid OTP. Please try again.", message.getText().toString());
        // A wrong OTP keeps the dialog open and shows its message inline, so the user can retry.
        assertTrue(reset.isShowing());

        reset.findViewById(R.id.tv_resend).performClick();
        // The earlier error is still visible, so visibility alone would pass at once. The wait
        // therefore also requires the resend message's opening words.
        await(() -> message.getVisibility() == View.VISIBLE && message.getText().toString().startsWith("We have sent"));
        assertEquals("", ((EditText) reset.findViewById(R.id.edt_otp)).getText().toString());
        // Neither failure changed the stored password.
        assertEquals(PASSWORD, customer(MOBILE).get("password").getAsString());
    }

    /** A resend that gets no reply gives the reset dialog back its buttons. */
    @Test
    public void resetDialogComesBackWhenItsRequestFails() throws Exception {
        AlertDialog reset = resetDialog(Robolectric.buildActivity(LoginActivity.class).setup().get(), MOBILE);
        // whileDown runs the check while the server gives no reply. The failed resend shows the
        // general fetch-error alert.
        whileDown(() -> assertEquals("Oops ! An error occured while fetching data. Please try again.",
                alertOn(reset.findViewById(R.id.tv_resend))));
        // After the failure the OK button shows again and the progress row is hidden, so the
        // dialog can be used once more.
        assertTrue(reset.findViewById(R.id.tv_dialog_ok).isShown());
        assertFalse(reset.findViewById(R.id.ll_dialog_progress).isShown());
    }

    /** Log out clears the prefs and opens log-in; the next start-up routes there too. */
    @Test
    public void logOutClearsPrefsAndOpensLogin() {
        logIn();
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        AlertDialog confirm = dialogOn(more.findViewById(R.id.ll_signout));
        // Log out asks first; the positive button confirms it.
        assertEquals("Do you want to Log out?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(more.isFinishing());
        // pref reads both keys as empty after log-out.
        assertEquals("", pref("person_id"));
        assertEquals("", pref("first_name"));

        // A fresh start-up after log-out goes straight to LoginActivity.
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    // ---- helpers ----

    /** A sign-up form filled in (password pass123, terms ticked). */
    private static SignUpActivity signUpForm(String firstName, String mobile) {
        // Each call builds a new SignUpActivity, so nothing typed on one form carries into the
        // next.
        SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(s.findViewById(R.id.et_first_name), firstName);
        type(s.findViewById(R.id.et_last_name), "Nair");
        type(s.findViewById(R.id.mobile), mobile);
        type(s.findViewById(R.id.password), "pass123");
        type(s.findViewById(R.id.conf_password), "pass123");
        // The terms box is ticked by a click, which toggles it. It starts unticked only because
        // the activity is new.
        s.findViewById(R.id.chk).performClick();
        return s;
    }

    /** Signs NEW_MOBILE up and opens the OTP screen with the intent the app started. */
    private static VerifyOtpActivity signUpToOtp() {
        signUpForm("Ravi", NEW_MOBILE).findViewById(R.id.submit).performClick();
        // Built from the intent sign-up actually started, so its param is the new mobile.
        return Robolectric.buildActivity(VerifyOtpActivity.class, awaitStarted()).setup().get();
    }

    /** Forgot password, the mobile typed in its dialog, up to the reset dialog. */
    private static AlertDialog resetDialog(LoginActivity l, String mobile) {
        AlertDialog ask = dialogOn(l.findViewById(R.id.tv_forgot_password));
        type(ask.findViewById(R.id.edt_mobile_number), mobile);
        // OK in the ask dialog must close it and open the reset dialog. dialogOn waits past any
        // progress dialog shown in between.
        AlertDialog reset = dialogOn(ask.findViewById(R.id.tv_dialog_ok));
        assertFalse(ask.isShowing());
        return reset;
    }

    private static void typeOtp(Activity v, String otp) {
        int[] boxes = {R.id.et_otp1, R.id.et_otp2, R.id.et_otp3, R.id.et_otp4};
        // One character per box. otp needs at least 4 characters or substring throws, and any past
        // the fourth are ignored.
        for (int i = 0; i < 4; i++) type(v.findViewById(boxes[i]), otp.substring(i, i + 1));
    }

    /**
     * Delivers an SMS_RECEIVED broadcast with one hand-made SMS-DELIVER PDU (GSM, no SMSC,
     * UCS-2 body), as the radio hands it to SmsReceiver.
     */
    private static void receiveSms(String body) {
        // UTF-16BE takes two bytes per character; for example, a 30-character body is 60 bytes.
        // The header's last byte carries that byte count.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] head = {0x00, 0x04, 0x0a, (byte) 0x91, 0x19, 0x28, 0x37, 0x46, 0x55, 0x00, 0x08,
                0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) text.length};
        pdu.write(head, 0, head.length);
        pdu.write(text, 0, text.length);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}));
        // Idling the main looper runs the broadcast's receivers before the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the control and returns the dialog that shows next, passing over progress dialogs. */
    private static AlertDialog dialogOn(View control) {
        // The current latest dialog is remembered, so one already on screen is not taken for the
        // new one.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        control.performClick();
        // ProgressDialog is a subclass of AlertDialog, so the wait passes over it until a real
        // dialog becomes the latest.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the control and returns the message of the alert that shows next. */
    private static String alertOn(View control) {
        // The message of that dialog as a string; the dialog must have one, or toString throws on
        // null.
        return shadowOf(dialogOn(control)).getMessage().toString();
    }

    /**
     * setText replaces the field's text, so typing into a filled field overwrites it rather than
     * appending.
     */
    private static void type(View field, String value) {
        ((EditText) field).setText(value);
    }

    private static JsonObject customer(String mobile) {
        // A linear scan of the customers array in server.state() by mobile. The object returned is
        // the one held there, so addProperty on it changes that state.
        for (JsonElement e : server.state().getAsJsonArray("customers")) {
            if (e.getAsJsonObject().get("mobile").getAsString().equals(mobile)) return e.getAsJsonObject();
        }
        // null when no customer has that mobile, so the caller's next get fails.
        return null;
    }
}
