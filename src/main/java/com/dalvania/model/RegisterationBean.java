/*
 * Write-only holder for registration data: name, mobile, password, email, customer id, and the
 * device's id, OS, identification data and user public key. Each field is a String set by its own
 * setter without checks, and none has a getter. Callers can fill any subset and the rest stay
 * null. The values leave the object only through reflection.
 */
package com.dalvania.model;

public class RegisterationBean {

    private String firstname;
    private String lastname;
    private String mobile;
    private String password;
    private String identificationData;
    private String userPublicKey;
    private String deviceId;
    private String deviceOs;
    private String customer_id;
    private String email;

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIdentificationData(String identificationData) {
        this.identificationData = identificationData;
    }

    public void setUserPublicKey(String userPublicKey) {
        this.userPublicKey = userPublicKey;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
