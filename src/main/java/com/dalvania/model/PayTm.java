/*
 * Write-only holder for a customer id, an order id and a transaction amount, all strings. No
 * getter reads them, so they leave the object only through reflection.
 */
package com.dalvania.model;

public class PayTm {

    private String CUST_ID;
    private String ORDER_ID;
    private String TXN_AMOUNT;

    public void setCUST_ID(String CUST_ID) {
        this.CUST_ID = CUST_ID;
    }

    public void setORDER_ID(String ORDER_ID) {
        this.ORDER_ID = ORDER_ID;
    }

    public void setTXN_AMOUNT(String TXN_AMOUNT) {
        this.TXN_AMOUNT = TXN_AMOUNT;
    }
}
