/*
 * Watches incoming SMS broadcasts for one-time-code messages and pushes the code into static
 * fields of three screens. onReceive turns each PDU in the intent into an SmsMessage and checks
 * its body for either of two fixed phrases. On a match it takes the text after the first "is " and
 * writes it to SignUpActivity.otp, LoginActivity.edt_otp and the four VerifyOtpActivity boxes in
 * turn, each step guarded on its own.
 */
package com.dalvania.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.dalvania.view.activity.LoginActivity;
import com.dalvania.view.activity.SignUpActivity;
import com.dalvania.view.activity.VerifyOtpActivity;

public class SmsReceiver extends BroadcastReceiver {
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Retrieves a map of extended data from the intent.

        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            String msg_from;
            if (bundle != null) {
                //---retrieve the SMS message received---
                try {
                    // Any exception in this block, such as a missing pdus extra, is swallowed by
                    // the empty catch at the end.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    // Each PDU is parsed and checked separately, so a phrase and code are found
                    // only when both sit in the same part.
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        msg_from = msgs[i].getOriginatingAddress();
                        String msgBody = msgs[i].getMessageBody();
                        if (msgBody.contains("OTP for Watasale registration is") || msgBody.contains("OTP for Watasale forgot password is")) {
                            String otp = "";
                            // For a body ending "registration is 4821", this yields "4821". All
                            // text after the first "is " is kept, including any trailing words.
                            otp = msgBody.substring(msgBody.indexOf("is ") + 3);
                            // Separate try blocks let each screen's update fail, for example on a
                            // null view, without stopping the others.
                            try {
                                SignUpActivity.otp = otp;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                LoginActivity.edt_otp.setText(otp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Log.d("SMS OTP", otp);
                                // Set before the boxes are filled, so it stays true even if a
                                // later setText throws.
                                VerifyOtpActivity.isSmsReceived=true;
                                // Splits the first four characters across the boxes, so "4821"
                                // becomes 4, 8, 2, 1. A code shorter than four throws and leaves
                                // the earlier boxes filled.
                                VerifyOtpActivity.et_otp1.setText(otp.substring(0,1));
                                VerifyOtpActivity.et_otp2.setText(otp.substring(1,2));
                                VerifyOtpActivity.et_otp3.setText(otp.substring(2,3));
                                VerifyOtpActivity.et_otp4.setText(otp.substring(3,4));
                                VerifyOtpActivity.et_otp4.requestFocus();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

}
