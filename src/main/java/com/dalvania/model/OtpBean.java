/*
 * Write-only holder for a mobile number, an OTP and a device OS. It has no getters, so its fields
 * can be read only through reflection.
 */
package com.dalvania.model;

public class OtpBean {

    private String mobile;
    private String otp;
    private String deviceOs;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }
}
