/*
 * Static helpers for the app: connectivity checks, alert and progress dialogs, keyboard handling,
 * date and amount formatting, and the body encryption used for service calls. encrypt and decrypt
 * form a pair. encrypt puts a random IV before AES-CBC ciphertext, Base64-encodes both and wraps
 * them in a JSON object under "data". decrypt takes that Base64 text from an Encrypte, splits off
 * the IV and recovers the text with the same key from ServiceConstants. The parsing and crypto
 * helpers catch every exception and return a fallback instead of throwing.
 */
package com.dalvania.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.dalvania.R;
import com.dalvania.controller.constants.ServiceConstants;
import com.dalvania.listener.DialogListener;
import com.dalvania.model.Encrypte;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class Utils {

    /**
     * PKCS5 padding rounds the ciphertext up to whole 16-byte blocks and always adds at least one
     * byte.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void showAlert(Context context, String title, String message, final DialogListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes before the listener runs; a null listener throws only
                        // when OK is pressed.
                        dialog.dismiss();
                        listener.onClicked();
                    }
                })
                .show();
    }

    /*hide the keyboard when a view other than an EditText is touched*/
    public static void setupUI(View view, final Activity activity, boolean hideKeyboard) {
        // Each non-EditText view, containers included, gets a listener that hides the keyboard;
        // returning false lets the touch go on to the view's own handling. setOnTouchListener
        // replaces any listener set earlier.
        if (hideKeyboard && !(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity, v);
                    return false;
                }
            });
        }
        // The walk into children happens even when hideKeyboard is false, in which case nothing is
        // attached.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(((ViewGroup) view).getChildAt(i), activity, hideKeyboard);
            }
        }
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The touched view's window token picks the window whose keyboard is hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /*returns "" when the date can't be parsed*/
    public static String parseDate(String date, String inputFormat, String outputFormat) {
        try {
            // Both formats use the device locale, so month names in the output follow it. parse
            // reads from the start of the text and ignores trailing text, and unparseable or null
            // input falls through to the catch.
            Date parsed = new SimpleDateFormat(inputFormat, Locale.getDefault()).parse(date);
            return new SimpleDateFormat(outputFormat, Locale.getDefault()).format(parsed);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String formattedDate(String date) {
        // Turns a date-time with seconds into the day, the full month name and the year.
        return parseDate(date, "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy");
    }

    /*date in the given zone to the same format in the device's zone; "" when it can't be parsed*/
    public static String convertTimeZone(String date, String format, String timeZone) {
        try {
            SimpleDateFormat input = new SimpleDateFormat(format, Locale.getDefault());
            // TimeZone.getTimeZone falls back to GMT for an unknown ID instead of failing.
            input.setTimeZone(TimeZone.getTimeZone(timeZone));
            Date parsed = input.parse(date);
            // The same pattern is used on both sides, so only the zone changes in the result.
            SimpleDateFormat output = new SimpleDateFormat(format, Locale.getDefault());
            output.setTimeZone(TimeZone.getDefault());
            return output.format(parsed);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getCurrentDate() {
        // No zone or offset is written, so the text is in device time.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /*two decimals, e.g. "100" -> "100.00"*/
    public static String formatPrice(String amount) {
        try {
            // Locale.US keeps '.' as the decimal separator; e.g. "7.5" gives "7.50". Non-numeric
            // input comes back unchanged, and null comes back as null.
            return String.format(Locale.US, "%.2f", Double.parseDouble(amount));
        } catch (Exception e) {
            e.printStackTrace();
            return amount;
        }
    }

    /*whole number, e.g. "10000.0" -> "10000"*/
    public static String formatStringAmount(String amount) {
        try {
            // Rounds half up, so "10.6" gives "11".
            return String.format(Locale.US, "%.0f", Double.parseDouble(amount));
        } catch (Exception e) {
            e.printStackTrace();
            return amount;
        }
    }

    public static Intent getTwitterIntent(Context context, String text) {
        // A generic plain-text send intent; no target app is chosen here, so which app handles it
        // is left to the system or a chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    public static boolean isValidEmail(CharSequence email) {
        // Null or empty input fails before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String setFirstLetterCaps(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Upper-cases only the first character, using the default locale; "hello" gives "Hello".
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static void setFloatingSearchViewTheme(FloatingSearchView searchView) {
        Context context = searchView.getContext();
        searchView.setBackgroundColor(Color.WHITE);
        searchView.setViewTextColor(ContextCompat.getColor(context, R.color.black));
        searchView.setHintTextColor(ContextCompat.getColor(context, R.color.grey_600));
        searchView.setLeftActionIconColor(ContextCompat.getColor(context, R.color.colorPrimary));
        searchView.setClearBtnColor(ContextCompat.getColor(context, R.color.grey_600));
    }

    public static void createProgressBar(ProgressDialog progressDialog) {
        progressDialog.setMessage("Please wait...");
        // The dialog can't be cancelled, so the caller has to dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /*returns {"data":"<base64 of iv + ciphertext>"}, or "" if encryption fails*/
    public static String encrypt(String json) {
        try {
            // A fresh random IV on each call makes equal inputs encrypt differently.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));

            // Layout: the IV in bytes 0-15 and the ciphertext after it; e.g. 20 bytes of JSON pad
            // to 32, so the payload is 48 bytes and 64 Base64 characters.
            byte[] payload = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, payload, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, payload, IV_LENGTH, encrypted.length);

            JSONObject envelope = new JSONObject();
            // NO_WRAP keeps the Base64 on one line; decrypt decodes with the same flag.
            envelope.put("data", Base64.encodeToString(payload, Base64.NO_WRAP));
            return envelope.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /*returns the plain json text, or "" if decryption fails*/
    public static String decrypt(Encrypte encrypte) {
        try {
            byte[] payload = Base64.decode(encrypte.getData(), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The first 16 bytes are the IV; a shorter payload makes this throw, which returns "".
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(payload, 0, IV_LENGTH));
            // Only the bytes after the IV are decrypted; a wrong key or damaged data usually fails
            // the padding check here.
            byte[] decrypted = cipher.doFinal(payload, IV_LENGTH, payload.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static SecretKeySpec getKey() {
        // The key is the UTF-8 bytes of the constant; AES needs 16, 24 or 32 bytes, and any other
        // length makes cipher init throw.
        return new SecretKeySpec(ServiceConstants.ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public static void log(String tag, String message) {
        // Logs at debug level through android.util.Log.
        Log.d(tag, message);
    }
}
