/*
 * Write-only holder for a recharge order's customer id, order type and amount. All are strings
 * with no checks and no getter, so only reflection reads them.
 */
package com.dalvania.model;

public class RechargeOrder {

    private String customer_id;
    private String order_type;
    private String amount;

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setOrder_type(String order_type) {
        this.order_type = order_type;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
