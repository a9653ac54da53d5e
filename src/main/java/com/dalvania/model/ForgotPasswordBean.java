/*
 * Write-only request with four string setters; JSON keys follow the field names exactly, mixing
 * styles such as new_password and deviceOs.
 */
package com.dalvania.model;

public class ForgotPasswordBean {

    private String mobile;
    private String new_password;
    private String otp;
    private String deviceOs;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setNew_password(String new_password) {
        this.new_password = new_password;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }
}
