/*
 * A wallet balance plus the fields of one transaction row (order id, payment status, order type,
 * time, amount, tracking id), all strings. Only walletBalance and type have setters, and type
 * starts as "normal" until it is replaced. The transaction fields have only getters and stay null
 * unless reflection sets them.
 */
package com.dalvania.model;

public class Wallet {

    private String walletBalance;
    private String type = "normal";
    private String order_id;
    private String payment_status;
    private String order_type;
    private String transaction_time;
    private String amount;
    private String tracking_id;

    public String getWalletBalance() {
        return walletBalance;
    }

    public void setWalletBalance(String walletBalance) {
        this.walletBalance = walletBalance;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getPayment_status() {
        return payment_status;
    }

    public String getOrder_type() {
        return order_type;
    }

    public String getTransaction_time() {
        return transaction_time;
    }

    public String getAmount() {
        return amount;
    }

    public String getTracking_id() {
        return tracking_id;
    }
}
