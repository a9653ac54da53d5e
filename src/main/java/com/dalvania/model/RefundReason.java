/*
 * A refund reason in two roles. getId and getReason read a listed reason, and the setters name a
 * reason for an order item. id has no setter, and reason_id and order_item_id have no getter.
 */
package com.dalvania.model;

public class RefundReason {

    private String id;
    private String reason;
    private String reason_id;
    private String order_item_id;

    public String getId() {
        return id;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setReason_id(String reason_id) {
        this.reason_id = reason_id;
    }

    public void setOrder_item_id(String order_item_id) {
        this.order_item_id = order_item_id;
    }
}
