/*
 * Read-only holder of a payment mode, an amount and a tracking id. No setter or constructor
 * assigns them, so they stay null unless filled by reflection.
 */
package com.dalvania.model;

public class PaymentDetail {

    private String payment_mode;
    private String amount;
    private String tracking_id;

    public String getPayment_mode() {
        return payment_mode;
    }

    public String getAmount() {
        return amount;
    }

    public String getTracking_id() {
        return tracking_id;
    }
}
