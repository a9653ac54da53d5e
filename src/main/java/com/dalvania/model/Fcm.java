/*
 * Write-only device registration data; under Gson's default settings, fields left unset are null
 * and are left out of the JSON.
 */
package com.dalvania.model;

public class Fcm {

    private String customer_id;
    private String device_id;
    private String device_type;
    private String fcm_token;

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public void setFcm_token(String fcm_token) {
        this.fcm_token = fcm_token;
    }
}
